/*
 * Holds drawable ids as named int constants and nothing else. The values are literals that rise by
 * exactly one from each line to the next, in the ASCII order of their names, from 2131230848 to
 * 2131230918, 71 entries in all. Being static final int literals, they are compile-time constants
 * that javac copies into each class that reads them, so a changed value reaches other classes only
 * after they are recompiled.
 */
package app.res2;

/**
 * Contains drawable ids used in BizAppSDK.
 */
public final class DrawableIds {
    /**
     * The private constructor blocks instances, since the class exists only to hold constants.
     */
    private DrawableIds() {
    }

    /**
     * First and lowest value in the sequence; every later entry equals this one plus its distance
     * in lines.
     */
    public static final int biz_app_sdk_avater_big_member_bg = 2131230848;
    public static final int biz_app_sdk_avater_normal_bg = 2131230849;
    public static final int biz_app_sdk_avater_vip_bg = 2131230850;
    public static final int biz_app_sdk_base_splash_skip_button = 2131230851;
    public static final int biz_app_sdk_bg_big_member_nickname = 2131230852;
    public static final int biz_app_sdk_bg_mine_profile = 2131230853;
    public static final int biz_app_sdk_bg_shadow = 2131230854;
    public static final int biz_app_sdk_bg_shadow_round = 2131230855;
    public static final int biz_app_sdk_bg_splash = 2131230856;
    public static final int biz_app_sdk_big_member_component_bg = 2131230857;
    public static final int biz_app_sdk_big_member_expire_time_bg = 2131230858;
    /**
     * Keeps the one-step sequence: 2131230848 + 11 = 2131230859, eleven entries after the first.
     */
    public static final int biz_app_sdk_cell_campaign = 2131230859;
    public static final int biz_app_sdk_cell_coin = 2131230860;
    public static final int biz_app_sdk_cell_copyright_complaints = 2131230861;
    public static final int biz_app_sdk_cell_coupon = 2131230862;
    public static final int biz_app_sdk_cell_course = 2131230863;
    public static final int biz_app_sdk_cell_credentials = 2131230864;
    public static final int biz_app_sdk_cell_family_bundle = 2131230865;
    public static final int biz_app_sdk_cell_feedback = 2131230866;
    public static final int biz_app_sdk_cell_learning_experience = 2131230867;
    public static final int biz_app_sdk_cell_market_comment = 2131230868;
    public static final int biz_app_sdk_cell_order = 2131230869;
    public static final int biz_app_sdk_cell_privacy = 2131230870;
    /**
     * Keeps the sequence: 2131230848 + 23 = 2131230871.
     */
    public static final int biz_app_sdk_icon_arrow_right = 2131230871;
    public static final int biz_app_sdk_icon_arrow_right_goto_third = 2131230872;
    public static final int biz_app_sdk_icon_badge_star = 2131230873;
    public static final int biz_app_sdk_icon_child_privacy_policy = 2131230874;
    public static final int biz_app_sdk_icon_coins = 2131230875;
    public static final int biz_app_sdk_icon_collins = 2131230876;
    public static final int biz_app_sdk_icon_compaign = 2131230877;
    public static final int biz_app_sdk_icon_copy = 2131230878;
    public static final int biz_app_sdk_icon_coupon = 2131230879;
    public static final int biz_app_sdk_icon_course = 2131230880;
    public static final int biz_app_sdk_icon_course_order = 2131230881;
    public static final int biz_app_sdk_icon_creation = 2131230882;
    public static final int biz_app_sdk_icon_credentials = 2131230883;
    public static final int biz_app_sdk_icon_crown = 2131230884;
    public static final int biz_app_sdk_icon_disclaimer = 2131230885;
    public static final int biz_app_sdk_icon_help_and_feedback = 2131230886;
    public static final int biz_app_sdk_icon_market_comment = 2131230887;
    public static final int biz_app_sdk_icon_message = 2131230888;
    /**
     * Keeps the sequence: 2131230848 + 41 = 2131230889, and the four entries from here run 889 to
     * 892.
     */
    public static final int biz_app_sdk_icon_navigation_bar_academy = 2131230889;
    public static final int biz_app_sdk_icon_navigation_bar_discovery = 2131230890;
    public static final int biz_app_sdk_icon_navigation_bar_home = 2131230891;
    public static final int biz_app_sdk_icon_navigation_bar_mine = 2131230892;
    public static final int biz_app_sdk_icon_notification = 2131230893;
    public static final int biz_app_sdk_icon_open_source = 2131230894;
    public static final int biz_app_sdk_icon_oup = 2131230895;
    public static final int biz_app_sdk_icon_partner = 2131230896;
    public static final int biz_app_sdk_icon_privacy_policy = 2131230897;
    public static final int biz_app_sdk_icon_privacy_settings = 2131230898;
    public static final int biz_app_sdk_icon_red_oval = 2131230899;
    public static final int biz_app_sdk_icon_redeem = 2131230900;
    public static final int biz_app_sdk_icon_service_policy = 2131230901;
    public static final int biz_app_sdk_icon_settings = 2131230902;
    public static final int biz_app_sdk_icon_share = 2131230903;
    public static final int biz_app_sdk_icon_splash_background_logo = 2131230904;
    public static final int biz_app_sdk_icon_splash_background_slogan = 2131230905;
    public static final int biz_app_sdk_icon_splash_third_advert_logo = 2131230906;
    public static final int biz_app_sdk_icon_user_badge = 2131230907;
    public static final int biz_app_sdk_icon_user_calendar = 2131230908;
    public static final int biz_app_sdk_icon_user_header_arrow = 2131230909;
    public static final int biz_app_sdk_icon_user_ring = 2131230910;
    public static final int biz_app_sdk_icon_vip = 2131230911;
    public static final int biz_app_sdk_icon_young = 2131230912;
    /**
     * Keeps the sequence: 2131230848 + 65 = 2131230913.
     */
    public static final int biz_app_sdk_notification_text_bg = 2131230913;
    public static final int biz_app_sdk_profile_avatar_ring = 2131230914;
    public static final int biz_app_sdk_profile_pill_bg = 2131230915;
    public static final int biz_app_sdk_profile_red_dot = 2131230916;
    public static final int biz_app_sdk_settings_icon_arrow_right = 2131230917;
    /**
     * Last and highest value: 2131230848 + 70 = 2131230918, so a new entry added in the same
     * one-step pattern would take 2131230919.
     */
    public static final int biz_app_sdk_settings_selector_pressable_item = 2131230918;
}
