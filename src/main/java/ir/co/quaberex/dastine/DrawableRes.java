/*
 * Keeps a flat table of named int values in public static fields, which other code reads as
 * DrawableRes.name; nothing in the class computes or changes them. The fields are not final, so
 * they are not compile-time constants: each read fetches the field at run time, an edited
 * initializer reaches callers without recompiling them, any class can reassign a field, and none
 * can serve as a switch case label. Names run in ASCII order, and the initial values rise strictly
 * with them from 2131230808 to 2131231196, so no two fields start equal.
 */
package ir.co.quaberex.dastine;

/**
 * Abstract with no abstract methods, so new DrawableRes() does not compile while its static fields
 * stay reachable through the class name.
 */
public abstract class DrawableRes {
  /**
   * Lowest value in the table; the ascending order holds only while each added field's value falls
   * between those of its neighbours in name order.
   */
  public static int activationbackgrd = 2131230808;

  public static int alert = 2131230809;

  /**
   * Values jump from 2131230809 to 2131230812 here, so they are not a fixed step apart and a
   * field's value cannot be worked out from its position.
   */
  public static int background = 2131230812;

  /**
   * Holds 2131230813, one above background; both names compile, so reading the wrong one of the
   * pair yields the other value without any error.
   */
  public static int background_graay = 2131230813;

  public static int backgroundbtn = 2131230815;

  public static int bg_fragment = 2131230816;

  public static int bg_round_alert = 2131230817;

  public static int bg_round_error = 2131230818;

  public static int bg_round_success = 2131230819;

  public static int bg_round_update = 2131230820;

  public static int bg_with_alpha = 2131230821;

  public static int bk = 2131230822;

  public static int border = 2131230824;

  public static int border_cluster = 2131230825;

  public static int border_cluster_warning = 2131230826;

  public static int border_cluster_window = 2131230827;

  public static int button = 2131230836;

  public static int button_barmenu = 2131230837;

  public static int button_blue_ripple = 2131230839;

  public static int button_gray_green_ripple = 2131230840;

  public static int button_green_ripple = 2131230841;

  public static int button_mm_ripple = 2131230842;

  public static int button_orange_ripple = 2131230843;

  public static int button_red_ripple = 2131230844;

  public static int button_round_cancel = 2131230845;

  public static int button_round_ok = 2131230846;

  public static int button_round_withstroke = 2131230847;

  /**
   * button_sms, button_sms_gray and button_sms_invisible hold the consecutive values 2131230848,
   * 2131230849 and 2131230850, so as initialized an equality check against one does not match the
   * others.
   */
  public static int button_sms = 2131230848;

  public static int button_sms_gray = 2131230849;

  public static int button_sms_invisible = 2131230850;

  public static int button_white_ripple = 2131230851;

  public static int button_white_ripple_small = 2131230852;

  public static int cert = 2131230854;

  public static int circle_btn = 2131230856;

  public static int color_cursor = 2131230859;

  public static int countinoubtn = 2131230880;

  public static int deletecert = 2131230882;

  public static int dialog_rounded_bg = 2131230891;

  public static int drawer_more = 2131230893;

  public static int dropdown = 2131230894;

  public static int exclamation_point = 2131230899;

  public static int face = 2131230901;

  public static int face_result = 2131230902;

  /**
   * Differs from face_result only by the trailing underscore and holds 2131230903 against
   * 2131230902, so the two names are not interchangeable.
   */
  public static int face_result_ = 2131230903;

  public static int file_sign = 2131230905;

  public static int fingerprint = 2131230906;

  public static int finish_background = 2131230909;

  /**
   * Starts the ic_ run; the ico_ names start at ico_about_user and the icon_ names at icon_barat,
   * and each run has its own values. For example, ic_about_user is 2131230917 while ico_about_user
   * is 2131230975, so changing the prefix changes the value.
   */
  public static int ic_about_user = 2131230917;

  public static int ic_add = 2131230918;

  public static int ic_addtohome = 2131230919;

  public static int ic_cable = 2131230921;

  public static int ic_certificate = 2131230924;

  public static int ic_changemngmtpass = 2131230925;

  public static int ic_changepassword = 2131230926;

  public static int ic_close_white = 2131230930;

  public static int ic_comp = 2131230931;

  public static int ic_cross = 2131230936;

  public static int ic_edit = 2131230938;

  public static int ic_information = 2131230944;

  public static int ic_initialize = 2131230945;

  public static int ic_install_ca = 2131230946;

  public static int ic_launcher_foreground = 2131230951;

  public static int ic_logout = 2131230952;

  public static int ic_manual = 2131230956;

  public static int ic_more_open = 2131230957;

  public static int ic_passmanagement = 2131230963;

  public static int ic_qr = 2131230965;

  public static int ic_setting = 2131230968;

  public static int ic_stat_sign = 2131230970;

  public static int ic_tick = 2131230971;

  public static int ic_unblockpin = 2131230972;

  public static int ic_wifi = 2131230974;

  public static int ico_about_user = 2131230975;

  public static int ico_barat = 2131230976;

  public static int ico_cable = 2131230977;

  public static int ico_call = 2131230978;

  public static int ico_certificate = 2131230979;

  public static int ico_changemngmtpass = 2131230980;

  public static int ico_changepass = 2131230981;

  public static int ico_changepassword = 2131230982;

  public static int ico_comp = 2131230983;

  public static int ico_countinoue = 2131230984;

  public static int ico_cross = 2131230985;

  public static int ico_idin = 2131230986;

  public static int ico_idin_queue = 2131230987;

  public static int ico_information = 2131230988;

  public static int ico_initialize = 2131230989;

  public static int ico_install_ca = 2131230990;

  public static int ico_issuecert = 2131230991;

  public static int ico_logout = 2131230992;

  public static int ico_manual = 2131230993;

  public static int ico_more = 2131230994;

  public static int ico_passmanagement = 2131230995;

  public static int ico_pdf = 2131230996;

  public static int ico_qr = 2131230997;

  public static int ico_queue = 2131230998;

  public static int ico_refresh = 2131230999;

  public static int ico_register = 2131231000;

  public static int ico_safte = 2131231001;

  public static int ico_tick = 2131231002;

  public static int ico_unblockpin = 2131231003;

  public static int ico_wifi = 2131231004;

  /**
   * Repeats a suffix from the ico_ run under a different value: ico_barat is 2131230976 and
   * icon_barat is 2131231005.
   */
  public static int icon_barat = 2131231005;

  public static int icon_call = 2131231006;

  public static int icon_certif = 2131231007;

  public static int icon_idin = 2131231008;

  public static int icon_idin_queue = 2131231009;

  public static int icon_pdf = 2131231010;

  public static int icon_refresh = 2131231011;

  public static int icon_safte = 2131231012;

  public static int idcard = 2131231013;

  public static int initialize = 2131231016;

  public static int issue = 2131231017;

  public static int issue_cert = 2131231018;

  public static int item_focused = 2131231019;

  public static int item_pressed = 2131231020;

  public static int keyone = 2131231021;

  /**
   * led_green, led_off and led_yellow take the consecutive values 2131231022 to 2131231024.
   */
  public static int led_green = 2131231022;

  public static int led_off = 2131231023;

  public static int led_yellow = 2131231024;

  public static int line = 2131231025;

  public static int lock_reset = 2131231028;

  public static int logo = 2131231029;

  public static int logo_barname = 2131231031;

  public static int main_menu_card = 2131231041;

  public static int main_menu_usb = 2131231042;

  public static int mainmenu_card_icon = 2131231043;

  public static int mainmenu_usb_icon = 2131231044;

  public static int menu = 2131231062;

  /**
   * Distinct from keyone: 2131231066 against 2131231021.
   */
  public static int mkeyone = 2131231066;

  public static int msg_delete = 2131231067;

  /**
   * nfc_contactless, nfc_nosupport, nfc_off and nfc_on take four consecutive values, 2131231093 to
   * 2131231096; the on and off states are separate fields rather than one value with a flag.
   */
  public static int nfc_contactless = 2131231093;

  public static int nfc_nosupport = 2131231094;

  public static int nfc_off = 2131231095;

  public static int nfc_on = 2131231096;

  public static int notf_badge = 2131231097;

  public static int oval_button_drawer = 2131231111;

  public static int phone = 2131231112;

  public static int pkilogo = 2131231113;

  public static int pkilogo_big = 2131231114;

  public static int plus = 2131231115;

  public static int question_mark = 2131231119;

  public static int refresh = 2131231123;

  public static int registerbtn = 2131231124;

  public static int ro = 2131231127;

  public static int rounded_edittext = 2131231132;

  public static int rounded_frame = 2131231133;

  public static int selectable_item_background = 2131231138;

  public static int selectable_item_background2 = 2131231139;

  public static int setting = 2131231141;

  public static int sign_icon = 2131231144;

  public static int sign_pdf = 2131231145;

  public static int signicon = 2131231146;

  public static int smartcardbtn = 2131231147;

  public static int snackbar_green_bg = 2131231148;

  public static int snackbar_red_bg = 2131231149;

  /**
   * The four swipe_delete_ fields run consecutively from 2131231157 to 2131231160, with bin before
   * close and off before on, matching ASCII name order.
   */
  public static int swipe_delete_bin_off = 2131231157;

  public static int swipe_delete_bin_on = 2131231158;

  public static int swipe_delete_close_off = 2131231159;

  public static int swipe_delete_close_on = 2131231160;

  public static int tee = 2131231163;

  public static int token = 2131231168;

  public static int tokenbtn = 2131231169;

  public static int unberella = 2131231185;

  public static int unlock = 2131231186;

  /**
   * usb_connected and usb_notconnected hold the adjacent values 2131231187 and 2131231188.
   */
  public static int usb_connected = 2131231187;

  public static int usb_notconnected = 2131231188;

  public static int volume_high = 2131231189;

  public static int volume_off = 2131231190;

  public static int wifi = 2131231194;

  public static int wifi_connected = 2131231195;

  /**
   * Last and highest value, 2131231196; a field added after it in name order needs a larger value
   * to keep the table ascending.
   */
  public static int wifi_notconnected = 2131231196;
}
