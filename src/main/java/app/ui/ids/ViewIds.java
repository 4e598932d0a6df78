/*
 * Maps names to distinct integer ids through public static final int fields of a final class that
 * has no methods. Most fields are compile-time constants, so javac copies their values into each
 * class that reads them, and a change here reaches those classes only after they are recompiled.
 * The blank-final fields get their values from the static block at the end, so readers fetch them
 * at run time instead. Declarations run in character-code order of the names, and each value is
 * one above the value of the name before it, from 2131230720 for ALT to 2131231033 for
 * wrap_content.
 */
package app.ui.ids;

/**
 * The class has only static fields and declares no constructor, so the compiler supplies a public
 * no-argument one; an instance would carry no state, and every id is read through the class name.
 */
public final class ViewIds {
    /**
     * The all-uppercase names sort ahead of the lowercase ones because uppercase letters have
     * lower character codes, so ALT takes the first value, 2131230720, and SYM the sixth,
     * 2131230725.
     */
    public static final int ALT = 2131230720;
    public static final int CTRL = 2131230721;
    public static final int FUNCTION = 2131230722;
    public static final int META = 2131230723;
    public static final int SHIFT = 2131230724;
    public static final int SYM = 2131230725;
    /**
     * accessibility_action_clickable_span sorts ahead of the accessibility_custom_action names
     * because 'a' precedes 'c', so it takes 2131230726, directly before
     * accessibility_custom_action_0.
     */
    public static final int accessibility_action_clickable_span = 2131230726;
    /**
     * The numbered names sort as text, not as numbers: _0 is 2131230727, _1 is 2131230728 and _10
     * is 2131230729, while _2 is 2131230739. An id for action n therefore cannot be computed as
     * the _0 value plus n; read the named field instead.
     */
    public static final int accessibility_custom_action_0 = 2131230727;
    public static final int accessibility_custom_action_1 = 2131230728;
    public static final int accessibility_custom_action_10 = 2131230729;
    public static final int accessibility_custom_action_11 = 2131230730;
    public static final int accessibility_custom_action_12 = 2131230731;
    public static final int accessibility_custom_action_13 = 2131230732;
    public static final int accessibility_custom_action_14 = 2131230733;
    public static final int accessibility_custom_action_15 = 2131230734;
    public static final int accessibility_custom_action_16 = 2131230735;
    public static final int accessibility_custom_action_17 = 2131230736;
    public static final int accessibility_custom_action_18 = 2131230737;
    public static final int accessibility_custom_action_19 = 2131230738;
    public static final int accessibility_custom_action_2 = 2131230739;
    public static final int accessibility_custom_action_20 = 2131230740;
    public static final int accessibility_custom_action_21 = 2131230741;
    public static final int accessibility_custom_action_22 = 2131230742;
    public static final int accessibility_custom_action_23 = 2131230743;
    public static final int accessibility_custom_action_24 = 2131230744;
    public static final int accessibility_custom_action_25 = 2131230745;
    public static final int accessibility_custom_action_26 = 2131230746;
    public static final int accessibility_custom_action_27 = 2131230747;
    public static final int accessibility_custom_action_28 = 2131230748;
    public static final int accessibility_custom_action_29 = 2131230749;
    public static final int accessibility_custom_action_3 = 2131230750;
    public static final int accessibility_custom_action_30 = 2131230751;
    public static final int accessibility_custom_action_31 = 2131230752;
    public static final int accessibility_custom_action_4 = 2131230753;
    public static final int accessibility_custom_action_5 = 2131230754;
    public static final int accessibility_custom_action_6 = 2131230755;
    public static final int accessibility_custom_action_7 = 2131230756;
    public static final int accessibility_custom_action_8 = 2131230757;
    public static final int accessibility_custom_action_9 = 2131230758;
    /**
     * action0 comes before action_bar because the digit 0 has a lower character code than the
     * underscore, which gives it 2131230759, one below action_bar at 2131230760.
     */
    public static final int action0 = 2131230759;
    public static final int action_bar = 2131230760;
    public static final int action_bar_activity_content = 2131230761;
    public static final int action_bar_container = 2131230762;
    public static final int action_bar_root = 2131230763;
    public static final int action_bar_spinner = 2131230764;
    public static final int action_bar_subtitle = 2131230765;
    public static final int action_bar_title = 2131230766;
    public static final int action_container = 2131230767;
    public static final int action_context_bar = 2131230768;
    public static final int action_divider = 2131230769;
    public static final int action_image = 2131230770;
    public static final int action_menu_divider = 2131230771;
    public static final int action_menu_presenter = 2131230772;
    public static final int action_mode_bar = 2131230773;
    public static final int action_mode_bar_stub = 2131230774;
    public static final int action_mode_close_button = 2131230775;
    public static final int action_text = 2131230776;
    public static final int actions = 2131230777;
    public static final int activity_chooser_view_content = 2131230778;
    public static final int add = 2131230779;
    public static final int adjust_height = 2131230780;
    public static final int adjust_width = 2131230781;
    /**
     * Declared without an initializer, this blank final gets 2131230782 in the static block, which
     * keeps it in sequence between adjust_width (2131230781) and alertTitle (2131230784). Because
     * its value is not a constant expression, it cannot appear as a case label in a switch
     * statement, so code that branches on it has to compare with if.
     */
    public static final int agreement_dialog_body;
    public static final int agreement_dialog_btn_close;
    public static final int alertTitle = 2131230784;
    public static final int all = 2131230785;
    public static final int always = 2131230786;
    public static final int async = 2131230787;
    public static final int auto = 2131230788;
    public static final int banner_body = 2131230789;
    public static final int banner_content_root = 2131230790;
    public static final int banner_image = 2131230791;
    public static final int banner_root = 2131230792;
    public static final int banner_title = 2131230793;
    public static final int barrier = 2131230794;
    public static final int beginning = 2131230795;
    public static final int blocking = 2131230796;
    public static final int body_scroll = 2131230797;
    public static final int bottom = 2131230798;
    public static final int bottomLeft = 2131230799;
    public static final int bottomRight = 2131230800;
    public static final int browser_actions_header_text = 2131230801;
    public static final int browser_actions_menu_item_icon = 2131230802;
    public static final int browser_actions_menu_item_text = 2131230803;
    public static final int browser_actions_menu_items = 2131230804;
    public static final int browser_actions_menu_view = 2131230805;
    /**
     * btn_agreement, btn_cache_clear and btn_start_envselector take 2131230806 through 2131230808
     * from the static block, filling the gap between browser_actions_menu_view (2131230805) and
     * button (2131230809).
     */
    public static final int btn_agreement;
    public static final int btn_cache_clear;
    public static final int btn_start_envselector;
    public static final int button = 2131230809;
    public static final int buttonPanel = 2131230810;
    /**
     * Reading this field from another class is an active use of a non-constant static field, so it
     * runs the ViewIds static initializer first if that has not run yet. Reading a constant such
     * as button does not, because its value is already copied into the reader.
     */
    public static final int cache_clear_btn;
    public static final int cache_clear_btn_close;
    public static final int cancel_action = 2131230813;
    public static final int card_content_root = 2131230814;
    public static final int card_root = 2131230815;
    public static final int center = 2131230816;
    public static final int centerBottom = 2131230817;
    public static final int centerLeft = 2131230818;
    public static final int centerRight = 2131230819;
    public static final int centerTop = 2131230820;
    public static final int center_horizontal = 2131230821;
    public static final int center_vertical = 2131230822;
    public static final int chains = 2131230823;
    public static final int checkbox = 2131230824;
    public static final int checked = 2131230825;
    public static final int chronometer = 2131230826;
    public static final int clip_horizontal = 2131230827;
    public static final int clip_vertical = 2131230828;
    public static final int collapseActionView = 2131230829;
    public static final int collapse_button = 2131230830;
    /**
     * The five common_dialog ids take 2131230831 to 2131230835 from the static block, and the next
     * constant, contact, continues at 2131230836.
     */
    public static final int common_dialog_body;
    public static final int common_dialog_negative_btn;
    public static final int common_dialog_positive_btn;
    public static final int common_dialog_subtitle;
    public static final int common_dialog_title;
    public static final int contact = 2131230836;
    public static final int content = 2131230837;
    public static final int contentPanel = 2131230838;
    public static final int custom = 2131230839;
    public static final int customPanel = 2131230840;
    public static final int dark = 2131230841;
    public static final int date = 2131230842;
    public static final int decor_content_parent = 2131230843;
    public static final int default_activity_button = 2131230844;
    public static final int demote_common_words = 2131230845;
    public static final int demote_rfc822_hostnames = 2131230846;
    /**
     * denco_run takes 2131230847 from the static block, between demote_rfc822_hostnames
     * (2131230846) and dialog_button (2131230848).
     */
    public static final int denco_run;
    public static final int dialog_button = 2131230848;
    public static final int dialog_permission = 2131230849;
    public static final int dimensions = 2131230850;
    public static final int direct = 2131230851;
    public static final int disableHome = 2131230852;
    public static final int edit_query = 2131230853;
    public static final int email = 2131230854;
    public static final int end = 2131230855;
    public static final int end_padder = 2131230856;
    public static final int expand_activities_button = 2131230857;
    public static final int expanded_menu = 2131230858;
    public static final int fill = 2131230859;
    public static final int fill_horizontal = 2131230860;
    public static final int fill_vertical = 2131230861;
    public static final int forever = 2131230862;
    public static final int fragment_container_view_tag = 2131230863;
    public static final int gone = 2131230864;
    public static final int group_divider = 2131230865;
    public static final int groups = 2131230866;
    public static final int home = 2131230867;
    public static final int homeAsUp = 2131230868;
    public static final int html = 2131230869;
    public static final int hybrid = 2131230870;
    public static final int icon = 2131230871;
    public static final int icon_group = 2131230872;
    public static final int icon_only = 2131230873;
    public static final int icon_uri = 2131230874;
    public static final int ifRoom = 2131230875;
    public static final int image = 2131230876;
    public static final int image_content_root = 2131230877;
    public static final int image_root = 2131230878;
    public static final int image_view = 2131230879;
    public static final int index_entity_types = 2131230880;
    public static final int info = 2131230881;
    public static final int instant_message = 2131230882;
    public static final int intent_action = 2131230883;
    public static final int intent_activity = 2131230884;
    public static final int intent_data = 2131230885;
    public static final int intent_data_id = 2131230886;
    public static final int intent_extra_data = 2131230887;
    public static final int invisible = 2131230888;
    public static final int italic = 2131230889;
    public static final int item_touch_helper_previous_elevation = 2131230890;
    public static final int large_icon_uri = 2131230891;
    public static final int left = 2131230892;
    public static final int light = 2131230893;
    public static final int line1 = 2131230894;
    public static final int line3 = 2131230895;
    public static final int linearLayout = 2131230896;
    public static final int listMode = 2131230897;
    public static final int list_item = 2131230898;
    public static final int loading_fragment = 2131230899;
    public static final int map = 2131230900;
    /**
     * map_close, map_subtitle and map_title are blank finals (2131230901 to 2131230903) between
     * two constants, map at 2131230900 and map_type_icon at 2131230904, so a shared prefix does
     * not tell which kind a field is.
     */
    public static final int map_close;
    public static final int map_subtitle;
    public static final int map_title;
    public static final int map_type_icon = 2131230904;
    public static final int match_global_nicknames = 2131230905;
    public static final int media_actions = 2131230906;
    public static final int message = 2131230907;
    public static final int message_body = 2131230908;
    public static final int message_title = 2131230909;
    public static final int middle = 2131230910;
    public static final int modal_content_root = 2131230911;
    public static final int modal_root = 2131230912;
    public static final int multiply = 2131230913;
    public static final int never = 2131230914;
    /**
     * Gets 2131230915 in the static block. Like the other blank finals, it also cannot be an
     * annotation element value, because those need constant expressions.
     */
    public static final int new_game_view_tap;
    public static final int none = 2131230916;
    public static final int normal = 2131230917;
    public static final int notification_background = 2131230918;
    public static final int notification_main_column = 2131230919;
    public static final int notification_main_column_container = 2131230920;
    public static final int off = 2131230921;
    public static final int omnibox_title_section = 2131230922;
    public static final int omnibox_url_section = 2131230923;
    public static final int on = 2131230924;
    public static final int packed = 2131230925;
    public static final int parent = 2131230926;
    public static final int parentPanel = 2131230927;
    public static final int percent = 2131230928;
    public static final int permission_dialog_btn_ok = 2131230929;
    public static final int plain = 2131230930;
    public static final int primary_button = 2131230931;
    public static final int progress_circular = 2131230932;
    public static final int progress_horizontal = 2131230933;
    public static final int radio = 2131230934;
    /**
     * restart_dialog_positive_btn takes 2131230935 from the static block, between radio and
     * rfc822.
     */
    public static final int restart_dialog_positive_btn;
    public static final int rfc822 = 2131230936;
    public static final int right = 2131230937;
    public static final int right_icon = 2131230938;
    public static final int right_side = 2131230939;
    public static final int satellite = 2131230940;
    public static final int screen = 2131230941;
    public static final int scrollIndicatorDown = 2131230942;
    public static final int scrollIndicatorUp = 2131230943;
    public static final int scrollView = 2131230944;
    public static final int search_badge = 2131230945;
    public static final int search_bar = 2131230946;
    public static final int search_button = 2131230947;
    public static final int search_close_btn = 2131230948;
    public static final int search_edit_frame = 2131230949;
    public static final int search_go_btn = 2131230950;
    public static final int search_mag_icon = 2131230951;
    public static final int search_plate = 2131230952;
    public static final int search_src_text = 2131230953;
    public static final int search_voice_btn = 2131230954;
    public static final int secondary_button = 2131230955;
    public static final int select_dialog_listview = 2131230956;
    public static final int shortcut = 2131230957;
    public static final int showCustom = 2131230958;
    public static final int showHome = 2131230959;
    public static final int showTitle = 2131230960;
    /**
     * The four sns_connection ids and the five sound_config ids are blank finals that fill
     * 2131230961 through 2131230969 in one unbroken run, and spacer resumes the constants at
     * 2131230970.
     */
    public static final int sns_connection_btn_close;
    public static final int sns_connection_caution_meron;
    public static final int sns_connection_dialog_btn_connection;
    public static final int sns_connection_information;
    public static final int sound_config_bgm_volume;
    public static final int sound_config_btn_close;
    public static final int sound_config_se_volume;
    public static final int sound_config_sound_available;
    public static final int sound_config_voice_volume;
    public static final int spacer = 2131230970;
    public static final int splash_background = 2131230971;
    public static final int splash_image = 2131230972;
    public static final int split_action_bar = 2131230973;
    public static final int spread = 2131230974;
    public static final int spread_inside = 2131230975;
    public static final int src_atop = 2131230976;
    public static final int src_in = 2131230977;
    public static final int src_over = 2131230978;
    public static final int standard = 2131230979;
    public static final int start = 2131230980;
    /**
     * start_fragment_background, start_fragment_layout and start_fragment_tap_to_start get
     * 2131230981 to 2131230983 from the static block.
     */
    public static final int start_fragment_background;
    public static final int start_fragment_layout;
    public static final int start_fragment_tap_to_start;
    /**
     * This field is a constant even though the fields just above share its prefix: its 2131230984
     * is inlined into any class that reads it, while their values are read from ViewIds at run
     * time.
     */
    public static final int start_fragment_tap_to_start_bg = 2131230984;
    /**
     * The start_new_game_dialog ids alternate between kinds. The three button ids are blank finals
     * (2131230985, 2131230987, 2131230989), while the header and text footer are constants
     * (2131230986, 2131230988).
     */
    public static final int start_new_game_dialog_agreement_btn;
    public static final int start_new_game_dialog_header = 2131230986;
    public static final int start_new_game_dialog_normal_start_btn;
    public static final int start_new_game_dialog_text_footer = 2131230988;
    public static final int start_new_game_dialog_transfer_start_btn;
    public static final int status_bar_latest_event_content = 2131230990;
    public static final int submenuarrow = 2131230991;
    public static final int submit_area = 2131230992;
    public static final int tabMode = 2131230993;
    public static final int tag_accessibility_actions = 2131230994;
    public static final int tag_accessibility_clickable_spans = 2131230995;
    public static final int tag_accessibility_heading = 2131230996;
    public static final int tag_accessibility_pane_title = 2131230997;
    public static final int tag_screen_reader_focusable = 2131230998;
    public static final int tag_transition_group = 2131230999;
    public static final int tag_unhandled_key_event_manager = 2131231000;
    public static final int tag_unhandled_key_listeners = 2131231001;
    public static final int terrain = 2131231002;
    public static final int text = 2131231003;
    public static final int text1 = 2131231004;
    public static final int text2 = 2131231005;
    public static final int textSpacerNoButtons = 2131231006;
    public static final int textSpacerNoTitle = 2131231007;
    public static final int thing_proto = 2131231008;
    public static final int time = 2131231009;
    public static final int title = 2131231010;
    public static final int titleDividerNoCustom = 2131231011;
    public static final int title_template = 2131231012;
    public static final int top = 2131231013;
    public static final int topLeft = 2131231014;
    public static final int topPanel = 2131231015;
    public static final int topRight = 2131231016;
    public static final int top_content = 2131231017;
    public static final int top_environment = 2131231018;
    /**
     * top_version gets 2131231019 from the static block, between top_environment (2131231018) and
     * unchecked (2131231020).
     */
    public static final int top_version;
    public static final int unchecked = 2131231020;
    public static final int uniform = 2131231021;
    public static final int up = 2131231022;
    public static final int url = 2131231023;
    public static final int useLogo = 2131231024;
    public static final int view_splash = 2131231025;
    public static final int view_top = 2131231026;
    public static final int visible_removing_fragment_view_tag = 2131231027;
    public static final int webview = 2131231028;
    /**
     * webview_chrome, the last blank final, gets 2131231029, between webview and wide.
     */
    public static final int webview_chrome;
    public static final int wide = 2131231030;
    public static final int withText = 2131231031;
    public static final int wrap = 2131231032;
    /**
     * wrap_content closes the sequence at 2131231033. The 314 fields span 2131230720 to 2131231033
     * with exactly one value each, so no two names share an id.
     */
    public static final int wrap_content = 2131231033;

    // Assigned here rather than inline, so these ids are not compile-time constants.
    static {
        // Each blank final must be definitely assigned exactly once by the end of the static
        // initializers, so dropping or repeating an assignment here fails compilation. Every
        // statement stores a literal, so their order changes no value; they follow the declaration
        // order above.
        agreement_dialog_body = 2131230782;
        agreement_dialog_btn_close = 2131230783;
        btn_agreement = 2131230806;
        btn_cache_clear = 2131230807;
        btn_start_envselector = 2131230808;
        cache_clear_btn = 2131230811;
        cache_clear_btn_close = 2131230812;
        common_dialog_body = 2131230831;
        common_dialog_negative_btn = 2131230832;
        common_dialog_positive_btn = 2131230833;
        common_dialog_subtitle = 2131230834;
        common_dialog_title = 2131230835;
        denco_run = 2131230847;
        map_close = 2131230901;
        map_subtitle = 2131230902;
        map_title = 2131230903;
        new_game_view_tap = 2131230915;
        restart_dialog_positive_btn = 2131230935;
        sns_connection_btn_close = 2131230961;
        sns_connection_caution_meron = 2131230962;
        sns_connection_dialog_btn_connection = 2131230963;
        sns_connection_information = 2131230964;
        sound_config_bgm_volume = 2131230965;
        sound_config_btn_close = 2131230966;
        sound_config_se_volume = 2131230967;
        sound_config_sound_available = 2131230968;
        sound_config_voice_volume = 2131230969;
        start_fragment_background = 2131230981;
        start_fragment_layout = 2131230982;
        start_fragment_tap_to_start = 2131230983;
        start_new_game_dialog_agreement_btn = 2131230985;
        start_new_game_dialog_normal_start_btn = 2131230987;
        start_new_game_dialog_transfer_start_btn = 2131230989;
        top_version = 2131231019;
        webview_chrome = 2131231029;
    }
}
