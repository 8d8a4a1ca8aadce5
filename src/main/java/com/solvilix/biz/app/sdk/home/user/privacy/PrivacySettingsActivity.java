/*
 * Shows a privacy and security menu whose rows are shown or hidden according to the
 * PrivacySettings from PrivacySettingsProvider. onCreate reads the launch intent, decides whether
 * the teenager-mode row appears, then configures each row. Clicks go through onClick to
 * handleItemClick, which lets the interceptor veto the row's action and then records the click.
 * The teenager-mode row launches the caller-supplied pending intent for a result, and its on/off
 * status text is refreshed when that result returns.
 */
package com.solvilix.biz.app.sdk.home.user.privacy;

import static com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsItem.CHILD_PRIVACY_POLICY;
import static com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsItem.FORUM_REGULATION;
import static com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsItem.PERSONAL_INFORMATION_COLLECTION;
import static com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsItem.PRIVACY_POLICY;
import static com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsItem.TEENAGER_MODE;
import static com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsItem.THIRD_PARTY_INFORMATION_SHARING;
import static com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsItem.USER_AGREEMENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.solvilix.base.http.SolvilixUserAgent;
import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.common.utils.LinkDispatcher;
import com.solvilix.biz.web.handler.DefaultWebViewListener;
import com.solvilix.biz.teenager.TeenagerMode;
import com.solvilix.biz.web.WebViewIntentBuilder;

import privacyconfig.PrivacySettingsProvider;
import privacyurl.PrivacyUrls;

import app.web.config.AgreementUrlHolder;
import app.res2.DrawableIds;
import app.res2.LayoutIds;
import app.res2.MineTabTracker;
import app.res2.ViewIds;
import app.res3.ColorRes;

/**
 * 隐私与安全中心
 *
 */
public class PrivacySettingsActivity extends BizActivity
        implements View.OnClickListener
{
    /**
     * Intent supplied by the caller under the "pending" extra. It stays null when the extra is
     * absent, which makes tapping the teenager-mode row do nothing but track.
     */
    private @Nullable Intent pendingIntent;

    /** 是否显示青少年模式的入口 */
    private boolean teenagerModeEnabled;

    /**
     * Only assigned when the teenager-mode row is visible, so it is null whenever
     * teenagerModeEnabled is false; every read is guarded by that flag.
     */
    private TextView teenagerModeStatusView;

    private PrivacySettings privacySettings;

    /**
     * Carries no extras. The teenager row therefore shows if the settings enable it, but with no
     * pending intent, tapping it only records the click.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, PrivacySettingsActivity.class);
    }

    private void openChildPrivacyPolicy() {
        startActivity(new WebViewIntentBuilder(this)
            .setUrl(PrivacyUrls.childPrivacyPolicyUrl())
            .setListener(DefaultWebViewListener.class)
            .build());
    }

    private void openForumRegulation() {
        LinkDispatcher.openLink(this, "https://web.conch.example/cms/regulation");
    }

    private void openPersonalInfoList() {
        LinkDispatcher.openLink(this, "https://web.conch.example/web/about/personalinforequestlist");
    }

    private void openPrivacyPolicy() {
        startActivity(new WebViewIntentBuilder(this)
                .setUrl(PrivacyUrls.privacyPolicyUrl(this))
                .setListener(DefaultWebViewListener.class)
                .build());
    }

    private void openUserAgreement() {
        String agreementUrl = AgreementUrlHolder.getAgreementUrl();
        LinkDispatcher.openLink(this, agreementUrl);
    }

    private void openThirdPartyShareList() {
        startActivity(new WebViewIntentBuilder(this)
                .setUrl(PrivacyUrls.thirdPartyShareUrl(this))
                .setListener(DefaultWebViewListener.class)
                .build());
    }

    /**
     * Request code 1317 ties this launch to the branch in onActivityResult that refreshes the
     * status text.
     */
    private void openTeenagerMode() {
        if (null == pendingIntent) {
            return;
        }

        startActivityForResult(pendingIntent, 1317);
    }

    /**
     * The interceptor runs first, and when it returns true the action is skipped. The click is
     * tracked with its title in both cases.
     */
    private void handleItemClick(PrivacySettingsItem item, String title, Runnable action) {
        if (!privacySettings.shouldIntercept(this, item)) {
            action.run();
        }
        // sa item click
        MineTabTracker.trackItemClick(title, SolvilixUserAgent.get());
    }

    private void setupMenuItem(PrivacySettingsItem item,
                               @IdRes int menuId,
                               String title,
                               @DrawableRes int icon)
    {
        View root = findViewById(menuId);
        // The teenager row uses the combined flag from onCreate, which already includes both the
        // settings check and the launch extra; every other row uses the settings alone.
        boolean hidden = item == PrivacySettingsItem.TEENAGER_MODE
                ? !teenagerModeEnabled
                : !privacySettings.isEnabled(item);
        if (hidden) {
            // Hidden rows get no click listener, so onClick never sees their ids.
            root.setVisibility(View.GONE);
            return;
        }

        root.setOnClickListener(this);

        TextView titleView = root.findViewById(ViewIds.title);
        titleView.setText(title);

        ImageView iconView = root.findViewById(ViewIds.icon);
        iconView.setImageResource(icon);

        // The status text view exists only inside the teenager row, so it is captured here for
        // later refreshes.
        if (menuId == ViewIds.menu_young) {
            teenagerModeStatusView = root.findViewById(ViewIds.amount);
            teenagerModeStatusView.setTextColor(ResourcesCompat
                    .getColor(getResources(), ColorRes.color_base_text5, null));
        }
    }

    /**
     * Reads the current mode from TeenagerMode on each call. It requires setupMenuItem to have
     * assigned teenagerModeStatusView first.
     */
    private void refreshTeenagerModeStatus() {
        boolean enabled = TeenagerMode.isEnabled(this);
        teenagerModeStatusView.setText(enabled ? "已开启" : "未开启");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results for 1317 are consumed here and not passed to the superclass. The refresh is
        // skipped when the row is hidden, because the status view was never assigned.
        if (requestCode == 1317) {
            if (teenagerModeEnabled) {
                refreshTeenagerModeStatus();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Ids that match no row fall through to tracking only.
        if (v.getId() == ViewIds.menu_child_privacy_policy) {
            handleItemClick(CHILD_PRIVACY_POLICY, "儿童隐私政策", this::openChildPrivacyPolicy);
        } else if (v.getId() == ViewIds.menu_privacy_policy) {
            handleItemClick(PRIVACY_POLICY, "隐私政策", this::openPrivacyPolicy);
        } else if (v.getId() == ViewIds.menu_service_policy) {
            handleItemClick(USER_AGREEMENT, "用户使用协议", this::openUserAgreement);
        } else if (v.getId() == ViewIds.menu_young) {
            handleItemClick(TEENAGER_MODE, "青少年模式", this::openTeenagerMode);
        } else if (v.getId() == ViewIds.menu_personal_info) {
            handleItemClick(PERSONAL_INFORMATION_COLLECTION, "个人信息收集清单", this::openPersonalInfoList);
        } else if (v.getId() == ViewIds.menu_third_party) {
            handleItemClick(THIRD_PARTY_INFORMATION_SHARING, "第三方信息共享清单", this::openThirdPartyShareList);
        } else if (v.getId() == ViewIds.menu_forum_regulation) {
            handleItemClick(FORUM_REGULATION, "论坛社区跟帖评论服务管理规定", this::openForumRegulation);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.biz_app_sdk_activity_privacy_settings);

        Intent intent = getIntent();
        // With no intent the screen finishes before any field is set or any row is configured.
        if (null == intent) {
            finish();
            return;
        }

        // Settings must be loaded before computing teenagerModeEnabled and before any
        // setupMenuItem call, since both read them.
        privacySettings = PrivacySettingsProvider.INSTANCE.get();
        // An absent "young" extra counts as true; when present, its value decides. For example,
        // young=false hides the row even when the settings enable it, and an absent extra with the
        // item disabled also hides it.
        teenagerModeEnabled = (!intent.hasExtra("young") || intent.getBooleanExtra("young", false))
                && privacySettings.isEnabled(TEENAGER_MODE);

        pendingIntent = intent.getParcelableExtra("pending");

        setupMenuItem(PRIVACY_POLICY, ViewIds.menu_privacy_policy, "隐私政策",
                DrawableIds.biz_app_sdk_icon_privacy_policy);
        setupMenuItem(CHILD_PRIVACY_POLICY, ViewIds.menu_child_privacy_policy, "儿童隐私政策",
                DrawableIds.biz_app_sdk_icon_child_privacy_policy);
        setupMenuItem(USER_AGREEMENT, ViewIds.menu_service_policy, "用户使用协议",
                DrawableIds.biz_app_sdk_icon_service_policy);
        setupMenuItem(FORUM_REGULATION, ViewIds.menu_forum_regulation, "论坛社区跟帖评论服务管理规定",
                DrawableIds.biz_app_sdk_icon_service_policy);
        setupMenuItem(PERSONAL_INFORMATION_COLLECTION, ViewIds.menu_personal_info, "个人信息收集清单",
                DrawableIds.biz_app_sdk_icon_service_policy);
        setupMenuItem(THIRD_PARTY_INFORMATION_SHARING, ViewIds.menu_third_party, "第三方信息共享清单",
                DrawableIds.biz_app_sdk_icon_service_policy);
        // The teenager row must be configured before the refresh below, since that refresh reads
        // the status view assigned here.
        setupMenuItem(TEENAGER_MODE, ViewIds.menu_young, "青少年模式",
                DrawableIds.biz_app_sdk_icon_young);

        if (teenagerModeEnabled) {
            refreshTeenagerModeStatus();
        }
    }

    @Override
    public Activity getActivity() {
        // Returns this activity itself for callers that ask the BizActivity for its activity.
        return this;
    }
}
