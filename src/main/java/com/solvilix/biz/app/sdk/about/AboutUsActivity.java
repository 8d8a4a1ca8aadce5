/*
 * Shows an about-us page by inflating a layout and appending two item views, built by AboutUsItem
 * implementations, into a container in fixed order.
 */
package com.solvilix.biz.app.sdk.about;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.solvilix.biz.common.BizActivity;

import aboutus.AboutUsFirstItem;
import aboutus.AboutUsSecondItem;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import app.res3.DimenRes;
import itemview.AboutUsItem;

/**
 * 关于我们
 *
 */
public class AboutUsActivity extends BizActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.biz_app_sdk_activity_about_us);

        LinearLayout containerLayout = findViewById(ViewIds.layout_about_us_container);

        Resources res = getResources();
        // This pixel size of the margin8 dimension is used only as the first item's top margin;
        // the second item sits directly beneath it with no margin.
        int margin8 = res.getDimensionPixelSize(DimenRes.margin8);

        AboutUsItem item1 = new AboutUsFirstItem(this);
        // LinearLayout params are set before addView so the container lays out each item at full
        // width and content height.
        LinearLayout.LayoutParams item1Params =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        item1Params.topMargin = margin8;
        item1.getView().setLayoutParams(item1Params);
        containerLayout.addView(item1.getView());

        AboutUsItem item2 = new AboutUsSecondItem(this);
        LinearLayout.LayoutParams item2Params =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        item2.getView().setLayoutParams(item2Params);
        containerLayout.addView(item2.getView());
    }
}
