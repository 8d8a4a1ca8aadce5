/*
 * Gives names to fixed int values, all held as static fields of a final class whose only
 * constructor is private, so it is neither instantiated nor subclassed and is read only through
 * those fields. Every field is a compile-time constant, so javac copies its value into each class
 * that reads it, and a changed value here reaches those classes only when they are recompiled as
 * well. Values rise strictly in declaration order, so no two fields share one, but they do not
 * form an unbroken run, so no value should be computed from a neighbour. Being constant
 * expressions, they can also serve as case labels in a switch.
 */
package app.res3;

public final class LayoutIds
{
    /**
     * Lowest value in this class at 2131558432; the highest is
     * tools_media_layout_mobile_tip_dialog at 2131558799, so every field here lies in a span of
     * 367.
     */
    public static final int base_layout_item_no_data = 2131558432;

    /**
     * Exactly one above the field before it (2131558432 + 1 = 2131558433); most neighbours here
     * differ by one, but the later entries show several larger steps.
     */
    public static final int base_layout_toolbar = 2131558433;

    public static final int biz_account_user_activity_bay_bind_phone = 2131558434;

    public static final int biz_account_user_activity_bay_login = 2131558435;

    public static final int biz_account_user_activity_bay_login_account = 2131558436;

    public static final int biz_account_user_activity_bay_login_quick = 2131558437;

    public static final int biz_account_user_activity_bay_third_party_bind = 2131558438;

    public static final int biz_account_user_activity_login_main = 2131558439;

    public static final int biz_account_user_activity_solvilix_intro = 2131558440;

    public static final int biz_account_user_activity_single_login = 2131558441;

    public static final int biz_account_user_dialog_other_login = 2131558442;

    public static final int biz_account_user_notify_protocal = 2131558443;

    public static final int biz_activity_applet_setting = 2131558444;

    public static final int biz_activity_debug = 2131558445;

    public static final int biz_activity_graffiti = 2131558446;

    public static final int biz_activity_hivoice_debug = 2131558447;

    /**
     * 2131558449 is two above biz_activity_hivoice_debug (2131558447) and no field here holds
     * 2131558448, so stepping by one from a known value can yield a number this class does not
     * name.
     */
    public static final int biz_activity_learning_settings = 2131558449;

    public static final int biz_activity_notification = 2131558450;

    public static final int biz_activity_other_setting = 2131558451;

    public static final int biz_activity_react_debug = 2131558452;

    public static final int biz_activity_rebind_confirm = 2131558453;

    public static final int biz_activity_solvilix_family = 2131558454;

    public static final int biz_activity_time_zone = 2131558455;

    public static final int biz_activity_vocabulary_detail = 2131558457;

    public static final int biz_activity_vocabulary_list = 2131558458;

    public static final int biz_activity_webview_debug = 2131558459;

    public static final int biz_activity_word_issue = 2131558460;

    public static final int biz_activity_word_searching = 2131558461;

    /**
     * Jumps from 2131558461 to 2131558481, a rise of 20; ordering by value still matches ordering
     * by declaration.
     */
    public static final int biz_common_item_load_more = 2131558481;

    public static final int biz_common_solvilix_progress_dialog = 2131558482;

    public static final int biz_core_activity_network_detect = 2131558483;

    public static final int biz_core_activity_network_detect_txc = 2131558484;

    public static final int biz_core_layout_appupdate_dialog = 2131558485;

    public static final int biz_core_layout_appupdate_notification = 2131558486;

    public static final int biz_core_layout_settings_area = 2131558487;

    public static final int biz_core_layout_settings_item_clickable = 2131558488;

    public static final int biz_core_layout_settings_item_long_text = 2131558489;

    public static final int biz_core_layout_settings_item_toggle = 2131558490;

    public static final int biz_core_layout_splash_normal = 2131558491;

    public static final int biz_core_layout_webview_refresh_button = 2131558492;

    public static final int biz_core_network_detect_item = 2131558493;

    public static final int biz_dialog_upgrade = 2131558494;

    /**
     * 2131558496 follows biz_dialog_upgrade at 2131558494, so 2131558495 is skipped.
     */
    public static final int biz_http_debug_view = 2131558496;

    public static final int biz_item_coins_history_record = 2131558497;

    public static final int biz_item_custom_setting_menu = 2131558498;

    public static final int biz_item_family = 2131558499;

    public static final int biz_item_hivoice_debug = 2131558500;

    public static final int biz_item_notification = 2131558501;

    public static final int biz_item_reply_topic = 2131558502;

    public static final int biz_item_upload_image = 2131558503;

    public static final int biz_item_vocabulary_list = 2131558504;

    public static final int biz_law_activity_native_privacy_activity = 2131558505;

    public static final int biz_law_activity_teenager_forget_password = 2131558506;

    public static final int biz_law_activity_teenager_lock = 2131558507;

    public static final int biz_law_base_layout_pop_privacy = 2131558508;

    public static final int biz_layout_app_router_multi_dialog = 2131558509;

    public static final int biz_layout_coins_home_campaign_item = 2131558510;

    public static final int biz_layout_coins_home_campaign_row = 2131558511;

    public static final int biz_layout_coins_home_footer = 2131558512;

    public static final int biz_layout_coins_home_header = 2131558513;

    public static final int biz_layout_common_word_search_panel = 2131558514;

    public static final int biz_layout_debug_webview = 2131558515;

    /**
     * A read of this field from another class compiles to the literal 2131558516, so it needs no
     * field lookup at run time and, under the language's rules for constant variables, does not by
     * itself cause LayoutIds to be initialized.
     */
    public static final int biz_layout_default_web_view = 2131558516;

    public static final int biz_layout_en_definition = 2131558517;

    public static final int biz_layout_feedback_bottom_tip = 2131558518;

    public static final int biz_layout_indicator_state_empty = 2131558519;

    public static final int biz_layout_indicator_state_error = 2131558520;

    public static final int biz_layout_indicator_state_loading = 2131558521;

    public static final int biz_layout_issue_btn = 2131558522;

    public static final int biz_layout_issue_example = 2131558523;

    public static final int biz_layout_issue_report = 2131558524;

    public static final int biz_layout_issue_smart_translation_sort = 2131558525;

    public static final int biz_layout_issue_submit_failed = 2131558526;

    public static final int biz_layout_issue_submit_success = 2131558527;

    public static final int biz_layout_issue_vocabulary = 2131558528;

    public static final int biz_layout_item_collins = 2131558529;

    public static final int biz_layout_network_failure = 2131558530;

    public static final int biz_layout_note = 2131558531;

    public static final int biz_layout_notification_broadcast = 2131558532;

    public static final int biz_layout_notification_broadcast_header = 2131558533;

    public static final int biz_layout_notification_empty = 2131558534;

    public static final int biz_layout_panel_item_collins = 2131558535;

    public static final int biz_layout_popup = 2131558536;

    public static final int biz_layout_popup_item_img_tv = 2131558537;

    public static final int biz_layout_popup_item_tv = 2131558538;

    public static final int biz_layout_search_panel_en_definition = 2131558539;

    public static final int biz_layout_solvilix_search_view = 2131558540;

    public static final int biz_layout_snapshot_webview = 2131558541;

    /**
     * Being static final with a constant initializer, this field cannot be reassigned, and reading
     * classes keep the copy of 2131558542 compiled into them.
     */
    public static final int biz_layout_tab_view_pager = 2131558542;

    public static final int biz_layout_toolbar_white = 2131558543;

    public static final int biz_layout_word = 2131558544;

    public static final int biz_layout_word_detail_state = 2131558545;

    public static final int biz_layout_word_detail_word = 2131558546;

    public static final int biz_layout_word_search_panel = 2131558547;

    public static final int biz_layout_word_searching_word_content_container = 2131558548;

    public static final int biz_payment_activity_charge = 2131558549;

    public static final int biz_payment_activity_payment = 2131558550;

    public static final int biz_payment_fragment_coins_purchase_success = 2131558551;

    public static final int biz_payment_fragment_purchase_dialog = 2131558552;

    public static final int biz_payment_fragment_purchase_process = 2131558553;

    public static final int biz_payment_item_charge = 2131558554;

    public static final int biz_payment_item_purchase_dialog = 2131558555;

    public static final int biz_payment_layout_cannot_refund = 2131558556;

    public static final int biz_payment_layout_payment_common_dialog = 2131558557;

    public static final int biz_payment_layout_purchase_price = 2131558558;

    public static final int biz_payment_layout_purchase_price_single = 2131558559;

    public static final int biz_payment_layout_wx_pay_entry = 2131558560;

    public static final int biz_payment_purchase_dialog = 2131558561;

    public static final int biz_permission_disclosure = 2131558562;

    public static final int biz_sharing_layout_popup = 2131558563;

    public static final int biz_sharing_layout_popup_item_img_tv = 2131558564;

    public static final int biz_sharing_layout_solvilix_share_dialog = 2131558565;

    public static final int biz_sharing_layout_solvilix_share_dialog_item = 2131558566;

    public static final int biz_text_input_content = 2131558567;

    public static final int biz_text_input_content_editable_false = 2131558568;

    public static final int biz_time_zone_setting_warning_dialog = 2131558569;

    public static final int biz_toolbar_spinner_item_actionbar = 2131558570;

    public static final int biz_toolbar_spinner_item_dropdown = 2131558571;

    public static final int biz_vocabulary_book_detail_example_item = 2131558572;

    public static final int biz_vocabulary_book_detail_source_item = 2131558573;

    public static final int biz_vocabulary_list_header_view = 2131558574;

    public static final int biz_webview_activity_pdf_preview = 2131558575;

    public static final int biz_webview_activity_web_snapshot = 2131558576;

    public static final int biz_webview_layout_debug = 2131558577;

    public static final int biz_webview_layout_pdf_footer = 2131558578;

    public static final int biz_webview_layout_pdf_item = 2131558579;

    public static final int biz_webview_layout_shortcut_tip_dialog = 2131558580;

    public static final int biz_webview_pure_activity = 2131558581;

    public static final int biz_webview_rec = 2131558582;

    /**
     * 2131558597 is 15 above biz_webview_rec (2131558582).
     */
    public static final int common_item_tab_menu = 2131558597;

    public static final int common_solvilix_progress_dialog = 2131558598;

    /**
     * 2131558600 is two above the field before it (2131558598).
     */
    public static final int cview_layout_rv_loading_failure = 2131558600;

    public static final int cview_layout_rv_refresh_container = 2131558601;

    public static final int cview_pager_navigator_layout = 2131558602;

    public static final int cview_pager_navigator_layout_no_scroll = 2131558603;

    public static final int cview_tab_item = 2131558604;

    public static final int cview_view_indicator = 2131558605;

    /**
     * Rises 16 from cview_view_indicator (2131558605) to 2131558621; the next two fields follow it
     * one step at a time.
     */
    public static final int dialog_age_confirm = 2131558621;

    public static final int dialog_guardian_consent = 2131558622;

    public static final int dialog_permission_explain = 2131558623;

    /**
     * 2131558634 is 11 above dialog_permission_explain (2131558623).
     */
    public static final int item_learning_settings = 2131558634;

    public static final int layout_comment_widget = 2131558635;

    public static final int layout_issue_input_area = 2131558637;

    /**
     * layut_footer_loading (2131558638) is one above layout_issue_input_area, which is in turn two
     * above layout_comment_widget (2131558635).
     */
    public static final int layut_footer_loading = 2131558638;

    /**
     * Three above the field before it: 2131558638 + 3 = 2131558641.
     */
    public static final int lib_bay_webview_layout_error = 2131558641;

    public static final int lib_settings_item_clickable = 2131558642;

    public static final int lib_settings_item_toggle = 2131558643;

    /**
     * The largest step in the class, from lib_settings_item_toggle at 2131558643 to 2131558795, a
     * rise of 152; the fields that follow climb by one each.
     */
    public static final int tools_logger_lib_logger_debug_view = 2131558795;

    public static final int tools_media_biz_item_playback_control_view = 2131558796;

    public static final int tools_media_layout_curtation = 2131558797;

    public static final int tools_media_layout_gesture_indicator = 2131558798;

    /**
     * Highest value here; 2131558799 is still below the lowest value in ActionBarIds (2131623936),
     * and StringIds starts higher still at 2131886113, so no value here equals a constant of
     * either of those classes and one int can be matched against all three without ambiguity.
     */
    public static final int tools_media_layout_mobile_tip_dialog = 2131558799;

    /**
     * The only constructor is private, so code outside this class cannot create an instance; every
     * field is static and needs none.
     */
    private LayoutIds() {
    }
}
