/*
 * Holds layout ids as named int constants, with a private constructor so no instance is made. The
 * 18 literals run by one from 2131558463 to 2131558480 in the ASCII order of their names, and as
 * compile-time constants they are copied into each reading class at compile time.
 */
package app.res2;

/**
 * Contains layout ids used in BizAppSDK.
 */
public final class LayoutIds {
    private LayoutIds() {
    }

    /**
     * First and lowest value; each later entry adds one per line.
     */
    public static final int biz_app_sdk_activity_about_solvilix = 2131558463;
    public static final int biz_app_sdk_activity_about_us = 2131558464;
    public static final int biz_app_sdk_activity_privacy_settings = 2131558465;
    public static final int biz_app_sdk_activity_recommend_setting = 2131558466;
    public static final int biz_app_sdk_item_mine = 2131558467;
    public static final int biz_app_sdk_item_mine_with_notification = 2131558468;
    public static final int biz_app_sdk_layout_about_solvilix_link_item = 2131558469;
    public static final int biz_app_sdk_layout_academy = 2131558470;
    public static final int biz_app_sdk_layout_discovery = 2131558471;
    public static final int biz_app_sdk_layout_menu_notification = 2131558472;
    public static final int biz_app_sdk_layout_mine_grid_cell = 2131558473;
    public static final int biz_app_sdk_layout_mine_grid_content = 2131558474;
    public static final int biz_app_sdk_layout_mine_grid_row = 2131558475;
    public static final int biz_app_sdk_layout_user = 2131558476;
    public static final int biz_app_sdk_layout_user_profile_study = 2131558477;
    public static final int biz_app_sdk_settings_item_clickable = 2131558478;
    public static final int biz_app_sdk_settings_item_eyes_and_night = 2131558479;
    /**
     * Last value: 2131558463 + 17 = 2131558480.
     */
    public static final int biz_app_sdk_settings_item_toggle = 2131558480;
}
