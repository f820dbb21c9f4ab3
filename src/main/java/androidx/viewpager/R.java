package androidx.viewpager;

/**
 * R resources.
 */
public final class R {

    private R() {
    }


    public static final class attr {

        private attr() {
        }


        public static int alpha = 0x7f04002d;


        public static int font = 0x7f04009e;


        public static int fontProviderAuthority = 0x7f0400a0;


        public static int fontProviderCerts = 0x7f0400a1;


        public static int fontProviderFetchStrategy = 0x7f0400a3;


        public static int fontProviderFetchTimeout = 0x7f0400a4;


        public static int fontProviderPackage = 0x7f0400a5;


        public static int fontProviderQuery = 0x7f0400a6;


        public static int fontStyle = 0x7f0400a8;


        public static int fontVariationSettings = 0x7f0400a9;


        public static int fontWeight = 0x7f0400aa;


        public static int ttcIndex = 0x7f040171;
    }

    public static final class color {

        private color() {
        }


        public static int notification_action_color_filter = 0x7f060048;


        public static int notification_icon_bg_color = 0x7f060049;


        public static int ripple_material_light = 0x7f060054;


        public static int secondary_text_default_material_light = 0x7f060056;
    }

    public static final class dimen {

        private dimen() {
        }


        public static int compat_button_inset_horizontal_material = 0x7f070051;


        public static int compat_button_inset_vertical_material = 0x7f070052;


        public static int compat_button_padding_horizontal_material = 0x7f070053;


        public static int compat_button_padding_vertical_material = 0x7f070054;


        public static int compat_control_corner_material = 0x7f070055;


        public static int compat_notification_large_icon_max_height = 0x7f070056;


        public static int compat_notification_large_icon_max_width = 0x7f070057;


        public static int notification_action_icon_size = 0x7f07008a;


        public static int notification_action_text_size = 0x7f07008b;


        public static int notification_big_circle_margin = 0x7f07008c;


        public static int notification_content_margin_start = 0x7f07008d;


        public static int notification_large_icon_height = 0x7f07008e;


        public static int notification_large_icon_width = 0x7f07008f;


        public static int notification_main_column_padding_top = 0x7f070090;


        public static int notification_media_narrow_margin = 0x7f070091;


        public static int notification_right_icon_size = 0x7f070092;


        public static int notification_right_side_padding_top = 0x7f070093;


        public static int notification_small_icon_background_padding = 0x7f070094;


        public static int notification_small_icon_size_as_large = 0x7f070095;


        public static int notification_subtext_size = 0x7f070096;


        public static int notification_top_pad = 0x7f070097;


        public static int notification_top_pad_large_text = 0x7f070098;
    }

    public static final class drawable {

        private drawable() {
        }


        public static int notification_action_background = 0x7f0800fc;


        public static int notification_bg = 0x7f0800fd;


        public static int notification_bg_low = 0x7f0800fe;


        public static int notification_bg_low_normal = 0x7f0800ff;


        public static int notification_bg_low_pressed = 0x7f080100;


        public static int notification_bg_normal = 0x7f080101;


        public static int notification_bg_normal_pressed = 0x7f080102;


        public static int notification_icon_background = 0x7f080103;


        public static int notification_template_icon_bg = 0x7f080105;


        public static int notification_template_icon_low_bg = 0x7f080106;


        public static int notification_tile_bg = 0x7f080107;


        public static int notify_panel_notification_icon_bg = 0x7f080108;
    }

    public static final class id {

        private id() {
        }


        public static int action_container = 0x7f0a002f;


        public static int action_divider = 0x7f0a0031;


        public static int action_image = 0x7f0a0032;


        public static int action_text = 0x7f0a0038;


        public static int actions = 0x7f0a0039;


        public static int async = 0x7f0a0044;


        public static int blocking = 0x7f0a0047;


        public static int chronometer = 0x7f0a0050;


        public static int forever = 0x7f0a009c;


        public static int icon = 0x7f0a00a6;


        public static int icon_group = 0x7f0a00a7;


        public static int info = 0x7f0a00aa;


        public static int italic = 0x7f0a00ad;


        public static int line1 = 0x7f0a00b0;


        public static int line3 = 0x7f0a00b1;


        public static int normal = 0x7f0a00bd;


        public static int notification_background = 0x7f0a00be;


        public static int notification_main_column = 0x7f0a00bf;


        public static int notification_main_column_container = 0x7f0a00c0;


        public static int right_icon = 0x7f0a00cb;


        public static int right_side = 0x7f0a00cc;


        public static int tag_transition_group = 0x7f0a00fb;


        public static int tag_unhandled_key_event_manager = 0x7f0a00fc;


        public static int tag_unhandled_key_listeners = 0x7f0a00fd;


        public static int text = 0x7f0a00ff;


        public static int text2 = 0x7f0a0100;


        public static int time = 0x7f0a0104;


        public static int title = 0x7f0a0105;
    }

    public static final class integer {

        private integer() {
        }


        public static int status_bar_notification_info_maxnum = 0x7f0b0007;
    }

    public static final class layout {

        private layout() {
        }


        public static int notification_action = 0x7f0d0031;


        public static int notification_action_tombstone = 0x7f0d0032;


        public static int notification_template_custom_big = 0x7f0d0039;


        public static int notification_template_icon_group = 0x7f0d003a;


        public static int notification_template_part_chronometer = 0x7f0d003e;


        public static int notification_template_part_time = 0x7f0d003f;
    }

    public static final class string {

        private string() {
        }


        public static int status_bar_notification_info_overflow = 0x7f10011d;
    }

    public static final class style {

        private style() {
        }


        public static int TextAppearance_Compat_Notification = 0x7f110110;


        public static int TextAppearance_Compat_Notification_Info = 0x7f110111;


        public static int TextAppearance_Compat_Notification_Line2 = 0x7f110113;


        public static int TextAppearance_Compat_Notification_Time = 0x7f110116;


        public static int TextAppearance_Compat_Notification_Title = 0x7f110118;


        public static int Widget_Compat_NotificationActionContainer = 0x7f110186;


        public static int Widget_Compat_NotificationActionText = 0x7f110187;
    }

    public static final class styleable {

        private styleable() {
        }


        public static int ColorStateListItem_alpha = 3;


        public static int ColorStateListItem_android_alpha = 1;


        public static int ColorStateListItem_android_color = 0;


        public static int ColorStateListItem_android_lStar = 2;


        public static int ColorStateListItem_lStar = 4;


        public static int FontFamilyFont_android_font = 0;


        public static int FontFamilyFont_android_fontStyle = 2;


        public static int FontFamilyFont_android_fontVariationSettings = 4;


        public static int FontFamilyFont_android_fontWeight = 1;


        public static int FontFamilyFont_android_ttcIndex = 3;


        public static int FontFamilyFont_font = 5;


        public static int FontFamilyFont_fontStyle = 6;


        public static int FontFamilyFont_fontVariationSettings = 7;


        public static int FontFamilyFont_fontWeight = 8;


        public static int FontFamilyFont_ttcIndex = 9;


        public static int FontFamily_fontProviderAuthority = 0;


        public static int FontFamily_fontProviderCerts = 1;


        public static int FontFamily_fontProviderFallbackQuery = 2;


        public static int FontFamily_fontProviderFetchStrategy = 3;


        public static int FontFamily_fontProviderFetchTimeout = 4;


        public static int FontFamily_fontProviderPackage = 5;


        public static int FontFamily_fontProviderQuery = 6;


        public static int FontFamily_fontProviderSystemFontFamily = 7;


        public static int GradientColorItem_android_color = 0;


        public static int GradientColorItem_android_offset = 1;


        public static int GradientColor_android_centerColor = 7;


        public static int GradientColor_android_centerX = 3;


        public static int GradientColor_android_centerY = 4;


        public static int GradientColor_android_endColor = 1;


        public static int GradientColor_android_endX = 10;


        public static int GradientColor_android_endY = 11;


        public static int GradientColor_android_gradientRadius = 5;


        public static int GradientColor_android_startColor = 0;


        public static int GradientColor_android_startX = 8;


        public static int GradientColor_android_startY = 9;


        public static int GradientColor_android_tileMode = 6;


        public static int GradientColor_android_type = 2;


        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968621,
                2130968769};


        public static int[] FontFamily = {2130968736, 2130968737, 2130968738, 2130968739, 2130968740,
                2130968741, 2130968742, 2130968743};


        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144,
                2130968734, 2130968744, 2130968745, 2130968746, 2130968945};


        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171,
                16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};


        public static int[] GradientColorItem = {16843173, 16844052};
    }
}
