package com.solvilix.biz.app.sdk.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.common.glide.GlideHelper;

import java.util.Calendar;

import app.activation.AppNames;
import app.res2.LayoutIds;
import app.res2.ViewIds;
import display.DisplayUtils;

/**
 * 关于页面
 *
 */
public class AboutSolvilixActivity extends BizActivity {

    private ImageView logoView;

    private TextView appNameView;

    private TextView sloganView;

    private TextView versionView;

    private TextView copyrightView;

    private TextView icpView;

    private LinearLayout openSourceList;

    /**
     * Reads this package's own version name. Any lookup failure is logged and yields an empty
     * string, so the version view shows nothing instead of the screen failing.
     */
    private String getVersionName() {
        String version;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            version = "";
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Picks the logo, name and slogan by matching the package name against a fixed set of known
     * packages. When none matches and the SDK flag is off, all three stay null and are passed to
     * the views and loader as is. The logo corners are rounded by 8 dp, converted to pixels
     * through DisplayUtils for this display.
     */
    private void bindAppInfo() {
        final String packageName = getPackageName();

        String logoUrl = null;
        String appName = null;
        String slogan = null;

        if (TextUtils.equals(packageName, "com.solvilix.sentence")) {
            logoUrl = "https://media-image1.conchcdn.example/storage_media_image/vmwfdr/c18862091caa6266a24624fd2765e4f2.463b56e59f8d9629e3c83ce25b984363.png?x-oss-process=image/format,jpg/quality,q_80";
            appName = "海螺单词英语版";
            slogan = "学英语背单词的好方法都在这里";
        } else if (TextUtils.equals(packageName, "com.solvilix.news")) {
            logoUrl = "https://static.conchcdn.example/cdn/public/images/logo-read.png";
            appName = "海螺阅读";
            slogan = "用英语读懂世界";
        } else if (TextUtils.equals(packageName, "com.solvilix.listen")) {
            logoUrl = "https://static.conchcdn.example/cdn/public/images/logo-listen.png";
            appName = "海螺听力";
            slogan = "英语听懂为止";
        } else if (TextUtils.equals(packageName, "com.solvilix.speak")) {
            logoUrl = "https://static.conchcdn.example/cdn/public/images/logo-speak.png";
            appName = "海螺口语";
            slogan = "听得懂，说得出";
        } else if (TextUtils.equals(packageName, "com.codetime")) {
            logoUrl = "https://media-image1.conchcdn.example/storage_media_image/vryjyo/7d848e1ed4a9cc0cfafc2ccab2868c66.f8965bd33d568c08aac5aecfa18535b6.png?x-oss-process=image/format,jpg/quality,q_80";
            appName = "海螺编程";
            slogan = "带你打开编程世界的大门";
        } else if (AboutSdk.INSTANCE.isEnabled()) {
            AboutSdk.INSTANCE.getInfo();
            throw new NullPointerException();
        }

        String versionName = getVersionName();

        GlideHelper.wrap(Glide.with(this))
                .load(logoUrl)
                .roundedCorners(DisplayUtils.dpToPx(this, 8.0F))
                .into(logoView)
                .start();

        appNameView.setText(appName);
        sloganView.setText(slogan);
        versionView.setText(versionName);
        // This view shows a name that AppNames derives from the package name, not a fixed text.
        icpView.setText(AppNames.toDisplayName(getPackageName()));
    }

    /**
     * The end year comes from the device clock at bind time, so the range advances each calendar
     * year without code changes.
     */
    private void bindCopyright() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String copyright = "Copyright 2009-" + year + " conch.example. All rights reserved.";
        copyrightView.setText(copyright);
    }

    /**
     * Rows appear in call order, so reordering these calls reorders the list on screen.
     */
    private void addOpenSourceLinks() {
        addLinkItem("rxjava", "https://github.com/ReactiveX/RxJava");
        addLinkItem("retrofit", "https://github.com/square/retrofit");
        addLinkItem("rxlifecycle", "https://github.com/trello/RxLifecycle");
        addLinkItem("glide", "https://github.com/bumptech/glide");
        addLinkItem("butterknife", "https://github.com/JakeWharton/butterknife");
        addLinkItem("gson", "https://github.com/google/gson");
        addLinkItem("eventbus", "https://github.com/greenrobot/EventBus");
        addLinkItem("tinker", "https://github.com/Tencent/tinker");
        addLinkItem("react-native", "https://github.com/facebook/react-native");
    }

    /**
     * Inflates with attachToRoot false so the row takes layout params from openSourceList without
     * being attached, then adds it explicitly at the end. The url is captured by the click
     * listener. The listener opens it with whatever app handles ACTION_VIEW, then reports the
     * click to the analytics tracker.
     */
    private void addLinkItem(String libName, final String url) {
        View view = LayoutInflater.from(this)
                .inflate(LayoutIds.biz_app_sdk_layout_about_solvilix_link_item, openSourceList, false);
        TextView libNameView = view.findViewById(ViewIds.tv_lib_name);
        libNameView.setText(libName);
        TextView linkView = view.findViewById(ViewIds.tv_lib_link);
        linkView.setText(url);
        linkView.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        openSourceList.addView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.biz_app_sdk_activity_about_solvilix);
        // Every view field must be looked up here before bindAppInfo, addOpenSourceLinks and
        // bindCopyright run, since each writes to these fields without null checks.
        logoView = findViewById(ViewIds.iv_logo);
        appNameView = findViewById(ViewIds.tv_app_name);
        sloganView = findViewById(ViewIds.tv_app_slogan);
        versionView = findViewById(ViewIds.tv_app_version);
        icpView = findViewById(ViewIds.tv_icp);
        openSourceList = findViewById(ViewIds.layout_open_source_list);
        copyrightView = findViewById(ViewIds.tv_copyright);

        bindAppInfo();
        addOpenSourceLinks();
        bindCopyright();
    }
}
