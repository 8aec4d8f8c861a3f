package ru.bradelin.viewer;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050040;

    private color() {}
  }

  public static final class drawable {
    public static int ic_app_logo = 0x7f07006c;

    public static int ic_camera_scan = 0x7f070073;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;

    public static int app_version = 0x7f0e001d;

    public static int back = 0x7f0e001e;

    public static int btn_cancel = 0x7f0e001f;

    public static int btn_connect = 0x7f0e0020;

    public static int btn_login_without_password = 0x7f0e0021;

    public static int btn_scan = 0x7f0e0022;

    public static int camera_denied_body = 0x7f0e002a;

    public static int camera_denied_title = 0x7f0e002b;

    public static int camera_error = 0x7f0e002c;

    public static int camera_grant = 0x7f0e002d;

    public static int camera_rationale_body = 0x7f0e002e;

    public static int camera_rationale_title = 0x7f0e002f;

    public static int cancel = 0x7f0e0030;

    public static int check_save_password = 0x7f0e0031;

    public static int clipboard_forwarding = 0x7f0e0032;

    public static int clipboard_forwarding_hint = 0x7f0e0033;

    public static int connect_subtitle = 0x7f0e0048;

    public static int connect_title = 0x7f0e0049;

    public static int dialog_host_accepted_body = 0x7f0e004c;

    public static int dialog_host_password_body = 0x7f0e004d;

    public static int dialog_host_password_title = 0x7f0e004e;

    public static int err_auth_failed = 0x7f0e0050;

    public static int err_bad_host_password = 0x7f0e0051;

    public static int err_connect = 0x7f0e0052;

    public static int err_connection_rejected = 0x7f0e0053;

    public static int err_connection_timeout = 0x7f0e0054;

    public static int err_enter_password = 0x7f0e0055;

    public static int err_host_auth_locked = 0x7f0e0056;

    public static int err_host_not_found = 0x7f0e0057;

    public static int err_host_offline = 0x7f0e0058;

    public static int err_invalid_host_id = 0x7f0e0059;

    public static int err_network_ssl = 0x7f0e005a;

    public static int err_network_unreachable = 0x7f0e005b;

    public static int err_rate_limited = 0x7f0e005c;

    public static int err_relay_ssl = 0x7f0e005d;

    public static int field_host_id = 0x7f0e005e;

    public static int field_host_id_hint = 0x7f0e005f;

    public static int field_host_password = 0x7f0e0060;

    public static int field_host_password_hint = 0x7f0e0061;

    public static int host_accessibility_desc = 0x7f0e0062;

    public static int host_incoming_accept = 0x7f0e0063;

    public static int host_incoming_reject = 0x7f0e0064;

    public static int host_incoming_title = 0x7f0e0065;

    public static int host_incoming_unknown = 0x7f0e0066;

    public static int host_incoming_warning = 0x7f0e0067;

    public static int host_limitation_note = 0x7f0e0068;

    public static int host_notification_channel = 0x7f0e0069;

    public static int host_notification_text = 0x7f0e006a;

    public static int host_open_settings = 0x7f0e006b;

    public static int host_perm_accessibility = 0x7f0e006c;

    public static int host_perm_overlay = 0x7f0e006d;

    public static int host_perm_projection = 0x7f0e006e;

    public static int host_start = 0x7f0e006f;

    public static int host_status_incoming = 0x7f0e0070;

    public static int host_status_offline = 0x7f0e0071;

    public static int host_status_online = 0x7f0e0072;

    public static int host_status_streaming = 0x7f0e0073;

    public static int host_stop = 0x7f0e0074;

    public static int host_subtitle = 0x7f0e0075;

    public static int host_title = 0x7f0e0076;

    public static int host_your_id = 0x7f0e0077;

    public static int legal_accept = 0x7f0e007a;

    public static int legal_back = 0x7f0e007b;

    public static int legal_close = 0x7f0e007c;

    public static int legal_continue = 0x7f0e007d;

    public static int legal_documents = 0x7f0e007e;

    public static int legal_exit = 0x7f0e007f;

    public static int legal_intro = 0x7f0e0080;

    public static int legal_load_error = 0x7f0e0081;

    public static int legal_privacy = 0x7f0e0082;

    public static int legal_save_error = 0x7f0e0083;

    public static int legal_start_title = 0x7f0e0084;

    public static int legal_terms = 0x7f0e0085;

    public static int ok = 0x7f0e00c1;

    public static int perm_notifications_rationale = 0x7f0e00c3;

    public static int remote_auto_kb = 0x7f0e00c6;

    public static int remote_btn_lmb = 0x7f0e00c7;

    public static int remote_btn_rmb = 0x7f0e00c8;

    public static int remote_connected = 0x7f0e00c9;

    public static int remote_cursor_overlay = 0x7f0e00ca;

    public static int remote_desktop = 0x7f0e00cb;

    public static int remote_end = 0x7f0e00cc;

    public static int remote_help = 0x7f0e00cd;

    public static int remote_help_close = 0x7f0e00ce;

    public static int remote_help_mode_direct_body = 0x7f0e00cf;

    public static int remote_help_mode_direct_title = 0x7f0e00d0;

    public static int remote_help_mode_trackpad_body = 0x7f0e00d1;

    public static int remote_help_mode_trackpad_title = 0x7f0e00d2;

    public static int remote_help_panel_body = 0x7f0e00d3;

    public static int remote_help_panel_title = 0x7f0e00d4;

    public static int remote_help_sensitivity_title = 0x7f0e00d5;

    public static int remote_help_title = 0x7f0e00d6;

    public static int remote_hide_kb = 0x7f0e00d7;

    public static int remote_input_hint = 0x7f0e00d8;

    public static int remote_input_hint_trackpad = 0x7f0e00d9;

    public static int remote_log = 0x7f0e00da;

    public static int remote_log_pending_sent = 0x7f0e00db;

    public static int remote_log_saved_retry = 0x7f0e00dc;

    public static int remote_log_send = 0x7f0e00dd;

    public static int remote_log_upload_fail = 0x7f0e00de;

    public static int remote_log_uploaded = 0x7f0e00df;

    public static int remote_log_uploading = 0x7f0e00e0;

    public static int remote_mode_1_1 = 0x7f0e00e1;

    public static int remote_mode_direct = 0x7f0e00e2;

    public static int remote_mode_fit = 0x7f0e00e3;

    public static int remote_mode_trackpad = 0x7f0e00e4;

    public static int remote_pin_toolbar = 0x7f0e00e5;

    public static int remote_settings = 0x7f0e00e6;

    public static int remote_settings_input_mode = 0x7f0e00e7;

    public static int remote_settings_title = 0x7f0e00e8;

    public static int remote_show_kb = 0x7f0e00e9;

    public static int remote_waiting_video = 0x7f0e00ea;

    public static int scan_found = 0x7f0e00eb;

    public static int scan_hint = 0x7f0e00ec;

    public static int scan_ocr_error = 0x7f0e00ed;

    public static int scan_subhint = 0x7f0e00ee;

    public static int session_menu = 0x7f0e00f1;

    public static int session_new = 0x7f0e00f2;

    public static int session_new_window = 0x7f0e00f3;

    public static int status_connecting = 0x7f0e00f5;

    public static int status_waiting_host = 0x7f0e00f6;

    private string() {}
  }

  public static final class style {
    public static int Theme_BradeLinViewer = 0x7f0f010d;

    private style() {}
  }

  public static final class xml {
    public static int clipboard_paths = 0x7f110000;

    public static int host_accessibility_service = 0x7f110001;

    public static int network_security_config = 0x7f110002;

    private xml() {}
  }
}
