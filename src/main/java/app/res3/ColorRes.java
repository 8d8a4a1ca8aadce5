/*
 * Holds a fixed table of named int constants in a final class that cannot be instantiated, so
 * callers only read its static fields. Most fields get an inline literal and are constant
 * variables, which javac copies into every class that reads them. The other 20 are blank finals
 * that receive their values in the static initializer at the end. Reading one of those goes
 * through this class at run time and triggers its initialization first. In declaration order the
 * values rise, and each blank final's value falls between the inline values of its neighbours.
 * There are no methods, and the only shared state is these fields, which stay fixed once class
 * initialization completes.
 */
package app.res3;

/**
 * Declared final with only a private constructor, so it can be neither subclassed nor
 * instantiated. Every member is a static int reached through the class name.
 */
public final class ColorRes {
    /**
     * The sole constructor is private and empty, so no code outside this class can create an
     * instance. Since every field is static, an instance would carry no state anyway.
     */
    private ColorRes(){}

    /**
     * A field with an inline literal like this one is a constant variable: javac substitutes the
     * literal into each class that reads it. Changing a value here therefore has no effect on
     * already compiled callers until they are rebuilt as well. Such fields may also be used as
     * switch case labels and annotation values, and reading them from elsewhere does not
     * initialize this class.
     */
    public static final int biz_account_user_color_f9fafc = 2131099685;
    /**
     * The value is not derived from the name: the digits and letters in a field name are not its
     * value. The first two fields step by one, 2131099685 then 2131099686, and the next line jumps
     * to 2131099729. Code must not compute one field from another by adding an offset across such
     * a jump.
     */
    public static final int biz_account_user_color_ffffff_40p_ffffff_25p = 2131099686;
    /**
     * From here through biz_webview_video_text_ffffff_1e1e1e, the values step by exactly one, from
     * 2131099729 to 2131099790. That run covers 62 fields, including the blank final assigned in
     * the static block.
     */
    public static final int biz_base_color_28bea0_209980 = 2131099729;
    public static final int biz_base_color_333333_ffffff = 2131099730;
    public static final int biz_base_color_8028bea0_99209980 = 2131099731;
    public static final int biz_base_color_80ffffff_99ffffff = 2131099732;
    public static final int biz_base_color_f0f0f0_26ffffff = 2131099733;
    public static final int biz_base_color_f5f5f5_1e1e1e = 2131099734;
    public static final int biz_base_color_ff6230 = 2131099735;
    public static final int biz_base_color_ffffff = 2131099736;
    public static final int biz_base_color_ffffff_1e1e1e = 2131099737;
    public static final int biz_common_color_298_green_186_green = 2131099738;
    public static final int biz_common_color_aa333333 = 2131099739;
    public static final int biz_common_color_aaa_gray = 2131099740;
    public static final int biz_core_28bea0 = 2131099741;
    public static final int biz_core_333333_ffffff = 2131099742;
    public static final int biz_core_44484B = 2131099743;
    public static final int biz_core_666666_cccccc = 2131099744;
    public static final int biz_core_6C7073 = 2131099745;
    public static final int biz_core_96999C = 2131099746;
    public static final int biz_core_999999_666666 = 2131099747;
    public static final int biz_core_E4E8EB = 2131099748;
    public static final int biz_core_color_0A000000_1AFFFFFF = 2131099749;
    public static final int biz_core_color_A3000000_A3FFFFFF = 2131099750;
    public static final int biz_core_color_E0000000_A3FFFFFF = 2131099751;
    public static final int biz_core_color_E0000000_E5FFFFFF = 2131099752;
    public static final int biz_core_color_FF28BEA0_FF22A288 = 2131099753;
    public static final int biz_core_color_FFFFFFFF_E5FFFFFF = 2131099754;
    public static final int biz_core_f0f0f0_222222 = 2131099755;
    public static final int biz_core_f8f8f8_1c1c1c = 2131099756;
    public static final int biz_core_fdfdfd_222222 = 2131099757;
    public static final int biz_core_ffffff = 2131099758;
    public static final int biz_core_ffffff_222222 = 2131099759;
    public static final int biz_issue_btn_text_color = 2131099760;
    /**
     * This field has no initializer, so it is a blank final. The compiler rejects the class unless
     * the static block assigns it exactly once. Because it is not a constant variable, each read
     * loads it from this class at run time, and it cannot serve as a switch case label. The static
     * block gives it 2131099761, between 2131099760 above and 2131099762 below.
     */
    public static final int biz_law_color_28bea0_28bea0;
    public static final int biz_law_color_333333_ffffff = 2131099762;
    public static final int biz_law_color_ffffff_000000 = 2131099763;
    public static final int biz_law_color_ffffff_1e1e1e = 2131099764;
    public static final int biz_law_color_ffffff_ffffff = 2131099765;
    public static final int biz_permission_disclosure_body = 2131099766;
    public static final int biz_permission_disclosure_outline = 2131099767;
    public static final int biz_permission_disclosure_surface = 2131099768;
    public static final int biz_permission_disclosure_title = 2131099769;
    public static final int biz_rebind_btn_secondary_bg = 2131099770;
    public static final int biz_sharing_color_base_bg1 = 2131099771;
    public static final int biz_sharing_color_base_bg2 = 2131099772;
    public static final int biz_sharing_color_base_bg3 = 2131099773;
    public static final int biz_sharing_color_base_bg4 = 2131099774;
    public static final int biz_sharing_color_base_line1 = 2131099775;
    public static final int biz_sharing_color_base_text1 = 2131099776;
    public static final int biz_sharing_color_base_text2 = 2131099777;
    public static final int biz_sharing_color_base_text3 = 2131099778;
    public static final int biz_sharing_color_base_text4 = 2131099779;
    public static final int biz_sharing_color_base_text5 = 2131099780;
    public static final int biz_sharing_color_base_text6 = 2131099781;
    public static final int biz_text_btn_base_green = 2131099782;
    public static final int biz_webview_default_background = 2131099783;
    public static final int biz_webview_video_bg_ffffff_1e1e1e = 2131099784;
    public static final int biz_webview_video_progress_bar_bg_ebf0fc_29fafafa = 2131099785;
    public static final int biz_webview_video_progress_bar_end_43e8a8 = 2131099786;
    public static final int biz_webview_video_progress_bar_start_41c5d4 = 2131099787;
    public static final int biz_webview_video_text_333333_f0f0f0 = 2131099788;
    public static final int biz_webview_video_text_999999 = 2131099789;
    public static final int biz_webview_video_text_ffffff_1e1e1e = 2131099790;
    /**
     * The color_ run starts at 2131099813, which is 23 above the last value of the run before,
     * 2131099790. Fields here follow name order, and their values still rise along that order.
     */
    public static final int color_000000 = 2131099813;
    public static final int color_00000000 = 2131099814;
    public static final int color_000_black = 2131099815;
    public static final int color_000_black_999_gray = 2131099816;
    public static final int color_097_green = 2131099817;
    public static final int color_098_cyan = 2131099818;
    public static final int color_098_green = 2131099819;
    public static final int color_0a8_green = 2131099820;
    public static final int color_0b9_cyan = 2131099821;
    public static final int color_0c9_green = 2131099822;
    public static final int color_111_black = 2131099823;
    public static final int color_14b394 = 2131099824;
    public static final int color_161616 = 2131099825;
    public static final int color_187_green_176_green = 2131099826;
    public static final int color_198_green = 2131099827;
    public static final int color_1af_blue = 2131099828;
    public static final int color_1b9_cyan = 2131099829;
    public static final int color_1b9_green = 2131099830;
    public static final int color_1e000_black = 2131099831;
    /**
     * A blank final like biz_law_color_28bea0_28bea0. The static block assigns it 2131099832, the
     * value between color_1e000_black at 2131099831 and color_222_gray at 2131099833.
     */
    public static final int color_209e85;
    public static final int color_222_gray = 2131099833;
    public static final int color_234_blue = 2131099834;
    public static final int color_276_green_222_gray = 2131099835;
    public static final int color_276_green_333_gray = 2131099836;
    public static final int color_287_green = 2131099837;
    public static final int color_28bea0 = 2131099838;
    public static final int color_298_cyan = 2131099839;
    public static final int color_298_green = 2131099840;
    public static final int color_298_green_165_green = 2131099841;
    public static final int color_298_green_176_green = 2131099842;
    /**
     * The static block assigns 2131099843, one above 2131099842 on the line before and one below
     * 2131099844 on the line after.
     */
    public static final int color_298_green_186_green;
    public static final int color_298_green_222_gray = 2131099844;
    public static final int color_29c192 = 2131099845;
    /**
     * This field holds 2131099847, while the line before holds 2131099845, so adjacent fields are
     * not always one apart.
     */
    public static final int color_2ba_green_186_green = 2131099847;
    public static final int color_2be_blue = 2131099848;
    public static final int color_2c9_cyan = 2131099849;
    public static final int color_2c9_green = 2131099850;
    public static final int color_2ca_cyan = 2131099851;
    public static final int color_333333 = 2131099852;
    public static final int color_333_gray = 2131099853;
    public static final int color_333_gray_999_gray = 2131099854;
    public static final int color_333_gray_fade = 2131099855;
    public static final int color_354_green = 2131099856;
    /**
     * The static block assigns 2131099858. The next inline value is 2131099861, so the step from
     * this field to the following one is three.
     */
    public static final int color_37b_blue_169_blue;
    public static final int color_3a8_green = 2131099861;
    public static final int color_3b9_green = 2131099862;
    public static final int color_3c9_green = 2131099863;
    public static final int color_3ca_green = 2131099864;
    public static final int color_3d3d3d_gray_313131_gray = 2131099865;
    public static final int color_3d9_cyan = 2131099866;
    public static final int color_3db_cyan = 2131099867;
    public static final int color_444_gray = 2131099868;
    public static final int color_445_blue = 2131099869;
    public static final int color_467_blue = 2131099870;
    public static final int color_48d_blue = 2131099871;
    public static final int color_4a7_green = 2131099872;
    public static final int color_4a7_green_press = 2131099873;
    public static final int color_4a9_green_387_green = 2131099874;
    public static final int color_4ba_cyan = 2131099875;
    public static final int color_4c_black = 2131099876;
    public static final int color_4ca_green = 2131099877;
    /**
     * The static block assigns 2131099878, one above color_4ca_green at 2131099877.
     */
    public static final int color_4ca_green_186_green;
    public static final int color_555555 = 2131099880;
    /**
     * The static block assigns 2131099881. This sits just above the inline 2131099880 of
     * color_555555 and just below 2131099882, so the ascending order holds across both kinds of
     * field.
     */
    public static final int color_555_gray;
    public static final int color_585_green = 2131099882;
    public static final int color_599_cyan = 2131099883;
    public static final int color_5bc_cyan = 2131099884;
    public static final int color_5d7_green = 2131099885;
    public static final int color_654_orange = 2131099886;
    public static final int color_666666 = 2131099887;
    public static final int color_666666_gray_5e5e5e_gray = 2131099888;
    public static final int color_666_gray = 2131099889;
    public static final int color_666_gray_222_gray = 2131099890;
    public static final int color_666_gray_777_gray = 2131099891;
    public static final int color_666_gray_ddd_gray = 2131099892;
    public static final int color_6c8_green_475_green = 2131099893;
    public static final int color_6ca_green = 2131099894;
    public static final int color_6cc_cyan = 2131099895;
    public static final int color_707070 = 2131099896;
    public static final int color_707070_gray_444_gray = 2131099897;
    public static final int color_777_gray = 2131099898;
    public static final int color_777_gray_444_gray = 2131099899;
    public static final int color_793_green_573_green = 2131099900;
    public static final int color_7a6_green_4ca_green = 2131099901;
    public static final int color_7c8_green_565_green = 2131099902;
    public static final int color_7ca_cyan = 2131099903;
    public static final int color_7ca_green = 2131099904;
    /**
     * The value 2131099906 follows 2131099904 on the line before, a step of two.
     */
    public static final int color_7f000000 = 2131099906;
    public static final int color_808080_gray_333_gray = 2131099907;
    public static final int color_88000000 = 2131099908;
    public static final int color_88555555 = 2131099909;
    public static final int color_888_gray = 2131099910;
    public static final int color_89c_blue = 2131099911;
    public static final int color_8cc_cyan = 2131099912;
    public static final int color_922_red_933_red = 2131099913;
    public static final int color_922_red_t922_red = 2131099914;
    public static final int color_986_yellow = 2131099915;
    public static final int color_99000000 = 2131099916;
    public static final int color_998_gray_555_gray = 2131099917;
    public static final int color_998_yellow_555_gray = 2131099918;
    public static final int color_999999 = 2131099919;
    public static final int color_999_gray = 2131099920;
    public static final int color_999_gray_555_gray = 2131099921;
    public static final int color_9b9b9b = 2131099922;
    /**
     * Here the values jump from 2131099922 on the line before to 2131099925.
     */
    public static final int color_a000_black = 2131099925;
    public static final int color_a0161616 = 2131099926;
    public static final int color_a0161616_black = 2131099927;
    public static final int color_a0b2b2b2_gray = 2131099928;
    public static final int color_a7a7a7_gray_888_gray = 2131099930;
    public static final int color_a9d_purple = 2131099931;
    public static final int color_aa333333 = 2131099932;
    public static final int color_aaa_gray = 2131099933;
    public static final int color_aaaaaa = 2131099934;
    public static final int color_aaaaaa_gray = 2131099935;
    public static final int color_aca_green = 2131099936;
    public static final int color_acb_green_444_green = 2131099937;
    public static final int color_ade_blue = 2131099938;
    public static final int color_b3c_purple_b3c_purple = 2131099939;
    public static final int color_base_action_bar_bg = 2131099940;
    public static final int color_base_action_bar_text1 = 2131099941;
    public static final int color_base_action_bar_text2 = 2131099942;
    public static final int color_base_alert_dialog_bg = 2131099943;
    public static final int color_base_alert_dialog_text_primary = 2131099944;
    /**
     * The static block assigns 2131099945, filling the step between
     * color_base_alert_dialog_text_primary at 2131099944 and color_base_bg2 at 2131099946.
     */
    public static final int color_base_bg1;
    public static final int color_base_bg2 = 2131099946;
    public static final int color_base_bg3 = 2131099947;
    public static final int color_base_bg4 = 2131099948;
    public static final int color_base_bg5 = 2131099949;
    /**
     * This field and color_base_button_normal below are consecutive blank finals. The static block
     * assigns them 2131099950 and 2131099951, between the inline 2131099949 above and 2131099952
     * below.
     */
    public static final int color_base_button_disable;
    public static final int color_base_button_normal;
    public static final int color_base_button_normal_press = 2131099952;
    public static final int color_base_button_warning = 2131099953;
    public static final int color_base_button_warning_press = 2131099954;
    public static final int color_base_dialog_button_text_color = 2131099955;
    public static final int color_base_img_bg1 = 2131099956;
    /**
     * The static block assigns 2131099957, one below color_base_status_bar_bg at 2131099958.
     */
    public static final int color_base_line1;
    public static final int color_base_status_bar_bg = 2131099958;
    public static final int color_base_status_bg = 2131099959;
    /**
     * The static block assigns 2131099960, between color_base_status_bg at 2131099959 and
     * color_base_text2 at 2131099961.
     */
    public static final int color_base_text1;
    public static final int color_base_text2 = 2131099961;
    public static final int color_base_text3 = 2131099962;
    public static final int color_base_text4 = 2131099963;
    /**
     * The static block assigns 2131099964, between 2131099963 and 2131099965.
     */
    public static final int color_base_text5;
    public static final int color_base_text6 = 2131099965;
    /**
     * This field and color_bbb_gray are consecutive blank finals. The static block assigns them
     * 2131099966 and 2131099967, which continue the run from color_base_text6 at 2131099965 up to
     * 2131099968.
     */
    public static final int color_base_toolbar_bg;
    public static final int color_bbb_gray;
    public static final int color_bbb_gray_444_gray = 2131099968;
    public static final int color_bbc_gray = 2131099969;
    public static final int color_bcc_gray = 2131099970;
    public static final int color_bdc_green_232_black = 2131099971;
    public static final int color_bdd_green_555_gray = 2131099972;
    public static final int color_bebebe = 2131099973;
    public static final int color_bebebe_gray = 2131099974;
    public static final int color_c41_orange_931_orange = 2131099976;
    /**
     * The static block assigns 2131099977, between color_c41_orange_931_orange at 2131099976 and
     * color_c44_red_b22_red at 2131099978.
     */
    public static final int color_c41_red;
    public static final int color_c44_red_b22_red = 2131099978;
    public static final int color_c8c8c8_gray = 2131099979;
    public static final int color_c95_orange = 2131099980;
    public static final int color_c95_orange_555_gray = 2131099981;
    public static final int color_c9b_purple = 2131099982;
    public static final int color_ca4_yellow = 2131099983;
    public static final int color_cc7_yellow = 2131099984;
    public static final int color_ccc_gray = 2131099985;
    public static final int color_ccc_gray_333_gray = 2131099986;
    public static final int color_ccfff_white = 2131099987;
    public static final int color_ce5_green = 2131099988;
    public static final int color_ce9_green = 2131099989;
    public static final int color_cea_green_tcea_green = 2131099990;
    public static final int color_ced_gray_333_green = 2131099991;
    /**
     * The value 2131099993 follows 2131099991 on the line before, a step of two.
     */
    public static final int color_d55_red = 2131099993;
    public static final int color_d64_red_e85_orange = 2131099994;
    public static final int color_d66_red = 2131099995;
    public static final int color_d88_red = 2131099996;
    public static final int color_d8d8d8 = 2131099997;
    public static final int color_d8d8d8_gray = 2131099998;
    public static final int color_d8d8d8_gray_111_black = 2131099999;
    public static final int color_db9_orange = 2131100000;
    public static final int color_dcdcdc_gray = 2131100001;
    public static final int color_dda_yellow_444_gray = 2131100002;
    public static final int color_ddc_gray = 2131100003;
    public static final int color_ddc_gray_343_green = 2131100004;
    public static final int color_ddc_gray_344_green = 2131100005;
    public static final int color_ddd_gray = 2131100006;
    public static final int color_ddd_gray_000_black = 2131100007;
    public static final int color_dec_green_443_green = 2131100008;
    public static final int color_ded_white = 2131100009;
    public static final int color_dee_green_111_black = 2131100010;
    public static final int color_dfe_green = 2131100011;
    public static final int color_dfe_green_invalid = 2131100012;
    public static final int color_dff_green_444_gray = 2131100013;
    public static final int color_e0e0e0 = 2131100014;
    /**
     * The value 2131100016 follows 2131100014 on the line before, a step of two.
     */
    public static final int color_e48_pink = 2131100016;
    public static final int color_e55_red_te55_red = 2131100017;
    public static final int color_e63_red = 2131100018;
    public static final int color_e6e6e6 = 2131100019;
    public static final int color_e6e6e6_white_222_gray = 2131100020;
    public static final int color_e83_orange = 2131100021;
    public static final int color_e96_orange_a53_orange = 2131100022;
    public static final int color_e9e9e9_white = 2131100023;
    public static final int color_ebb_red = 2131100024;
    public static final int color_ebb_red_433_red = 2131100025;
    public static final int color_ed5153 = 2131100026;
    public static final int color_edc_orange_544_red = 2131100027;
    public static final int color_eed_gray = 2131100028;
    public static final int color_eed_white_333_gray = 2131100029;
    /**
     * The static block assigns 2131100030, one above color_eee_white_333_gray at 2131100029.
     */
    public static final int color_eee_gray;
    public static final int color_eee_gray_222_black = 2131100031;
    public static final int color_eee_gray_222_gray = 2131100032;
    public static final int color_eee_white = 2131100033;
    public static final int color_eee_white_222_gray = 2131100034;
    public static final int color_eee_white_333_gray = 2131100035;
    public static final int color_eee_white_444_gray = 2131100036;
    public static final int color_eeeeee = 2131100037;
    public static final int color_eeeeee_white = 2131100038;
    public static final int color_eef_white = 2131100039;
    public static final int color_efd_gray_tefd_gray = 2131100040;
    public static final int color_efe_white_233_green = 2131100041;
    public static final int color_eff_white = 2131100042;
    public static final int color_f0f0f0 = 2131100043;
    public static final int color_f0f0f0_white = 2131100044;
    public static final int color_f11_red = 2131100045;
    public static final int color_f1efe4 = 2131100046;
    public static final int color_f2f2f2_white_969696_gray = 2131100047;
    public static final int color_f40_red = 2131100048;
    public static final int color_f55_red = 2131100049;
    public static final int color_f58_red = 2131100050;
    public static final int color_f5f5f5 = 2131100051;
    public static final int color_f5f5f5_white = 2131100052;
    public static final int color_f66_red = 2131100053;
    public static final int color_f66_red_4de_red = 2131100054;
    public static final int color_f72_orange = 2131100055;
    public static final int color_f76_red = 2131100056;
    public static final int color_f83_orange = 2131100057;
    public static final int color_f85_orange = 2131100058;
    public static final int color_f86_red = 2131100059;
    public static final int color_f8c1ab = 2131100060;
    public static final int color_f91_orange = 2131100061;
    public static final int color_f96_orange_b75_orange = 2131100062;
    public static final int color_f96f57 = 2131100063;
    public static final int color_f97_orange = 2131100064;
    public static final int color_f9a_red = 2131100065;
    public static final int color_fa3_orange_da4_orange = 2131100066;
    public static final int color_fa4_orange = 2131100067;
    public static final int color_fa7_orange_a75_orange = 2131100068;
    public static final int color_fb2_orange = 2131100069;
    public static final int color_fb4_orange = 2131100070;
    public static final int color_fb8_orange_964_orange = 2131100071;
    public static final int color_fc7_orange = 2131100072;
    public static final int color_fc8_orange = 2131100073;
    public static final int color_fca_orange = 2131100074;
    public static final int color_fca_orange_a76_orange = 2131100075;
    public static final int color_fd6_orange_ca5_orange = 2131100076;
    public static final int color_fd8_orange_974_orange = 2131100077;
    public static final int color_fd8_orange_tfd8_orange = 2131100078;
    public static final int color_fdc_orange_433_orange = 2131100079;
    public static final int color_fdfdfd = 2131100080;
    public static final int color_fdfdfd_white = 2131100081;
    public static final int color_fe4_yellow = 2131100082;
    public static final int color_fe4_yellow_999_gray = 2131100083;
    public static final int color_fe5_yellow_cb3_yellow = 2131100084;
    public static final int color_fe9_yellow = 2131100085;
    public static final int color_fea_orange = 2131100086;
    public static final int color_feb_orange_tfeb_orange = 2131100087;
    public static final int color_fed_white_333_gray = 2131100088;
    public static final int color_fed_white_444_gray = 2131100089;
    public static final int color_fee_white = 2131100090;
    public static final int color_fee_white_333_gray = 2131100091;
    public static final int color_fee_white_433_red = 2131100092;
    /**
     * From color_ff000000 at 2131100093 through color_ffffffff at 2131100135, the values step by
     * exactly one. That covers 43 fields, including the blank final color_fff_white_111_black.
     */
    public static final int color_ff000000 = 2131100093;
    public static final int color_ff14b394 = 2131100094;
    public static final int color_ff209e85 = 2131100095;
    public static final int color_ff28bea0 = 2131100096;
    public static final int color_ff29c192 = 2131100097;
    public static final int color_ff333333 = 2131100098;
    public static final int color_ff666666 = 2131100099;
    public static final int color_ff707070 = 2131100100;
    public static final int color_ff999999 = 2131100101;
    public static final int color_ffaaaaaa = 2131100102;
    public static final int color_ffbebebe = 2131100103;
    public static final int color_ffd8d8d8 = 2131100104;
    public static final int color_ffd_yellow = 2131100105;
    public static final int color_ffe0e0e0 = 2131100106;
    public static final int color_ffe6e6e6 = 2131100107;
    public static final int color_ffe_orange = 2131100108;
    public static final int color_ffe_white = 2131100109;
    public static final int color_ffe_white_333_gray = 2131100110;
    public static final int color_ffed5153 = 2131100111;
    public static final int color_ffeeeeee = 2131100112;
    public static final int color_fff0f0f0 = 2131100113;
    public static final int color_fff1efe4 = 2131100114;
    public static final int color_fff5f5f5 = 2131100115;
    public static final int color_fff5f5f5_white_ff333333_gray = 2131100116;
    public static final int color_fff8c1ab = 2131100117;
    public static final int color_fff96f57 = 2131100118;
    public static final int color_fff_white = 2131100119;
    /**
     * The static block assigns 2131100120, between color_fff_white at 2131100119 and
     * color_fff_white_222222_white at 2131100121.
     */
    public static final int color_fff_white_111_black;
    public static final int color_fff_white_222222_white = 2131100121;
    public static final int color_fff_white_222_gray = 2131100122;
    public static final int color_fff_white_333_gray = 2131100123;
    public static final int color_fff_white_444_gray = 2131100124;
    public static final int color_fff_white_666_gray = 2131100125;
    public static final int color_fff_white_999_gray = 2131100126;
    public static final int color_fff_white_fff_white = 2131100127;
    public static final int color_fff_white_t298_green = 2131100128;
    public static final int color_fff_white_tfff_white = 2131100129;
    public static final int color_fffaf0 = 2131100130;
    public static final int color_fffdfdfd = 2131100131;
    public static final int color_fffffaf0 = 2131100132;
    public static final int color_ffffff = 2131100133;
    public static final int color_ffffff_white = 2131100134;
    public static final int color_ffffffff = 2131100135;
    /**
     * The values keep stepping by one from here, 2131100136, to cview_tab_selected at 2131100156.
     * That span includes the two blank cview fields.
     */
    public static final int color_issue_btn_disable = 2131100136;
    public static final int color_t000_black = 2131100137;
    public static final int color_t000_black_t000_black = 2131100138;
    public static final int color_t000_black_tfff_white = 2131100139;
    public static final int color_t298_green = 2131100140;
    public static final int color_t4a7_green = 2131100141;
    public static final int color_t677_green = 2131100142;
    public static final int color_t998_gray_t555_gray = 2131100143;
    public static final int color_tffe_white = 2131100144;
    public static final int color_tffe_white_t333_gray = 2131100145;
    public static final int color_tfff_white_555_gray = 2131100146;
    public static final int color_tfff_white_t222_gray = 2131100147;
    public static final int common_selector_btn_text = 2131100148;
    public static final int common_selector_text_btn_white = 2131100149;
    public static final int common_selector_text_with_border = 2131100150;
    public static final int common_selector_text_with_border_new = 2131100151;
    public static final int cview_color_298_green_165_green = 2131100152;
    /**
     * This field and cview_color_tf00_red are consecutive blank finals. The static block gives
     * them 2131100153 and 2131100154, between 2131100152 and 2131100155.
     */
    public static final int cview_color_eeeeee;
    public static final int cview_color_tf00_red;
    public static final int cview_tab_normal = 2131100155;
    public static final int cview_tab_selected = 2131100156;
    /**
     * The lib_settings_ values start at 2131100271, 115 above cview_tab_selected at 2131100156,
     * and rise by one to 2131100274.
     */
    public static final int lib_settings_color_base_line1 = 2131100271;
    public static final int lib_settings_color_base_text1 = 2131100272;
    public static final int lib_settings_color_item_bg = 2131100273;
    public static final int lib_settings_color_item_bg_pressed = 2131100274;
    /**
     * The tools_media_ values run one apart from 2131100430 to 2131100437. That run starts 156
     * above lib_settings_color_item_bg_pressed at 2131100274.
     */
    public static final int tools_media_color_30ffffff_white = 2131100430;
    public static final int tools_media_color_base_bg2 = 2131100431;
    /**
     * The static block assigns 2131100432, between tools_media_color_base_bg2 at 2131100431 and
     * tools_media_color_ccfff_white at 2131100433.
     */
    public static final int tools_media_color_base_text1;
    public static final int tools_media_color_ccfff_white = 2131100433;
    public static final int tools_media_color_fff_white = 2131100434;
    public static final int tools_media_color_ffffff_white = 2131100435;
    public static final int tools_media_color_t000_black = 2131100436;
    public static final int tools_media_color_tfff_white = 2131100437;

    static {
        // This block runs once, when the class is first initialized, and executes in textual
        // order. It assigns each of the 20 blank finals its single value. Omitting an assignment
        // or assigning a field twice is a compile error, so a new blank final needs exactly one
        // line here. Reading any of these 20 fields from another class triggers this block.
        // Reading an inline constant does not, because its value is already copied into the
        // caller.
        biz_law_color_28bea0_28bea0 = 2131099761;
        color_209e85 = 2131099832;
        color_298_green_186_green = 2131099843;
        // 2131099858 here, plus the three-step jump that follows it, keeps color_37b_blue_169_blue
        // ordered between 2131099856 and 2131099861.
        color_37b_blue_169_blue = 2131099858;
        color_4ca_green_186_green = 2131099878;
        color_555_gray = 2131099881;
        // 2131099945 through 2131099967, across the next eight assignments, each fill a single
        // slot between inline neighbours in the color_base_ and color_bbb_ fields.
        color_base_bg1 = 2131099945;
        color_base_button_disable = 2131099950;
        color_base_button_normal = 2131099951;
        color_base_line1 = 2131099957;
        color_base_text1 = 2131099960;
        color_base_text5 = 2131099964;
        color_base_toolbar_bg = 2131099966;
        color_bbb_gray = 2131099967;
        color_c41_red = 2131099977;
        color_eee_gray = 2131100030;
        color_fff_white_111_black = 2131100120;
        cview_color_eeeeee = 2131100153;
        cview_color_tf00_red = 2131100154;
        // The last assignment, 2131100432, is also the largest value the static block sets. The
        // block's values increase line by line, from 2131099761 at its top to this one.
        tools_media_color_base_text1 = 2131100432;
    }
}
