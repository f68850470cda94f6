package fun.braronix.app;

/** @noinspection all*/
public final class R {

  private R() {}

  /** @noinspection all*/
  public static final class anim {
    public static int bounce = 2130771980;

    public static int shake = 2130772013;

    public static int slide_in_up = 2130772014;

    private anim() {}
  }

  /** @noinspection all*/
  public static final class color {
    public static int accent = 2131034137;

    public static int accent_color = 2131034138;

    public static int background_color = 2131034143;

    public static int black = 2131034148;

    public static int bottom_nav_bg = 2131034149;

    public static int bottom_nav_selected = 2131034150;

    public static int bottom_nav_unselected = 2131034151;

    public static int chip_background_color = 2131034166;

    public static int divider_color = 2131034209;

    public static int edit_text_background = 2131034210;

    public static int error_color = 2131034211;

    public static int ic_launcher_background = 2131034218;

    public static int login_background = 2131034219;

    public static int login_button_background = 2131034220;

    public static int login_card_background = 2131034221;

    public static int login_text_color = 2131034222;

    public static int nav_text_color_selector = 2131034877;

    public static int overlay_dark = 2131034880;

    public static int primary_color = 2131034885;

    public static int primary_color_variant = 2131034886;

    public static int profile_icon_color = 2131034895;

    public static int profile_icon_color_secondary = 2131034896;

    public static int red = 2131034897;

    public static int secondary_color = 2131034900;

    public static int splash_background = 2131034905;

    public static int splash_text_color = 2131034906;

    public static int success_color = 2131034907;

    public static int surface_color = 2131034908;

    public static int teal_200 = 2131034915;

    public static int teal_700 = 2131034916;

    public static int text_color_disabled = 2131034917;

    public static int text_color_primary = 2131034918;

    public static int text_color_secondary = 2131034919;

    public static int white = 2131034922;

    private color() {}
  }

  /** @noinspection all*/
  public static final class drawable {
    public static int bottom_nav_bg = 2131165306;

    public static int circle_background = 2131165315;

    public static int ic_add = 2131165321;

    public static int ic_calendar = 2131165323;

    public static int ic_cancel = 2131165330;

    public static int ic_cloud_selected = 2131165333;

    public static int ic_cloud_unselected = 2131165334;

    public static int ic_document = 2131165335;

    public static int ic_download_empty = 2131165336;

    public static int ic_features = 2131165337;

    public static int ic_features_selected = 2131165338;

    public static int ic_features_unselected = 2131165339;

    public static int ic_file_image = 2131165340;

    public static int ic_file_unknown = 2131165341;

    public static int ic_file_video = 2131165342;

    public static int ic_file_zip = 2131165343;

    public static int ic_files = 2131165344;

    public static int ic_files_selected = 2131165345;

    public static int ic_files_unselected = 2131165346;

    public static int ic_func_dabiao = 2131165347;

    public static int ic_func_fengjin = 2131165348;

    public static int ic_func_psd = 2131165349;

    public static int ic_func_url = 2131165350;

    public static int ic_history = 2131165351;

    public static int ic_info = 2131165352;

    public static int ic_launcher_background = 2131165354;

    public static int ic_launcher_foreground = 2131165355;

    public static int ic_lock = 2131165356;

    public static int ic_market = 2131165360;

    public static int ic_market_selected = 2131165361;

    public static int ic_open = 2131165366;

    public static int ic_person = 2131165367;

    public static int ic_prof_daichuli = 2131165368;

    public static int ic_prof_daoju = 2131165369;

    public static int ic_prof_gouwudai = 2131165370;

    public static int ic_prof_guanzhuyonghu = 2131165371;

    public static int ic_prof_jiaoyizhangdan = 2131165372;

    public static int ic_prof_jiegao = 2131165373;

    public static int ic_prof_jishixiaodian_ = 2131165374;

    public static int ic_prof_liulan = 2131165375;

    public static int ic_prof_pinglun = 2131165376;

    public static int ic_prof_qianbao = 2131165377;

    public static int ic_prof_renzheng = 2131165378;

    public static int ic_prof_tongzhi = 2131165379;

    public static int ic_prof_wodeguanzhu = 2131165380;

    public static int ic_prof_yingbi = 2131165381;

    public static int ic_prof_zhuangban = 2131165382;

    public static int ic_profile = 2131165383;

    public static int ic_profile_selected = 2131165384;

    public static int ic_search = 2131165385;

    public static int ic_settings = 2131165387;

    public static int ic_share = 2131165388;

    public static int login_background = 2131165390;

    public static int login_button_background = 2131165391;

    public static int login_gradient_background = 2131165392;

    public static int logo = 2131165393;

    public static int logo_2 = 2131165394;

    public static int nav_cloud_selector = 2131165453;

    public static int nav_features_selector = 2131165454;

    public static int nav_files_selector = 2131165455;

    public static int nav_home_selector = 2131165456;

    public static int nav_profile_selector = 2131165457;

    public static int red_dot = 2131165477;

    public static int red_dot_background = 2131165478;

    private drawable() {}
  }

  /** @noinspection all*/
  public static final class id {
    public static int action_search = 2131230787;

    public static int action_sort = 2131230788;

    public static int action_sort_by_date = 2131230789;

    public static int action_sort_by_name = 2131230790;

    public static int action_sort_by_size = 2131230791;

    public static int app_logo = 2131230805;

    public static int app_name = 2131230806;

    public static int avatar_container = 2131230814;

    public static int avatar_frame = 2131230815;

    public static int btn_cancel_download = 2131230827;

    public static int btn_daoju = 2131230828;

    public static int btn_delete_file = 2131230829;

    public static int btn_gjjs_daichuli = 2131230830;

    public static int btn_gjjs_daipingjia = 2131230831;

    public static int btn_gjjs_jiaoyizhong = 2131230832;

    public static int btn_gjjs_lishigoumai = 2131230833;

    public static int btn_guanzhuyonghu = 2131230834;

    public static int btn_jiaoyizhangdan = 2131230835;

    public static int btn_liulanjilu = 2131230836;

    public static int btn_login = 2131230837;

    public static int btn_logout = 2131230838;

    public static int btn_mbjs_lishigoumai = 2131230839;

    public static int btn_more = 2131230840;

    public static int btn_open_file = 2131230841;

    public static int btn_search = 2131230842;

    public static int btn_send_file = 2131230843;

    public static int btn_shoucangjia = 2131230844;

    public static int btn_wallet = 2131230845;

    public static int btn_wodeguanzhu = 2131230846;

    public static int btn_xinxirenzheng = 2131230847;

    public static int btn_yinbiduihuan = 2131230848;

    public static int btn_zhuangbanliebiao = 2131230849;

    public static int cb_agreement = 2131230855;

    public static int chip_all = 2131230866;

    public static int chip_completed = 2131230867;

    public static int chip_downloading = 2131230868;

    public static int chip_failed = 2131230869;

    public static int chip_group = 2131230870;

    public static int completed_downloads = 2131230879;

    public static int custom_bottom_navigation = 2131230895;

    public static int download_info_container = 2131230917;

    public static int download_percentage = 2131230918;

    public static int download_progress = 2131230919;

    public static int download_progress_overlay = 2131230920;

    public static int download_progress_text = 2131230921;

    public static int download_recycler_view = 2131230922;

    public static int download_speed = 2131230923;

    public static int download_time_remaining = 2131230924;

    public static int downloaded_size = 2131230925;

    public static int downloading_count = 2131230926;

    public static int downloads_recycler_view = 2131230927;

    public static int empty_state = 2131230946;

    public static int et_password = 2131230952;

    public static int et_username = 2131230953;

    public static int fab_add = 2131230957;

    public static int failed_downloads = 2131230959;

    public static int feature_item_1 = 2131230960;

    public static int feature_item_2 = 2131230961;

    public static int feature_item_3 = 2131230962;

    public static int feature_item_4 = 2131230963;

    public static int file_date = 2131230964;

    public static int file_icon = 2131230965;

    public static int file_name = 2131230966;

    public static int file_size = 2131230967;

    public static int file_thumbnail = 2131230968;

    public static int iv_daichuli_icon = 2131231015;

    public static int iv_daipingjia_icon = 2131231016;

    public static int iv_jiegao_icon = 2131231017;

    public static int iv_yuegao_icon = 2131231018;

    public static int login_card = 2131231031;

    public static int main = 2131231033;

    public static int menu_item_2 = 2131231059;

    public static int menu_item_4 = 2131231060;

    public static int menu_item_5 = 2131231061;

    public static int nav_cloud = 2131231097;

    public static int nav_cloud_container = 2131231098;

    public static int nav_cloud_icon = 2131231099;

    public static int nav_cloud_text = 2131231100;

    public static int nav_features = 2131231101;

    public static int nav_features_container = 2131231102;

    public static int nav_features_icon = 2131231103;

    public static int nav_features_text = 2131231104;

    public static int nav_files = 2131231105;

    public static int nav_files_container = 2131231106;

    public static int nav_files_icon = 2131231107;

    public static int nav_files_text = 2131231108;

    public static int nav_home = 2131231109;

    public static int nav_home_container = 2131231110;

    public static int nav_home_icon = 2131231111;

    public static int nav_home_text = 2131231112;

    public static int nav_profile = 2131231113;

    public static int nav_profile_container = 2131231114;

    public static int nav_profile_icon = 2131231115;

    public static int nav_profile_text = 2131231116;

    public static int notification_badge = 2131231135;

    public static int notification_icon = 2131231136;

    public static int password_layout = 2131231165;

    public static int prof_user_name = 2131231180;

    public static int profile_avatar = 2131231181;

    public static int progress_bar = 2131231182;

    public static int settings_icon = 2131231219;

    public static int splash_logo = 2131231237;

    public static int splash_title = 2131231238;

    public static int swipe_refresh_layout = 2131231260;

    public static int tab_layout = 2131231262;

    public static int toolbar = 2131231297;

    public static int total_downloads = 2131231300;

    public static int tv_forgot_password = 2131231313;

    public static int tv_jiegao_num = 2131231314;

    public static int tv_pending_num = 2131231315;

    public static int tv_privacy = 2131231316;

    public static int tv_register = 2131231317;

    public static int tv_review_num = 2131231318;

    public static int tv_terms = 2131231319;

    public static int tv_yuegao_num = 2131231320;

    public static int username_layout = 2131231326;

    public static int view_pager = 2131231329;

    public static int view_profile_homepage = 2131231330;

    public static int webview = 2131231338;

    public static int webview_container = 2131231339;

    private id() {}
  }

  /** @noinspection all*/
  public static final class layout {
    public static int activity_general_webview = 2131427356;

    public static int activity_login = 2131427357;

    public static int activity_main = 2131427358;

    public static int activity_splash = 2131427359;

    public static int custom_bottom_navigation = 2131427360;

    public static int fragment_download_list = 2131427377;

    public static int fragment_general_webview = 2131427378;

    public static int item_file = 2131427381;

    public static int vp2_cloud_storage = 2131427445;

    public static int vp2_downloads = 2131427446;

    public static int vp2_features = 2131427447;

    public static int vp2_files = 2131427448;

    public static int vp2_market = 2131427449;

    public static int vp2_profile = 2131427450;

    private layout() {}
  }

  /** @noinspection all*/
  public static final class menu {
    public static int bottom_navigation_menu = 2131558400;

    public static int files_menu = 2131558401;

    private menu() {}
  }

  /** @noinspection all*/
  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  /** @noinspection all*/
  public static final class string {
    public static int all_files = 2131755035;

    public static int app_name = 2131755037;

    public static int app_version = 2131755038;

    public static int audio = 2131755040;

    public static int cancel = 2131755054;

    public static int documents = 2131755059;

    public static int error_general = 2131755061;

    public static int error_network = 2131755063;

    public static int feature_about = 2131755067;

    public static int feature_about_desc = 2131755068;

    public static int feature_camera = 2131755069;

    public static int feature_camera_desc = 2131755070;

    public static int feature_history = 2131755071;

    public static int feature_history_desc = 2131755072;

    public static int feature_news = 2131755073;

    public static int feature_scan = 2131755074;

    public static int feature_settings = 2131755075;

    public static int feature_settings_desc = 2131755076;

    public static int feature_share = 2131755077;

    public static int feature_share_desc = 2131755078;

    public static int feature_translate = 2131755079;

    public static int feature_weather = 2131755080;

    public static int features_title = 2131755081;

    public static int images = 2131755084;

    public static int latest_news = 2131755086;

    public static int loading = 2131755087;

    public static int logout = 2131755088;

    public static int menu_about = 2131755127;

    public static int menu_account_settings = 2131755128;

    public static int menu_edit_profile = 2131755129;

    public static int menu_help = 2131755130;

    public static int menu_privacy = 2131755131;

    public static int nav_cloud = 2131755194;

    public static int nav_features = 2131755195;

    public static int nav_files = 2131755196;

    public static int nav_home = 2131755197;

    public static int nav_profile = 2131755198;

    public static int news_item_1 = 2131755199;

    public static int news_item_2 = 2131755200;

    public static int news_item_3 = 2131755201;

    public static int no = 2131755202;

    public static int ok = 2131755203;

    public static int search_hint = 2131755216;

    public static int select = 2131755221;

    public static int sort = 2131755224;

    public static int splash_subtitle = 2131755225;

    public static int splash_title = 2131755226;

    public static int storage_info = 2131755228;

    public static int storage_total = 2131755229;

    public static int storage_used = 2131755230;

    public static int user_email = 2131755231;

    public static int user_level = 2131755232;

    public static int user_name = 2131755233;

    public static int user_points = 2131755234;

    public static int videos = 2131755235;

    public static int welcome_subtitle = 2131755236;

    public static int welcome_title = 2131755237;

    public static int yes = 2131755238;

    private string() {}
  }

  /** @noinspection all*/
  public static final class style {
    public static int Base_Theme_App = 2131820619;

    public static int Theme_App = 2131821069;

    private style() {}
  }

  /** @noinspection all*/
  public static final class xml {
    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;

    public static int file_paths = 2131951618;

    public static int network_security_config = 2131951619;

    private xml() {}
  }
}
