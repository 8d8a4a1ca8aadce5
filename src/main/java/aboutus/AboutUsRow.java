/*
 * Builds one tappable about-us row from an inflated item layout by filling in its title and icon.
 * Subclasses supply only the Intent for the page to open.
 */
package aboutus;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.res2.LayoutIds;
import app.res2.ViewIds;
import itemview.AboutUsItem;

/**
 * A row of the "about us" page: icon and title; a tap opens the row's page.
 */
abstract class AboutUsRow implements AboutUsItem {

    private final View view;

    AboutUsRow(final Activity activity, String title, int icon) {
        view = LayoutInflater.from(activity).inflate(LayoutIds.biz_app_sdk_item_mine, null, false);
        ((TextView) view.findViewById(ViewIds.title)).setText(title);
        ((ImageView) view.findViewById(ViewIds.icon)).setImageResource(icon);
        // The intent is built at tap time, not in this constructor, so a subclass's createIntent
        // never runs before that subclass is fully constructed.
        view.setOnClickListener(v -> activity.startActivity(createIntent(activity)));
    }

    abstract Intent createIntent(Activity activity);

    @Override
    public View getView() {
        return view;
    }
}
