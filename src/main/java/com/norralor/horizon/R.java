package com.norralor.horizon;

/**
 * R resources.
 */
public final class R {

    private R() {
    }


    public static final class drawable {

        private drawable() {
        }


        public static int ic_stat_download = 0x7f0800ae;


        public static int logo = 0x7f0800af;


        public static int service_bilibili = 0x7f080109;


        public static int service_douyin = 0x7f08010a;


        public static int service_instagram = 0x7f08010b;


        public static int service_tiktok = 0x7f08010c;


        public static int service_x = 0x7f08010d;


        public static int service_youtube = 0x7f08010e;
    }

    public static final class mipmap {

        private mipmap() {
        }


        public static int ic_launcher = 0x7f0e0000;


        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class plurals {

        private plurals() {
        }


        public static int errors = 0x7f0f0000;


        public static int saves = 0x7f0f0003;
    }

    public static final class string {

        private string() {
        }


        public static int account_sign_in = 0x7f10001b;


        public static int account_sign_out = 0x7f10001c;


        public static int account_sign_out_body = 0x7f10001d;


        public static int account_sign_out_title = 0x7f10001e;


        public static int account_signed_in = 0x7f10001f;


        public static int app_name = 0x7f100023;


        public static int auto_save = 0x7f100024;


        public static int bili_account_use = 0x7f100025;


        public static int bili_premium = 0x7f100026;


        public static int bili_quality_footer = 0x7f100027;


        public static int burn_subtitles = 0x7f100028;


        public static int cancel = 0x7f100030;


        public static int channel_downloads = 0x7f100031;


        public static int delete = 0x7f100037;


        public static int delete_all = 0x7f100038;


        public static int delete_all_body = 0x7f100039;


        public static int delete_all_confirm = 0x7f10003a;


        public static int delete_all_title = 0x7f10003b;


        public static int done = 0x7f10003c;


        public static int downloads = 0x7f10003d;


        public static int err_bad_image = 0x7f10003f;


        public static int err_blocked = 0x7f100040;


        public static int err_bot_check = 0x7f100041;


        public static int err_bot_check_signed_in = 0x7f100042;


        public static int err_download = 0x7f100043;


        public static int err_http = 0x7f100044;


        public static int err_instagram_sign_in = 0x7f100045;


        public static int err_no_link = 0x7f100046;


        public static int err_not_found = 0x7f100047;


        public static int err_unsupported = 0x7f100048;


        public static int finding = 0x7f10008e;


        public static int get = 0x7f10008f;


        public static int got_with_account = 0x7f100090;


        public static int history_empty_body = 0x7f100091;


        public static int history_empty_title = 0x7f100092;


        public static int history_footer = 0x7f100093;


        public static int ig_account_use = 0x7f100094;


        public static int ig_signed_summary = 0x7f100095;


        public static int keep_copies = 0x7f100098;


        public static int language = 0x7f100099;


        public static int legal = 0x7f10009a;


        public static int live = 0x7f10009b;


        public static int log_error = 0x7f10009c;


        public static int logs = 0x7f10009d;


        public static int logs_clear = 0x7f10009e;


        public static int logs_clear_body = 0x7f10009f;


        public static int logs_clear_title = 0x7f1000a0;


        public static int logs_empty = 0x7f1000a1;


        public static int logs_footer = 0x7f1000a2;


        public static int logs_summary = 0x7f1000a3;


        public static int motion_footer = 0x7f1000ec;


        public static int motion_photos = 0x7f1000ed;


        public static int nb_failed = 0x7f1000ef;


        public static int nb_photo = 0x7f1000f0;


        public static int nb_photos = 0x7f1000f1;


        public static int nb_saved = 0x7f1000f2;


        public static int nb_step_audio = 0x7f1000f3;


        public static int nb_step_merge = 0x7f1000f4;


        public static int nb_step_video = 0x7f1000f5;


        public static int nb_video = 0x7f1000f6;


        public static int no_caption = 0x7f1000f7;


        public static int now_bar = 0x7f1000f9;


        public static int now_bar_footer = 0x7f1000fa;


        public static int open_links = 0x7f1000fb;


        public static int open_links_footer = 0x7f1000fc;


        public static int open_links_summary = 0x7f1000fd;


        public static int original = 0x7f1000fe;


        public static int paste = 0x7f1000ff;


        public static int paste_hint = 0x7f100100;


        public static int platform_bilibili = 0x7f100101;


        public static int platform_douyin = 0x7f100102;


        public static int platform_instagram = 0x7f100103;


        public static int platform_tiktok = 0x7f100104;


        public static int platform_x = 0x7f100105;


        public static int platform_youtube = 0x7f100106;


        public static int preparing_percent = 0x7f100107;


        public static int quality_best = 0x7f100108;


        public static int save_again = 0x7f10010b;


        public static int save_all_photos = 0x7f10010c;


        public static int save_photo = 0x7f10010d;


        public static int save_this_photo = 0x7f10010e;


        public static int save_video = 0x7f10010f;


        public static int saved_on = 0x7f100110;


        public static int saved_to_gallery = 0x7f100111;


        public static int saving = 0x7f100112;


        public static int saving_percent = 0x7f100113;


        public static int service_account = 0x7f100116;


        public static int services_footer = 0x7f100117;


        public static int share = 0x7f100118;


        public static int storage_used = 0x7f10011e;


        public static int subtitle = 0x7f10011f;


        public static int subtitle_language = 0x7f100120;


        public static int subtitles = 0x7f100121;


        public static int subtitles_footer = 0x7f100122;


        public static int summary_bilibili = 0x7f100123;


        public static int summary_douyin = 0x7f100124;


        public static int summary_instagram = 0x7f100125;


        public static int summary_tiktok = 0x7f100126;


        public static int summary_x = 0x7f100127;


        public static int summary_youtube = 0x7f100128;


        public static int supported_services = 0x7f100129;


        public static int tab_bar = 0x7f10012c;


        public static int tab_bar_footer = 0x7f10012d;


        public static int tab_bar_glass = 0x7f10012e;


        public static int tab_bar_material = 0x7f10012f;


        public static int tab_download = 0x7f100130;


        public static int tab_history = 0x7f100131;


        public static int tab_settings = 0x7f100132;


        public static int tagline = 0x7f100133;


        public static int title_post_by = 0x7f100135;


        public static int title_video_by = 0x7f100136;


        public static int update_allow = 0x7f100139;


        public static int update_auto = 0x7f10013a;


        public static int update_auto_summary = 0x7f10013b;


        public static int update_available_body = 0x7f10013c;


        public static int update_available_title = 0x7f10013d;


        public static int update_check = 0x7f10013e;


        public static int update_checking = 0x7f10013f;


        public static int update_downloading = 0x7f100140;


        public static int update_later = 0x7f100141;


        public static int update_latest = 0x7f100142;


        public static int update_now = 0x7f100143;


        public static int verify_hint = 0x7f100144;


        public static int verify_retry = 0x7f100145;


        public static int verify_title = 0x7f100146;


        public static int version = 0x7f100147;


        public static int version_value = 0x7f100148;


        public static int video_quality = 0x7f100149;


        public static int what_saves = 0x7f10014a;


        public static int yt_account_use = 0x7f10014b;


        public static int yt_footer = 0x7f10014c;


        public static int yt_got_with_account = 0x7f10014d;


        public static int yt_quality_footer = 0x7f10014e;


        public static int yt_sign_in = 0x7f10014f;


        public static int yt_sign_out = 0x7f100150;


        public static int yt_sign_out_body = 0x7f100151;


        public static int yt_sign_out_title = 0x7f100152;


        public static int yt_signed_in = 0x7f100153;


        public static int yt_signed_summary = 0x7f100154;
    }

    public static final class style {

        private style() {
        }


        public static int Theme_Horizon = 0x7f110133;
    }

    public static final class xml {

        private xml() {
        }


        public static int file_paths = 0x7f130000;


        public static int locales_config = 0x7f130001;
    }
}
