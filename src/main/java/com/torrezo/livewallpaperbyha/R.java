package com.torrezo.livewallpaperbyha;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int nav_item_scale_animator = 2130837538;

        private animator() {
        }
    }

    public static final class array {
        public static int countdown_format_entries = 2130903040;
        public static int countdown_format_values = 2130903041;
        public static int dark_theme_styles_entries = 2130903042;
        public static int dark_theme_styles_values = 2130903043;
        public static int date_format_entries = 2130903044;
        public static int date_format_values = 2130903045;
        public static int language_entries = 2130903047;
        public static int language_values = 2130903048;
        public static int theme_names = 2130903049;
        public static int theme_values = 2130903050;
        public static int time_format_entries = 2130903051;
        public static int time_format_values = 2130903052;
        public static int weather_units_entries = 2130903053;
        public static int weather_units_values = 2130903054;
        public static int weather_update_mode_entries = 2130903055;
        public static int weather_update_mode_values = 2130903056;

        private array() {
        }
    }

    public static final class attr {
        public static int elementType = 2130772615;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int light_background = 2131099762;
        public static int light_error = 2131099763;
        public static int light_on_background = 2131099764;
        public static int light_on_error = 2131099765;
        public static int light_on_primary = 2131099766;
        public static int light_on_secondary = 2131099767;
        public static int light_on_surface = 2131099768;
        public static int light_primary = 2131099769;
        public static int light_primary_variant = 2131099770;
        public static int light_secondary = 2131099771;
        public static int light_surface = 2131099772;
        public static int nav_background = 2131100427;
        public static int nav_item_active = 2131100428;
        public static int nav_item_inactive = 2131100429;
        public static int oled_dark_background = 2131100433;
        public static int oled_dark_error = 2131100434;
        public static int oled_dark_on_background = 2131100435;
        public static int oled_dark_on_error = 2131100436;
        public static int oled_dark_on_primary = 2131100437;
        public static int oled_dark_on_secondary = 2131100438;
        public static int oled_dark_on_surface = 2131100439;
        public static int oled_dark_primary = 2131100440;
        public static int oled_dark_primary_variant = 2131100441;
        public static int oled_dark_secondary = 2131100442;
        public static int oled_dark_surface = 2131100443;
        public static int splash_background = 2131100459;
        public static int standard_dark_background = 2131100460;
        public static int standard_dark_error = 2131100461;
        public static int standard_dark_on_background = 2131100462;
        public static int standard_dark_on_error = 2131100463;
        public static int standard_dark_on_primary = 2131100464;
        public static int standard_dark_on_secondary = 2131100465;
        public static int standard_dark_on_surface = 2131100466;
        public static int standard_dark_primary = 2131100467;
        public static int standard_dark_primary_variant = 2131100468;
        public static int standard_dark_secondary = 2131100469;
        public static int standard_dark_surface = 2131100470;
        public static int white = 2131100481;

        private color() {
        }
    }

    public static final class drawable {
        public static int animated_loading_circle = 2131230844;
        public static int bottom_menu_background = 2131230847;
        public static int card_background = 2131230856;
        public static int clouds_effect1 = 2131230857;
        public static int glass_navbar_background = 2131230965;
        public static int glass_navbar_background_enhanced = 2131230966;
        public static int gradient_background = 2131230969;
        public static int hourly_item_background = 2131230970;
        public static int ic_category = 2131230979;
        public static int ic_hot = 2131230982;
        public static int ic_launcher_background = 2131230984;
        public static int ic_launcher_foreground = 2131230985;
        public static int ic_menu_open = 2131230989;
        public static int ic_popular = 2131230994;
        public static int ic_recent = 2131230995;
        public static int ic_weather = 2131230997;
        public static int loading_animation = 2131231000;
        public static int mist_effect1 = 2131231022;
        public static int modern_card_background = 2131231023;
        public static int modern_navbar_background = 2131231024;
        public static int nav_item_ripple = 2131231062;
        public static int nav_item_selector = 2131231063;
        public static int preview_buttons_background = 2131231079;
        public static int rain_drop = 2131231080;
        public static int rounded_image_background = 2131231081;
        public static int settings_gradient_background = 2131231082;
        public static int snow_effect1 = 2131231083;
        public static int splash_background = 2131231084;
        public static int splash_logo = 2131231085;
        public static int sun_effect = 2131231086;
        public static int thunder_effect1 = 2131231088;

        private drawable() {
        }
    }

    public static final class id {
        public static int autocomplete_location = 2131361884;
        public static int btnEndColor = 2131361896;
        public static int btnStartColor = 2131361897;
        public static int btn_close = 2131361898;
        public static int categoryName = 2131361905;
        public static int categoryRecyclerView = 2131361906;
        public static int cityNameText = 2131361919;
        public static int closeButton = 2131361924;
        public static int dateText = 2131361946;
        public static int deviceTypeSubtitle = 2131361959;
        public static int deviceTypeTitle = 2131361960;
        public static int downloadingLayout = 2131361969;
        public static int downloadingProgress = 2131361970;
        public static int downloadingText = 2131361971;
        public static int hourlyRecyclerView = 2131362086;
        public static int interactivePreviewView = 2131362100;
        public static int loadingAnimationImageView = 2131362119;
        public static int main = 2131362123;
        public static int mobileButton = 2131362154;
        public static int nav_category = 2131362186;
        public static int nav_category_icon = 2131362187;
        public static int nav_hot = 2131362188;
        public static int nav_hot_icon = 2131362189;
        public static int nav_popular = 2131362190;
        public static int nav_popular_icon = 2131362191;
        public static int nav_recent = 2131362192;
        public static int nav_recent_icon = 2131362193;
        public static int navigationBar = 2131362194;
        public static int noDataText = 2131362205;
        public static int previewLoadingLayout = 2131362254;
        public static int seekBarAngle = 2131362290;
        public static int settings_container = 2131362296;
        public static int switchAnimate = 2131362340;
        public static int tabletButton = 2131362343;
        public static int tempText = 2131362357;
        public static int timeText = 2131362376;
        public static int tvAngleValue = 2131362395;
        public static int tvClockPreview = 2131362396;
        public static int tvCountdownPreview = 2131362397;
        public static int tvDatePreview = 2131362398;
        public static int viewGradientPreview = 2131362406;
        public static int wallpaperImageViewItem = 2131362415;
        public static int wallpaperRecyclerView = 2131362416;
        public static int weatherRecyclerView = 2131362417;
        public static int weatherText = 2131362418;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_device_type_selection = 2131558428;
        public static int activity_gradient_color_picker = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_preview = 2131558431;
        public static int activity_settings = 2131558432;
        public static int activity_weather_display = 2131558433;
        public static int dialog_category_selection = 2131558450;
        public static int dialog_location_search = 2131558451;
        public static int item_category = 2131558466;
        public static int item_daily_forecast = 2131558467;
        public static int item_hourly_forecast = 2131558468;
        public static int item_wallpaper = 2131558469;
        public static int navigation_bar = 2131558521;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int countdown_days = 2131755008;

        private plurals() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int app_name_video = 2131820573;
        public static int apply_android_7_required = 2131820575;
        public static int apply_both_screens_set = 2131820576;
        public static int apply_home_screen_set = 2131820577;
        public static int apply_live_wallpaper = 2131820578;
        public static int apply_lock_screen_set = 2131820579;
        public static int apply_select_set_wallpaper = 2131820580;
        public static int apply_static_both = 2131820581;
        public static int apply_static_home = 2131820582;
        public static int apply_wallpaper_chooser = 2131820583;
        public static int apply_wallpaper_chooser_error = 2131820584;
        public static int apply_wallpaper_error = 2131820585;
        public static int apply_wallpaper_failed = 2131820586;
        public static int apply_wallpaper_prepare_failed = 2131820587;
        public static int apply_wallpaper_set = 2131820588;
        public static int apply_wallpaper_title = 2131820589;
        public static int choose_12h_24h = 2131820606;
        public static int choose_celsius_fahrenheit = 2131820607;
        public static int choose_city_weather = 2131820608;
        public static int choose_countdown_display = 2131820609;
        public static int choose_date_format = 2131820610;
        public static int choose_theme = 2131820611;
        public static int clock_settings_title = 2131820613;
        public static int completion_message = 2131820634;
        public static int countdown_format = 2131820636;
        public static int countdown_settings_title = 2131820637;
        public static int current_location = 2131820638;
        public static int cycling_configure_settings = 2131820639;
        public static int cycling_disable = 2131820640;
        public static int cycling_disabled = 2131820641;
        public static int cycling_enable = 2131820642;
        public static int cycling_enable_later = 2131820643;
        public static int cycling_enable_message = 2131820644;
        public static int cycling_enable_question = 2131820645;
        public static int cycling_enabled = 2131820646;
        public static int cycling_images_selected = 2131820647;
        public static int cycling_interval_set = 2131820648;
        public static int cycling_interval_title = 2131820649;
        public static int cycling_no_images = 2131820650;
        public static int cycling_select_images = 2131820651;
        public static int cycling_select_images_first = 2131820652;
        public static int cycling_title = 2131820653;
        public static int database_error = 2131820654;
        public static int date_format = 2131820655;
        public static int date_settings_title = 2131820656;
        public static int device_type_mobile = 2131820659;
        public static int device_type_selection_title = 2131820660;
        public static int device_type_subtitle = 2131820661;
        public static int device_type_tablet = 2131820662;
        public static int device_type_tablet_disabled = 2131820663;
        public static int downloading_wallpapers = 2131820664;
        public static int enable_disable_clock = 2131820666;
        public static int enable_disable_countdown = 2131820667;
        public static int enable_disable_date = 2131820668;
        public static int enable_disable_weather = 2131820669;
        public static int enter_city_name = 2131820670;
        public static int error_loading_categories = 2131820673;
        public static int error_loading_hot_wallpapers = 2131820674;
        public static int error_loading_popular_wallpapers = 2131820675;
        public static int error_loading_preview = 2131820676;
        public static int error_loading_wallpapers_category = 2131820677;
        public static int error_setting_wallpaper = 2131820678;
        public static int error_updating_weather = 2131820679;
        public static int failed_load_preview = 2131820736;
        public static int failed_save_wallpaper = 2131820737;
        public static int failed_update_weather_data = 2131820738;
        public static int get_weather_gps = 2131820739;
        public static int global_appearance = 2131820740;
        public static int hot_wallpapers_available = 2131820742;
        public static int how_often_update_weather = 2131820743;
        public static int include_day_of_week = 2131820746;
        public static int interval_12_hours = 2131820748;
        public static int interval_15_minutes = 2131820749;
        public static int interval_1_hour = 2131820750;
        public static int interval_2_hours = 2131820751;
        public static int interval_30_minutes = 2131820752;
        public static int interval_4_hours = 2131820753;
        public static int interval_8_hours = 2131820754;
        public static int language_english = 2131820756;
        public static int language_german = 2131820757;
        public static int language_hungarian = 2131820758;
        public static int language_settings_summary = 2131820759;
        public static int language_settings_title = 2131820760;
        public static int language_system_default = 2131820761;
        public static int loading_hot_wallpapers = 2131820762;
        public static int loading_popular_wallpapers = 2131820763;
        public static int loading_preview = 2131820764;
        public static int location_permission_denied = 2131820765;
        public static int manually_fetch_weather = 2131820838;
        public static int message_countdown_zero = 2131820861;
        public static int new_wallpapers_loaded = 2131820925;
        public static int no_categories_found = 2131820926;
        public static int no_city_set = 2131820927;
        public static int no_date_time_selected = 2131820928;
        public static int no_hot_wallpapers = 2131820929;
        public static int no_location_set = 2131820930;
        public static int no_popular_wallpapers = 2131820931;
        public static int no_wallpaper_selected = 2131820932;
        public static int no_wallpapers_available = 2131820933;
        public static int no_wallpapers_category = 2131820934;
        public static int oled_dark_description = 2131820938;
        public static int oled_dark_mode = 2131820939;
        public static int openweather_api_key = 2131820941;
        public static int openweather_api_key_dialog_message = 2131820942;
        public static int openweather_api_key_dialog_title = 2131820943;
        public static int openweather_api_key_invalid = 2131820944;
        public static int openweather_api_key_invalid_message = 2131820945;
        public static int openweather_api_key_removed = 2131820946;
        public static int openweather_api_key_required = 2131820947;
        public static int openweather_api_key_required_message = 2131820948;
        public static int openweather_api_key_saved = 2131820949;
        public static int openweather_api_key_summary = 2131820950;
        public static int openweather_get_api_key = 2131820951;
        public static int openweather_learn_more = 2131820952;
        public static int openweather_why_api_key = 2131820953;
        public static int openweather_why_api_key_explanation = 2131820954;
        public static int popular_wallpapers_available = 2131820960;
        public static int preview_button_text = 2131820962;
        public static int preview_ready = 2131820963;
        public static int select_date_time_countdown = 2131820970;
        public static int set_location_manually = 2131820972;
        public static int set_wallpaper_button_text = 2131820973;
        public static int setting_wallpaper = 2131820974;
        public static int settings = 2131820975;
        public static int settings_title = 2131820976;
        public static int show_day_of_week = 2131820977;
        public static int show_hide_clock = 2131820978;
        public static int show_hide_countdown = 2131820979;
        public static int show_hide_date = 2131820980;
        public static int show_hide_weather = 2131820981;
        public static int target_date_time = 2131820988;
        public static int time_format = 2131820990;
        public static int unable_get_current_location = 2131820993;
        public static int update_frequency = 2131820994;
        public static int update_weather_now = 2131820995;
        public static int updating_weather_data = 2131820996;
        public static int use_current_location = 2131820997;
        public static int wallpaper_description = 2131821000;
        public static int wallpaper_description_video = 2131821001;
        public static int wallpaper_image_description = 2131821002;
        public static int wallpaper_preview_description = 2131821003;
        public static int wallpaper_settings = 2131821004;
        public static int wallpapers_category_loaded = 2131821005;
        public static int weather_cancel = 2131821006;
        public static int weather_disable_effects = 2131821007;
        public static int weather_effects_disable = 2131821008;
        public static int weather_effects_disabled = 2131821009;
        public static int weather_effects_enable = 2131821010;
        public static int weather_effects_message = 2131821011;
        public static int weather_effects_title = 2131821012;
        public static int weather_enter_city_name = 2131821013;
        public static int weather_location_set = 2131821014;
        public static int weather_no_location = 2131821015;
        public static int weather_permission_denied = 2131821016;
        public static int weather_select_location = 2131821017;
        public static int weather_select_location_default = 2131821018;
        public static int weather_set_location_manually = 2131821019;
        public static int weather_settings_title = 2131821020;
        public static int weather_storage_permission_denied = 2131821021;
        public static int weather_units = 2131821022;
        public static int weather_update_mode_automatic = 2131821023;
        public static int weather_update_mode_manual = 2131821024;
        public static int weather_updated = 2131821025;
        public static int weather_updated_successfully = 2131821026;
        public static int weather_use_current_location = 2131821027;
        public static int welcome_message = 2131821028;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_LiveWallpaperByHA = 2131886169;
        public static int Base_Theme_LiveWallpaperbyHA = 2131886170;
        public static int Theme_App_Starting = 2131886684;
        public static int Theme_App_Starting_Fallback = 2131886685;
        public static int Theme_LiveWallpaperbyHA = 2131886714;
        public static int Theme_LiveWallpaperbyHA_Light = 2131886715;
        public static int Theme_LiveWallpaperbyHA_OLEDDark = 2131886716;
        public static int Theme_LiveWallpaperbyHA_StandardDark = 2131886717;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorPickerPreference = {com.torrezo.livewallpaperbyha.R.attr.elementType};
        public static int ColorPickerPreference_elementType = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int countdown_settings = 2132017153;
        public static int data_extraction_rules = 2132017154;
        public static int file_paths = 2132017155;
        public static int locale_config = 2132017156;
        public static int preferences = 2132017157;
        public static int root_preferences = 2132017158;
        public static int strings = 2132017159;
        public static int wallpaper = 2132017160;
        public static int wallpaper_info = 2132017161;
        public static int wallpaper_video = 2132017162;

        private xml() {
        }
    }
}
