package com.briritra.ctrl.popoff;

public final class R {

    public static final class anim {
        public static final int screen_in=0x7f010000;
        public static final int screen_out=0x7f010001;
        public static final int screen_pop_in=0x7f010002;
        public static final int screen_pop_out=0x7f010003;
    }
    public static final class attr {
        public static final int cbv_animate=0x7f020000;
        public static final int fastScrollEnabled=0x7f020001;
        public static final int fastScrollHorizontalThumbDrawable=0x7f020002;
        public static final int fastScrollHorizontalTrackDrawable=0x7f020003;
        public static final int fastScrollVerticalThumbDrawable=0x7f020004;
        public static final int fastScrollVerticalTrackDrawable=0x7f020005;
        public static final int fontProviderAuthority=0x7f020007;
        public static final int fontProviderCerts=0x7f020008;
        public static final int fontProviderFetchStrategy=0x7f020009;
        public static final int fontProviderFetchTimeout=0x7f02000a;
        public static final int fontProviderPackage=0x7f02000b;
        public static final int fontProviderQuery=0x7f02000c;
        public static final int font=0x7f020006;
        public static final int fontStyle=0x7f02000d;
        public static final int fontWeight=0x7f02000e;
        public static final int layoutManager=0x7f02000f;
        public static final int reverseLayout=0x7f020010;
        public static final int spanCount=0x7f020011;
        public static final int stackFromEnd=0x7f020012;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f030000;
    }
    public static final class color {
        public static final int color_accent=0x7f040000;
        public static final int device_item_border_color=0x7f040001;
        public static final int dialog_ok_button=0x7f040002;
        public static final int difficulty_easy=0x7f040003;
        public static final int difficulty_hard=0x7f040004;
        public static final int difficulty_medium=0x7f040005;
        public static final int identity_input_bg_color=0x7f040006;
        public static final int identity_input_border_color=0x7f040007;
        public static final int identity_input_text_color=0x7f040008;
        public static final int leader_board_border_color=0x7f040009;
        public static final int leader_board_legend_color=0x7f04000a;
        public static final int notification_action_color_filter=0x7f04000b;
        public static final int notification_icon_bg_color=0x7f04000c;
        public static final int pick_difficulty_image_foreground=0x7f04000d;
        public static final int ripple_material_light=0x7f04000e;
        public static final int secondary_text_default_material_light=0x7f04000f;
        public static final int user_status_bar_bg_color=0x7f040010;
        public static final int user_status_bar_score_label_color=0x7f040011;
        public static final int user_status_bar_username_text_color=0x7f040012;
        public static final int user_status_bar_vertical_separator_color=0x7f040013;
        public static final int white=0x7f040014;
        public static final int window_background=0x7f040015;
    }
    public static final class dimen {
        public static final int app_bar_size=0x7f050000;
        public static final int compat_button_inset_horizontal_material=0x7f050001;
        public static final int compat_button_inset_vertical_material=0x7f050002;
        public static final int compat_button_padding_horizontal_material=0x7f050003;
        public static final int compat_button_padding_vertical_material=0x7f050004;
        public static final int compat_control_corner_material=0x7f050005;
        public static final int dialog_button_bg_stroke_width=0x7f050006;
        public static final int dialog_button_radius=0x7f050007;
        public static final int fastscroll_default_thickness=0x7f050008;
        public static final int fastscroll_margin=0x7f050009;
        public static final int fastscroll_minimum_range=0x7f05000a;
        public static final int game_status_bar_height=0x7f05000b;
        public static final int item_touch_helper_max_drag_scroll_per_frame=0x7f05000c;
        public static final int item_touch_helper_swipe_escape_max_velocity=0x7f05000d;
        public static final int item_touch_helper_swipe_escape_velocity=0x7f05000e;
        public static final int leader_board_entry_border_width=0x7f05000f;
        public static final int notification_action_icon_size=0x7f050010;
        public static final int notification_action_text_size=0x7f050011;
        public static final int notification_big_circle_margin=0x7f050012;
        public static final int notification_content_margin_start=0x7f050013;
        public static final int notification_large_icon_height=0x7f050014;
        public static final int notification_large_icon_width=0x7f050015;
        public static final int notification_main_column_padding_top=0x7f050016;
        public static final int notification_media_narrow_margin=0x7f050017;
        public static final int notification_right_icon_size=0x7f050018;
        public static final int notification_right_side_padding_top=0x7f050019;
        public static final int notification_small_icon_background_padding=0x7f05001a;
        public static final int notification_small_icon_size_as_large=0x7f05001b;
        public static final int notification_subtext_size=0x7f05001c;
        public static final int notification_top_pad=0x7f05001d;
        public static final int notification_top_pad_large_text=0x7f05001e;
        public static final int pick_difficulty_spacing=0x7f05001f;
    }
    public static final class drawable {
        public static final int bg_button=0x7f060018;
        public static final int bg_chat_bubble=0x7f060019;
        public static final int bg_device_item_border=0x7f06001a;
        public static final int bg_dialog_button_cancel=0x7f06001b;
        public static final int bg_dialog_button_ok=0x7f06001c;
        public static final int bg_difficulty_button=0x7f06001d;
        public static final int bg_game_over_try_again_easy=0x7f06001e;
        public static final int bg_game_over_try_again_hard=0x7f06001f;
        public static final int bg_game_over_try_again_medium=0x7f060020;
        public static final int bg_hexagon=0x7f060021;
        public static final int bg_identity_input=0x7f060022;
        public static final int bg_leader_board_entry=0x7f060023;
        public static final int bg_leader_board_legend=0x7f060024;
        public static final int bg_square=0x7f060025;
        public static final int bg_start_button=0x7f060026;
        public static final int bg_triangle=0x7f060027;
        public static final int bg_user_status_bar_vertical_separator=0x7f060028;
        public static final int core_easy_small=0x7f060029;
        public static final int core_hard=0x7f06002a;
        public static final int core_hard_small=0x7f06002b;
        public static final int core_medium_small=0x7f06002c;
        public static final int ctrl_blue=0x7f06002d;
        public static final int ctrl_green=0x7f06002e;
        public static final int ctrl_grey=0x7f06002f;
        public static final int ctrl_orange=0x7f060030;
        public static final int ctrl_pink=0x7f060031;
        public static final int ctrl_purple=0x7f060032;
        public static final int ctrl_red=0x7f060033;
        public static final int ic_add_device=0x7f060034;
        public static final int ic_arrow_back_24dp=0x7f060035;
        public static final int ic_arrow_forward_white_24dp=0x7f060036;
        public static final int ic_check_white_24dp=0x7f060037;
        public static final int ic_clear_white_24dp=0x7f060038;
        public static final int ic_confirm_quit=0x7f060039;
        public static final int ic_disconnect_device=0x7f06003a;
        public static final int ic_help_white_24dp=0x7f06003b;
        public static final int ic_leader_board_24dp_white=0x7f06003c;
        public static final int ic_navigate_next_24dp=0x7f06003d;
        public static final int ic_pause=0x7f06003e;
        public static final int ic_pause_white_24dp=0x7f06003f;
        public static final int ic_sad_face=0x7f060040;
        public static final int ic_user_rank=0x7f060041;
        public static final int ic_volume_off_24dp=0x7f060042;
        public static final int ic_volume_up_24dp=0x7f060043;
        public static final int ic_zzz=0x7f060044;
        public static final int notification_action_background=0x7f060045;
        public static final int notification_bg=0x7f060046;
        public static final int notification_bg_low=0x7f060047;
        public static final int notification_bg_low_normal=0x7f060048;
        public static final int notification_bg_low_pressed=0x7f060049;
        public static final int notification_bg_normal=0x7f06004a;
        public static final int notification_bg_normal_pressed=0x7f06004b;
        public static final int notification_icon_background=0x7f06004c;
        public static final int notification_template_icon_bg=0x7f06004d;
        public static final int notification_template_icon_low_bg=0x7f06004e;
        public static final int notification_tile_bg=0x7f06004f;
        public static final int notify_panel_notification_icon_bg=0x7f060050;
        public static final int splash_logo=0x7f060051;
    }
    public static final class id {
        public static final int action_container=0x7f070000;
        public static final int action_divider=0x7f070001;
        public static final int action_image=0x7f070002;
        public static final int action_text=0x7f070003;
        public static final int actions=0x7f070004;
        public static final int adapter_device_item_check=0x7f070005;
        public static final int adapter_device_item_image=0x7f070006;
        public static final int adapter_device_item_name=0x7f070007;
        public static final int adapter_leader_board_current_user=0x7f070008;
        public static final int adapter_leader_board_entry_current=0x7f070009;
        public static final int adapter_leader_board_entry_name=0x7f07000a;
        public static final int adapter_leader_board_entry_rank=0x7f07000b;
        public static final int adapter_leader_board_entry_score=0x7f07000c;
        public static final int app_bar_home=0x7f07000d;
        public static final int app_bar_title=0x7f07000e;
        public static final int async=0x7f07000f;
        public static final int blocking=0x7f070010;
        public static final int chronometer=0x7f070011;
        public static final int container=0x7f070012;
        public static final int core_background_view=0x7f070013;
        public static final int device_button=0x7f070014;
        public static final int dialog_button_cancel=0x7f070015;
        public static final int dialog_button_ok=0x7f070016;
        public static final int forever=0x7f070017;
        public static final int game_container=0x7f070018;
        public static final int game_over_leader_boards=0x7f070019;
        public static final int game_over_round_failed_icon=0x7f07001a;
        public static final int game_over_round_failed_label=0x7f07001b;
        public static final int game_over_score=0x7f07001c;
        public static final int game_over_total_score=0x7f07001d;
        public static final int game_pause=0x7f07001e;
        public static final int game_win_difficulty_bonus=0x7f07001f;
        public static final int game_win_leader_boards=0x7f070020;
        public static final int game_win_new_high_score=0x7f070021;
        public static final int game_win_round_score=0x7f070022;
        public static final int game_win_score=0x7f070023;
        public static final int game_win_time_bonus=0x7f070024;
        public static final int game_win_total=0x7f070025;
        public static final int icon=0x7f070026;
        public static final int icon_group=0x7f070027;
        public static final int identity_input=0x7f070028;
        public static final int identity_input_submit=0x7f070029;
        public static final int info=0x7f07002a;
        public static final int italic=0x7f07002b;
        public static final int item_touch_helper_previous_elevation=0x7f07002c;
        public static final int line1=0x7f07002d;
        public static final int line3=0x7f07002e;
        public static final int normal=0x7f07002f;
        public static final int notification_background=0x7f070030;
        public static final int notification_main_column=0x7f070031;
        public static final int notification_main_column_container=0x7f070032;
        public static final int pick_difficulty_easy=0x7f070033;
        public static final int pick_difficulty_hard=0x7f070034;
        public static final int pick_difficulty_medium=0x7f070035;
        public static final int recycler_view=0x7f070036;
        public static final int right_icon=0x7f070037;
        public static final int right_side=0x7f070038;
        public static final int start_container=0x7f070039;
        public static final int start_tooltip=0x7f07003a;
        public static final int text=0x7f07003b;
        public static final int text2=0x7f07003c;
        public static final int time=0x7f07003d;
        public static final int title=0x7f07003e;
        public static final int user_status_bar=0x7f07003f;
        public static final int view_difficulty_label=0x7f070040;
        public static final int view_start_device=0x7f070041;
        public static final int view_start_leader_boards=0x7f070042;
        public static final int view_start_start_button=0x7f070043;
        public static final int view_user_status_bar_user_rank=0x7f070044;
        public static final int view_user_status_bar_user_score=0x7f070045;
        public static final int view_user_status_bar_username=0x7f070046;
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum=0x7f080000;
    }
    public static final class layout {
        public static final int adapter_device_item=0x7f090000;
        public static final int adapter_device_wake_item=0x7f090001;
        public static final int adapter_leader_board_entry=0x7f090002;
        public static final int fragment_confirm_disconnect=0x7f090003;
        public static final int fragment_confirm_quit=0x7f090004;
        public static final int fragment_device=0x7f090005;
        public static final int fragment_game=0x7f090006;
        public static final int fragment_game_over=0x7f090007;
        public static final int fragment_game_win=0x7f090008;
        public static final int fragment_leaderboard=0x7f090009;
        public static final int fragment_pause=0x7f09000a;
        public static final int fragment_pick_difficulty=0x7f09000b;
        public static final int fragment_splash=0x7f09000c;
        public static final int fragment_start=0x7f09000d;
        public static final int notification_action=0x7f09000e;
        public static final int notification_action_tombstone=0x7f09000f;
        public static final int notification_template_custom_big=0x7f090010;
        public static final int notification_template_icon_group=0x7f090011;
        public static final int notification_template_part_chronometer=0x7f090012;
        public static final int notification_template_part_time=0x7f090013;
        public static final int view_difficulty_label=0x7f090014;
        public static final int view_identity_input=0x7f090015;
        public static final int view_start=0x7f090016;
        public static final int view_user_status_bar=0x7f090017;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f0a0000;
    }
    public static final class raw {
        public static final int bass=0x7f0b0000;
        public static final int button_hi=0x7f0b0001;
        public static final int button_low=0x7f0b0002;
        public static final int chord_pluck=0x7f0b0003;
        public static final int feedback1=0x7f0b0004;
        public static final int hat=0x7f0b0005;
        public static final int kick=0x7f0b0006;
        public static final int kick_slow=0x7f0b0007;
        public static final int pad=0x7f0b0008;
        public static final int piano=0x7f0b0009;
        public static final int pop1=0x7f0b000a;
        public static final int pop2=0x7f0b000b;
        public static final int pop3=0x7f0b000c;
        public static final int pop4=0x7f0b000d;
        public static final int pop5=0x7f0b000e;
        public static final int snare=0x7f0b000f;
        public static final int snare_slow=0x7f0b0010;
    }
    public static final class string {
        public static final int app_name=0x7f0c0000;
        public static final int confirm_quit=0x7f0c0001;
        public static final int confirm_quit_no=0x7f0c0002;
        public static final int confirm_quit_yes=0x7f0c0003;
        public static final int ctrl_requirement_cancel=0x7f0c0004;
        public static final int ctrl_requirements_location_permission_rationale_message=0x7f0c0005;
        public static final int ctrl_requirements_location_permission_rationale_title=0x7f0c0006;
        public static final int ctrl_requirements_location_permission_resolution_message=0x7f0c0007;
        public static final int ctrl_requirements_location_permission_resolution_title=0x7f0c0008;
        public static final int ctrl_requirements_location_services_resolution_message=0x7f0c0009;
        public static final int ctrl_requirements_location_services_resolution_title=0x7f0c000a;
        public static final int ctrl_requirements_network_connection_resolution_message=0x7f0c000b;
        public static final int ctrl_requirements_network_connection_resolution_title=0x7f0c000c;
        public static final int ctrl_requirements_ok=0x7f0c000d;
        public static final int device_connect=0x7f0c000e;
        public static final int device_do_not_have_ctrl=0x7f0c000f;
        public static final int device_select_title=0x7f0c0010;
        public static final int device_title=0x7f0c0011;
        public static final int device_wake_legend=0x7f0c0012;
        public static final int difficulty=0x7f0c0013;
        public static final int difficulty_easy=0x7f0c0014;
        public static final int difficulty_hard=0x7f0c0015;
        public static final int difficulty_medium=0x7f0c0016;
        public static final int briritra_api_key=0x7f0c0017;
        public static final int game_over_button_quit=0x7f0c0018;
        public static final int game_over_button_try_again=0x7f0c0019;
        public static final int game_over_overall_score=0x7f0c001a;
        public static final int game_over_round_failed=0x7f0c001b;
        public static final int game_pause=0x7f0c001c;
        public static final int game_pause_quit=0x7f0c001d;
        public static final int game_pause_resume=0x7f0c001e;
        public static final int game_win_difficulty_bonus=0x7f0c001f;
        public static final int game_win_new_high_score=0x7f0c0020;
        public static final int game_win_quit=0x7f0c0021;
        public static final int game_win_round_score=0x7f0c0022;
        public static final int game_win_time_bonus=0x7f0c0023;
        public static final int game_win_total=0x7f0c0024;
        public static final int identity_anonymous=0x7f0c0025;
        public static final int identity_screen_empty_username=0x7f0c0026;
        public static final int identity_screen_hint=0x7f0c0027;
        public static final int identity_screen_name_length=0x7f0c0028;
        public static final int identity_screen_title=0x7f0c0029;
        public static final int leader_board_legend_name=0x7f0c002a;
        public static final int leader_board_legend_score=0x7f0c002b;
        public static final int leader_board_title=0x7f0c002c;
        public static final int main_start_label=0x7f0c002d;
        public static final int pick_difficulty_title=0x7f0c002e;
        public static final int sensitivity_label=0x7f0c002f;
        public static final int sensitivity_unknown=0x7f0c0030;
        public static final int start=0x7f0c0031;
        public static final int start_connect_your_device=0x7f0c0032;
        public static final int status_bar_notification_info_overflow=0x7f0c0033;
        public static final int user_status_bar_score_label=0x7f0c0034;
    }
    public static final class style {
        public static final int DialogButtonCancel=0x7f0d0000;
        public static final int DialogButtonOk=0x7f0d0001;
        public static final int GdxTheme=0x7f0d0002;
        public static final int PickDifficultyButton=0x7f0d0003;
        public static final int PickDifficultyButtonImage=0x7f0d0004;
        public static final int PickDifficultyButtonText=0x7f0d0005;
        public static final int SquareButton=0x7f0d0006;
        public static final int TextAppearance_Compat_Notification=0x7f0d0007;
        public static final int TextAppearance_Compat_Notification_Info=0x7f0d0008;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f0d0009;
        public static final int TextAppearance_Compat_Notification_Time=0x7f0d000a;
        public static final int TextAppearance_Compat_Notification_Title=0x7f0d000b;
        public static final int UserStatusBar=0x7f0d000c;
        public static final int Widget_Compat_NotificationActionContainer=0x7f0d000d;
        public static final int Widget_Compat_NotificationActionText=0x7f0d000e;
    }
    public static final class styleable {
        public static final int[] CoreBackgroundView = {
            0x7f020000
        };
        public static final int CoreBackgroundView_cbv_animate = 0;
        public static final int[] FontFamilyFont = {
            0x7f020006, 0x7f02000d, 0x7f02000e
        };
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamily = {
            0x7f020007, 0x7f020008, 0x7f020009, 0x7f02000a,
            0x7f02000b, 0x7f02000c
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] RecyclerView = {
            0x010100c4, 0x010100f1, 0x7f020001, 0x7f020002,
            0x7f020003, 0x7f020004, 0x7f020005, 0x7f02000f,
            0x7f020010, 0x7f020011, 0x7f020012
        };
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }
}
