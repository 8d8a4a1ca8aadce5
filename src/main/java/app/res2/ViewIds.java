/*
 * Holds view ids as named int constants, with a private constructor so no instance is made. Unlike
 * the drawable and layout tables, the values are not in ascending order and do not step by one, so
 * code must not infer one id from another's position or value. As compile-time constants they are
 * copied into each reading class at compile time.
 */
package app.res2;

/**
 * Contains view ids used in BizAppSDK.
 */
public final class ViewIds {
    private ViewIds() {
    }

    /**
     * The first group is listed mostly in name order, but its values are not strictly ascending.
     */
    public static final int amount = 2131361884;
    public static final int arrow = 2131361895;
    public static final int arrow_profile = 2131361896;
    public static final int avatar = 2131361905;
    public static final int avatar_container = 2131361906;
    public static final int badge_num = 2131361908;
    public static final int badge_pill = 2131361909;
    public static final int badge_red_dot = 2131361910;
    public static final int bg_tb = 2131361920;
    public static final int big_member_crown = 2131361922;
    public static final int biz_app_sdk_tab_key_last_icon = 2131361923;
    public static final int checkin_num = 2131362065;
    public static final int continuous_num = 2131362129;
    /**
     * Lower than the line above: container is 2131362105 while continuous_num before it is
     * 2131362129.
     */
    public static final int container = 2131362105;
    public static final int container_base = 2131362107;
    public static final int id_eyes_switch = 2131362327;
    public static final int id_eyes_tv_label = 2131362328;
    public static final int id_night_switch = 2131362334;
    public static final int id_night_tv_label = 2131362335;
    public static final int id_setting_eyes = 2131362337;
    public static final int id_setting_night = 2131362338;
    public static final int indicator = 2131362357;
    public static final int iv_arrow = 2131362377;
    public static final int iv_notification = 2131362382;
    public static final int layout_badge_num = 2131362397;
    public static final int layout_checkin_num = 2131362399;
    public static final int layout_continuous_num = 2131362408;
    public static final int layout_learn_data_container = 2131362412;
    public static final int layout_user_header_profile = 2131362429;
    public static final int menu_notification = 2131362488;
    public static final int menu_notification_container = 2131362489;
    public static final int menu_setting = 2131362493;
    public static final int notification_notify = 2131362808;
    public static final int notification_num = 2131362809;
    public static final int sv = 2131363111;
    public static final int user_id = 2131363311;
    public static final int username = 2131363312;
    public static final int vip_icon = 2131363324;

    /**
     * The second group follows no name or value order, so a new entry can go anywhere but must
     * keep a value distinct from every other entry.
     */
    public static final int academy = 2131361810;
    public static final int layout_about_us_container = 2131362395;
    public static final int big_member_component_bg = 2131361921;
    public static final int academy_react = 2131361811;
    public static final int discovery = 2131362175;
    public static final int home = 2131362318;
    public static final int layout_open_source_list = 2131362423;
    public static final int discovery_react = 2131362176;
    public static final int mine = 2131362499;
    public static final int icon = 2131362325;
    public static final int title = 2131363162;
    /**
     * Three close values here appear out of order: tv_app_name 2131363230, tv_app_version
     * 2131363232, tv_app_slogan 2131363231.
     */
    public static final int tv_app_name = 2131363230;
    public static final int tv_app_version = 2131363232;
    public static final int tv_app_slogan = 2131363231;
    public static final int tv_copyright = 2131363252;
    /**
     * These four share a prefix and take the values 2131362336 to 2131362341, interleaved with the
     * eyes and night entries of the first group.
     */
    public static final int id_setting_tv_label = 2131362341;
    public static final int id_setting_tv_info = 2131362340;
    public static final int id_setting_divider = 2131362336;
    public static final int id_setting_switch = 2131362339;
    public static final int tv_lib_link = 2131363268;
    public static final int tv_lib_name = 2131363269;
    public static final int iv_logo = 2131362381;
    public static final int tv_icp = 2131363266;
    public static final int menu_child_privacy_policy = 2131362485;
    public static final int menu_forum_regulation = 2131362486;
    public static final int menu_personal_info = 2131362490;
    public static final int layout_recommend_container = 2131362424;
    public static final int menu_privacy_policy = 2131362491;
    public static final int menu_service_policy = 2131362492;
    public static final int menu_third_party = 2131362494;
    public static final int recommend_label = 2131362884;
    /**
     * Last entry, with value 2131362495, which sits just after menu_third_party at 2131362494 and
     * is not the highest value in the table.
     */
    public static final int menu_young = 2131362495;

}
