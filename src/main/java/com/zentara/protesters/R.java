package com.zentara.protesters;

public final class R {
    private R() {}

    public static final class anim {
        public static int from_lefttoright = 2130771997;
        private anim() {}
    }

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static int currency_array = 2130903043;
        public static int preloaded_fonts = 2130903045;
        private array() {}
    }

    public static final class color {
        public static int black = 2131099681;
        public static int colorAccent = 2131099701;
        public static int colorPrimary = 2131099702;
        public static int colorPrimaryDark = 2131099703;
        public static int deep_gold = 2131099715;
        public static int gold = 2131099770;
        public static int light_gold = 2131099773;
        public static int pink = 2131100431;
        public static int rich_gold = 2131100440;
        public static int transparent = 2131100456;
        public static int white = 2131100470;
        private color() {}
    }

    public static final class drawable {
        public static int account = 2131230840;
        public static int background = 2131230846;
        public static int badge_background = 2131230847;
        public static int baseline_search_24 = 2131230848;
        public static int bg_bubble_received = 2131230849;
        public static int bg_bubble_sent = 2131230850;
        public static int bg_message_input = 2131230851;
        public static int category_item_background = 2131230861;
        public static int chatroom = 2131230862;
        public static int delete = 2131230885;
        public static int filter = 2131230970;
        public static int ic_arrow_down = 2131230975;
        public static int ic_arrow_up = 2131230976;
        public static int ic_launcher_background = 2131230986;
        public static int ic_launcher_foreground = 2131230987;
        public static int ic_upload = 2131231000;
        public static int logo = 2131231004;
        public static int logo_rounded = 2131231005;
        public static int new_notification = 2131231065;
        public static int nodata = 2131231066;
        public static int notifications = 2131231079;
        public static int payment = 2131231083;
        public static int rounded_dialog = 2131231087;
        public static int search_bg = 2131231098;
        private drawable() {}
    }

    public static final class font {
        public static int black_han_sans = 2131296256;
        private font() {}
    }

    public static final class id {
        public static int ImageButton = 2131361797;
        public static int adViewAppupload = 2131361864;
        public static int adViewRecycler = 2131361865;
        public static int allAppsCount = 2131361872;
        public static int app_version = 2131361883;
        public static int btnCancel = 2131361918;
        public static int btnConfirm = 2131361919;
        public static int btnCopyJoin = 2131361920;
        public static int btnExpand = 2131361921;
        public static int btnMarkDone = 2131361922;
        public static int btnSendReport = 2131361923;
        public static int btnSignIn = 2131361924;
        public static int btnSignUp = 2131361925;
        public static int btnSubmit = 2131361926;
        public static int btnUpdate = 2131361927;
        public static int btn_become_premium = 2131361928;
        public static int btn_buy_coffee = 2131361929;
        public static int btn_update_force_app = 2131361930;
        public static int btnremove = 2131361931;
        public static int buttonRedeem = 2131361934;
        public static int buyCredit = 2131361937;
        public static int cardView = 2131361946;
        public static int cardViewDay = 2131361947;
        public static int cardViewParent = 2131361948;
        public static int cbFeedbackProvided = 2131361952;
        public static int cbOpenApp = 2131361953;
        public static int cbProductionAccess = 2131361954;
        public static int chatUser = 2131361963;
        public static int chat_badge = 2131361964;
        public static int chatroom = 2131361965;
        public static int chatroom_recyclerView = 2131361966;
        public static int clearAll = 2131361973;
        public static int clearFilter = 2131361974;
        public static int copyEmail = 2131361991;
        public static int custom_bottom_nav = 2131362000;
        public static int custom_toolbar = 2131362001;
        public static int dashboard = 2131362004;
        public static int dateHeaderText = 2131362005;
        public static int dateTimeSubmitted = 2131362006;
        public static int donation = 2131362030;
        public static int earning_balance = 2131362041;
        public static int editAppDetails = 2131362047;
        public static int email = 2131362051;
        public static int emailAdded = 2131362052;
        public static int emailEditText = 2131362053;
        public static int etAppName = 2131362062;
        public static int etDescription = 2131362063;
        public static int etDeveloperNameLayout = 2131362064;
        public static int etEmail = 2131362065;
        public static int etNumberOfTesters = 2131362066;
        public static int etPassword = 2131362067;
        public static int etSubject = 2131362068;
        public static int etTestApp = 2131362069;
        public static int etURL = 2131362070;
        public static int fabAddApp = 2131362123;
        public static int fab_new_chat = 2131362124;
        public static int filterButton = 2131362130;
        public static int filterOptionCheck = 2131362131;
        public static int filterOptionText = 2131362132;
        public static int filterOptionsRecyclerView = 2131362133;
        public static int fragment_container = 2131362148;
        public static int fromTester = 2131362150;
        public static int helpText = 2131362169;
        public static int imageViewIcon = 2131362187;
        public static int imageViewer = 2131362188;
        public static int img_account = 2131362193;
        public static int img_apps = 2131362194;
        public static int img_home = 2131362195;
        public static int img_testlab = 2131362196;
        public static int ivAppImage = 2131362206;
        public static int ivMyAppImage = 2131362207;
        public static int ivNotificationIcon = 2131362208;
        public static int ivTestDayProof = 2131362209;
        public static int ivTestMyAppImage = 2131362210;
        public static int joinGroup = 2131362212;
        public static int joinReddit = 2131362213;
        public static int last_message = 2131362217;
        public static int loginSignUpError = 2131362229;
        public static int logout_button = 2131362231;
        public static int lottieTestApp = 2131362232;
        public static int main = 2131362235;
        public static int mainRow = 2131362236;
        public static int messageInput = 2131362267;
        public static int messageText = 2131362268;
        public static int messageTime = 2131362269;
        public static int message_time = 2131362271;
        public static int myAppCardView = 2131362309;
        public static int myAppRecyclerView = 2131362310;
        public static int myAppShowAppReport = 2131362311;
        public static int myAppTestCompletedRecyclerView = 2131362312;
        public static int myAppTestingCompleteTest = 2131362313;
        public static int myAppTestingRecyclerView = 2131362314;
        public static int myCompletedRefreshLayout = 2131362315;
        public static int myTestAppCardView = 2131362316;
        public static int my_account = 2131362317;
        public static int name = 2131362318;
        public static int nav_home = 2131362319;
        public static int nav_my_apps = 2131362320;
        public static int nav_testing_apps = 2131362321;
        public static int newUser = 2131362332;
        public static int noAppUploaded = 2131362333;
        public static int noAppUploadedText = 2131362334;
        public static int noApps = 2131362335;
        public static int notification = 2131362341;
        public static int notification_image = 2131362343;
        public static int notification_recyclerView = 2131362346;
        public static int premium = 2131362386;
        public static int premium_frame = 2131362387;
        public static int premium_subtitle = 2131362388;
        public static int premium_title = 2131362389;
        public static int profile_picture = 2131362393;
        public static int progressBar = 2131362394;
        public static int recyclerView = 2131362400;
        public static int recyclerViewCredits = 2131362401;
        public static int reportIssue = 2131362402;
        public static int root = 2131362411;
        public static int rvChildItems = 2131362415;
        public static int rvParentItems = 2131362416;
        public static int searchEditText = 2131362433;
        public static int searchUserEditText = 2131362434;
        public static int searchView = 2131362435;
        public static int seeActivity = 2131362447;
        public static int sendButton = 2131362452;
        public static int spinnerCurrency = 2131362472;
        public static int startChat = 2131362484;
        public static int status_bar_bg_buy = 2131362490;
        public static int swipeRefreshLayout = 2131362499;
        public static int tDaysOpted = 2131362500;
        public static int tDevName = 2131362501;
        public static int tOptedDate = 2131362502;
        public static int tabLayout = 2131362503;
        public static int textViewAmount = 2131362527;
        public static int textViewPoints = 2131362528;
        public static int toolbar_title = 2131362546;
        public static int topMenuLottie = 2131362548;
        public static int totalappuploaded = 2131362550;
        public static int totlapptested = 2131362551;
        public static int tvAppName = 2131362564;
        public static int tvDayLabel = 2131362565;
        public static int tvDetails = 2131362566;
        public static int tvForgotPassword = 2131362567;
        public static int tvMyAppDeveloperName = 2131362568;
        public static int tvMyAppName = 2131362569;
        public static int tvMyAppNumberOfTesters = 2131362570;
        public static int tvMyAppNumberOfTestersOpted = 2131362571;
        public static int tvNoApps = 2131362572;
        public static int tvNoChats = 2131362573;
        public static int tvNoData = 2131362574;
        public static int tvNoNotifications = 2131362575;
        public static int tvNotificationMessage = 2131362576;
        public static int tvNotificationTimestamp = 2131362577;
        public static int tvNotificationTitle = 2131362578;
        public static int tvNumberOfTesters = 2131362579;
        public static int tvNumberOfTestersOpted = 2131362580;
        public static int tvOnTimeStatus = 2131362581;
        public static int tvOptedTesters = 2131362582;
        public static int tvTestMyAppDeveloperName = 2131362583;
        public static int tvTestMyAppName = 2131362584;
        public static int tvTesters = 2131362585;
        public static int tvUserName = 2131362586;
        public static int txt_home = 2131362589;
        public static int txt_search = 2131362590;
        public static int unlock_premium = 2131362594;
        public static int unlock_premium_page = 2131362595;
        public static int unread_count = 2131362596;
        public static int updateEmail = 2131362598;
        public static int updateEmailButton = 2131362599;
        public static int update_message = 2131362600;
        public static int update_title = 2131362601;
        public static int uploadedDate = 2131362603;
        public static int userRecyclerView = 2131362605;
        public static int verififyed = 2131362606;
        public static int viewPager = 2131362609;
        public static int webView = 2131362618;
        public static int webview = 2131362619;
        public static int withdrawal = 2131362625;
        private id() {}
    }

    public static final class layout {
        public static int activity_admin_dahboard = 2131558428;
        public static int activity_buy_credit = 2131558429;
        public static int activity_chat = 2131558430;
        public static int activity_home = 2131558431;
        public static int activity_image_viewer = 2131558432;
        public static int activity_login = 2131558433;
        public static int activity_my_app_report = 2131558434;
        public static int activity_report_issue = 2131558435;
        public static int activity_testing_dashboard = 2131558436;
        public static int activity_upload_app = 2131558437;
        public static int activity_user_dashboard = 2131558439;
        public static int credit_card_item = 2131558448;
        public static int currency_dialog = 2131558450;
        public static int custom_bottom_nav = 2131558451;
        public static int customloading = 2131558453;
        public static int dialog_bulk_publish = 2131558469;
        public static int dialog_confirm_test = 2131558470;
        public static int dialog_edit_app = 2131558471;
        public static int dialog_force_update = 2131558472;
        public static int dialog_layout = 2131558473;
        public static int dialog_select_user = 2131558474;
        public static int fragment_buy_mea_coffee = 2131558485;
        public static int fragment_chat = 2131558486;
        public static int fragment_home = 2131558488;
        public static int fragment_my_account = 2131558489;
        public static int fragment_my_apps = 2131558490;
        public static int fragment_my_completed_app_test = 2131558491;
        public static int fragment_notification = 2131558492;
        public static int fragment_premium = 2131558493;
        public static int fragment_testing_apps = 2131558494;
        public static int item_all_app = 2131558499;
        public static int item_all_published_app = 2131558500;
        public static int item_anotification = 2131558501;
        public static int item_banner_ad = 2131558502;
        public static int item_date_header = 2131558503;
        public static int item_day = 2131558504;
        public static int item_filter_option = 2131558505;
        public static int item_message = 2131558506;
        public static int item_message_received = 2131558507;
        public static int item_message_sent = 2131558508;
        public static int item_my_apps = 2131558509;
        public static int item_my_testing_apps = 2131558510;
        public static int item_parent = 2131558511;
        public static int item_user_select = 2131558512;
        public static int menu_item_chat_badge = 2131558532;
        public static int menu_item_premium_lottie = 2131558533;
        public static int popup_update_email = 2131558584;
        public static int shared_home_fragment = 2131558591;
        private layout() {}
    }

    public static final class menu {
        public static int topmenu = 2131689473;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;
        private mipmap() {}
    }

    public static final class raw {
        public static int account = 2131886080;
        public static int anouncement = 2131886081;
        public static int app = 2131886082;
        public static int buy_me_coffee_badge = 2131886083;
        public static int celebrations = 2131886084;
        public static int chat = 2131886085;
        public static int chats = 2131886086;
        public static int empty = 2131886087;
        public static int enroll_now = 2131886088;
        public static int gopro = 2131886090;
        public static int home = 2131886091;
        public static int loading = 2131886092;
        public static int no_notification = 2131886093;
        public static int no_notification_v2 = 2131886094;
        public static int notification = 2131886095;
        public static int premium = 2131886097;
        public static int remove = 2131886098;
        public static int sale = 2131886100;
        public static int starttestingnow = 2131886101;
        public static int submit = 2131886102;
        public static int testing = 2131886103;
        public static int thanks = 2131886104;
        public static int unlockallfeatures = 2131886105;
        private raw() {}
    }

    public static final class string {
        public static int acknowledgment = 2131951643;
        public static int admob_app_id = 2131951644;
        public static int app_name = 2131951648;
        public static int app_web_url_hint = 2131951649;
        public static int gcm_defaultSenderId = 2131951752;
        public static int google_api_key = 2131951753;
        public static int google_app_id = 2131951754;
        public static int google_crash_reporting_api_key = 2131951755;
        public static int google_storage_bucket = 2131951756;
        public static int hello_blank_fragment = 2131951757;
        public static int project_id = 2131951885;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_ProTesters = 2132017272;
        public static int Theme_ProTesters = 2132017837;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        private xml() {}
    }
}
