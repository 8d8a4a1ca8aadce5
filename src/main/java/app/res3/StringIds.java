/*
 * Gives names to fixed int values in a final class whose only constructor is private, so its
 * static fields are the whole of what callers use. Each value is a compile-time constant that
 * javac copies into reading classes, which must be recompiled to see any change made here. Values
 * rise in declaration order, so each one is distinct, though some runs are broken by larger steps.
 */
package app.res3;

public final class StringIds
{
    /**
     * Lowest value here at 2131886113; the highest is refresh at 2131886703, 590 above it, and the
     * lowest already exceeds the top value in ActionBarIds (2131623942), so no field here equals a
     * field of that class or of LayoutIds.
     */
    public static final int biz_account_user_social_guide_hint = 2131886113;

    public static final int biz_account_user_social_guide_hint_default = 2131886114;

    public static final int biz_account_user_social_guide_title = 2131886115;

    public static final int biz_account_user_social_guide_title_default = 2131886116;

    /**
     * Four above biz_account_user_social_guide_title_default (2131886116), so the three values
     * between carry no name here; from 2131886120 through biz_text_search_forget_word at
     * 2131886180 each field is exactly one above the one before, 61 values in an unbroken run.
     */
    public static final int biz_core_appupdate_channel_name = 2131886120;

    public static final int biz_core_appupdate_download_completed = 2131886121;

    public static final int biz_core_appupdate_download_failed = 2131886122;

    public static final int biz_core_appupdate_downloading = 2131886123;

    public static final int biz_label_about = 2131886124;

    public static final int biz_label_coins = 2131886125;

    public static final int biz_label_coins_detail = 2131886126;

    public static final int biz_label_coins_promotion = 2131886127;

    public static final int biz_label_course = 2131886128;

    public static final int biz_label_debug = 2131886129;

    public static final int biz_label_empty = 2131886130;

    public static final int biz_label_family = 2131886131;

    public static final int biz_label_forget_password = 2131886132;

    public static final int biz_label_graffiti = 2131886133;

    public static final int biz_label_hivoice_debug = 2131886134;

    public static final int biz_label_local_picture = 2131886135;

    public static final int biz_label_notification_setting = 2131886136;

    public static final int biz_label_payment = 2131886137;

    public static final int biz_label_preview_picture = 2131886138;

    public static final int biz_label_time_zone_setting = 2131886139;

    public static final int biz_label_weibo_share = 2131886140;

    public static final int biz_label_word_detail = 2131886141;

    public static final int biz_label_word_issue = 2131886142;

    public static final int biz_label_word_list = 2131886143;

    public static final int biz_label_word_searching = 2131886144;

    public static final int biz_market_launch_cancel = 2131886145;

    public static final int biz_market_notice_message = 2131886146;

    public static final int biz_market_notice_ok = 2131886147;

    public static final int biz_permission_disclosure_title = 2131886148;

    public static final int biz_permission_retry = 2131886149;

    public static final int biz_permission_scene_calendar = 2131886150;

    public static final int biz_permission_scene_h5_record = 2131886151;

    public static final int biz_permission_scene_save_image = 2131886152;

    public static final int biz_permission_scene_save_pdf = 2131886153;

    public static final int biz_permission_scene_save_screenshot = 2131886154;

    public static final int biz_permission_scene_save_video = 2131886155;

    public static final int biz_rebind_btn_abandon_required = 2131886156;

    public static final int biz_rebind_btn_abandon_skippable = 2131886157;

    public static final int biz_rebind_btn_continue = 2131886158;

    public static final int biz_rebind_btn_send_code = 2131886159;

    public static final int biz_rebind_btn_submit = 2131886160;

    public static final int biz_rebind_checkin_days = 2131886161;

    public static final int biz_rebind_code_hint = 2131886162;

    public static final int biz_rebind_confirm_title = 2131886163;

    public static final int biz_rebind_nav_title = 2131886164;

    public static final int biz_rebind_occupied_recovered = 2131886165;

    public static final int biz_rebind_phone_hint = 2131886166;

    public static final int biz_rebind_submitting = 2131886167;

    public static final int biz_rebind_success = 2131886168;

    public static final int biz_rebind_token_expired = 2131886169;

    public static final int biz_rebind_too_frequent = 2131886170;

    public static final int biz_rebind_verify_hint = 2131886171;

    public static final int biz_rebind_verify_title = 2131886172;

    public static final int biz_rebind_warning_emphasis = 2131886173;

    public static final int biz_rebind_warning_lead = 2131886174;

    public static final int biz_text_account_balance = 2131886175;

    public static final int biz_text_indicator_state_error = 2131886176;

    public static final int biz_text_loading_more = 2131886177;

    public static final int biz_text_search_add_word = 2131886178;

    public static final int biz_text_search_already_added = 2131886179;

    public static final int biz_text_search_forget_word = 2131886180;

    /**
     * Steps from 2131886180 up to 2131886197, a rise of 17; the next three fields follow it one at
     * a time.
     */
    public static final int common_text_cancel = 2131886197;

    public static final int common_text_msg_connect_exception = 2131886198;

    public static final int common_text_msg_server_failure = 2131886199;

    public static final int common_text_ok = 2131886200;

    /**
     * 2131886215 is 15 above common_text_ok (2131886200).
     */
    public static final int crop_image_menu_crop = 2131886215;

    /**
     * Rises 104 from crop_image_menu_crop (2131886215) to 2131886319; ga_trackingId on the
     * following line is one higher.
     */
    public static final int ga_sampleFrequency = 2131886319;

    public static final int ga_trackingId = 2131886320;

    /**
     * 2131886439 is 119 above ga_trackingId (2131886320).
     */
    public static final int page_load_fail = 2131886439;

    /**
     * Highest value in the class: 2131886703 is 264 above page_load_fail and still 15596944 below
     * Integer.MAX_VALUE, so like every field here it is a positive int.
     */
    public static final int refresh = 2131886703;

    /**
     * The only constructor is private, so no instance is created outside this class; the static
     * fields are used directly.
     */
    private StringIds() {
    }
}
