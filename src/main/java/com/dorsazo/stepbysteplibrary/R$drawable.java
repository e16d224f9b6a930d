/*
 * Holds a fixed table of named int constants, one per drawable entry, which other code reads by
 * name instead of writing the numbers itself. The class keeps no state and runs no logic. Each
 * field is a compile-time constant, the values rise strictly with the alphabetical order of the
 * names, and no two fields share a value. Because the fields are final and set from literals, Java
 * copies their values into any class that references them when that class is compiled. A changed
 * value here therefore takes effect elsewhere only after the referring classes are recompiled too.
 */
package com.dorsazo.stepbysteplibrary;

/**
 * Being final with only a private constructor, the class can be neither subclassed nor
 * instantiated from outside, so its fields are reached only statically, as R$drawable.name.
 */
public final class R$drawable {
  /**
   * Starts the first unbroken run: from 2131230720 each following field adds exactly one, through
   * abc_vector_test at 2131230798, giving 79 consecutive values across the abc_ entries.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230720;
  
  public static final int abc_action_bar_item_background_material = 2131230721;
  
  public static final int abc_btn_borderless_material = 2131230722;
  
  public static final int abc_btn_check_material = 2131230723;
  
  public static final int abc_btn_check_material_anim = 2131230724;
  
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230725;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 2131230726;
  
  public static final int abc_btn_colored_material = 2131230727;
  
  public static final int abc_btn_default_mtrl_shape = 2131230728;
  
  public static final int abc_btn_radio_material = 2131230729;
  
  public static final int abc_btn_radio_material_anim = 2131230730;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230731;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230732;
  
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230733;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230734;
  
  public static final int abc_cab_background_internal_bg = 2131230735;
  
  public static final int abc_cab_background_top_material = 2131230736;
  
  public static final int abc_cab_background_top_mtrl_alpha = 2131230737;
  
  public static final int abc_control_background_material = 2131230738;
  
  public static final int abc_dialog_material_background = 2131230739;
  
  public static final int abc_edit_text_material = 2131230740;
  
  public static final int abc_ic_ab_back_material = 2131230741;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230742;
  
  public static final int abc_ic_clear_material = 2131230743;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230744;
  
  public static final int abc_ic_go_search_api_material = 2131230745;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230746;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230747;
  
  public static final int abc_ic_menu_overflow_material = 2131230748;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230749;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230750;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 2131230751;
  
  public static final int abc_ic_search_api_material = 2131230752;
  
  public static final int abc_ic_voice_search_api_material = 2131230753;
  
  public static final int abc_item_background_holo_dark = 2131230754;
  
  public static final int abc_item_background_holo_light = 2131230755;
  
  public static final int abc_list_divider_material = 2131230756;
  
  public static final int abc_list_divider_mtrl_alpha = 2131230757;
  
  public static final int abc_list_focused_holo = 2131230758;
  
  public static final int abc_list_longpressed_holo = 2131230759;
  
  public static final int abc_list_pressed_holo_dark = 2131230760;
  
  public static final int abc_list_pressed_holo_light = 2131230761;
  
  public static final int abc_list_selector_background_transition_holo_dark = 2131230762;
  
  public static final int abc_list_selector_background_transition_holo_light = 2131230763;
  
  public static final int abc_list_selector_disabled_holo_dark = 2131230764;
  
  public static final int abc_list_selector_disabled_holo_light = 2131230765;
  
  public static final int abc_list_selector_holo_dark = 2131230766;
  
  public static final int abc_list_selector_holo_light = 2131230767;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230768;
  
  public static final int abc_popup_background_mtrl_mult = 2131230769;
  
  public static final int abc_ratingbar_indicator_material = 2131230770;
  
  public static final int abc_ratingbar_material = 2131230771;
  
  public static final int abc_ratingbar_small_material = 2131230772;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230773;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230774;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230775;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 2131230776;
  
  public static final int abc_scrubber_track_mtrl_alpha = 2131230777;
  
  public static final int abc_seekbar_thumb_material = 2131230778;
  
  public static final int abc_seekbar_tick_mark_material = 2131230779;
  
  public static final int abc_seekbar_track_material = 2131230780;
  
  public static final int abc_spinner_mtrl_am_alpha = 2131230781;
  
  public static final int abc_spinner_textfield_background_material = 2131230782;
  
  public static final int abc_star_black_48dp = 2131230783;
  
  public static final int abc_star_half_black_48dp = 2131230784;
  
  public static final int abc_switch_thumb_material = 2131230785;
  
  public static final int abc_switch_track_mtrl_alpha = 2131230786;
  
  public static final int abc_tab_indicator_material = 2131230787;
  
  public static final int abc_tab_indicator_mtrl_alpha = 2131230788;
  
  public static final int abc_text_cursor_material = 2131230789;
  
  public static final int abc_text_select_handle_left_mtrl = 2131230790;
  
  public static final int abc_text_select_handle_middle_mtrl = 2131230791;
  
  public static final int abc_text_select_handle_right_mtrl = 2131230792;
  
  public static final int abc_textfield_activated_mtrl_alpha = 2131230793;
  
  public static final int abc_textfield_default_mtrl_alpha = 2131230794;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230795;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 2131230796;
  
  public static final int abc_textfield_search_material = 2131230797;
  
  /**
   * Closes the abc_ run at 2131230798. back_image right below continues with 2131230799, so the
   * change of prefix is not a break in numbering.
   */
  public static final int abc_vector_test = 2131230798;
  
  public static final int back_image = 2131230799;
  
  public static final int back_img = 2131230800;
  
  public static final int back_updata = 2131230801;
  
  public static final int back_updata2 = 2131230802;
  
  public static final int bar_left_bg = 2131230803;
  
  /**
   * The two looks icons sit side by side at 2131230804 and 2131230805, but only their names say
   * one and two, so any mapping from a number to one of them has to go through the names.
   */
  public static final int baseline_looks_one_24 = 2131230804;
  
  public static final int baseline_looks_two_24 = 2131230805;
  
  public static final int bg = 2131230806;
  
  /**
   * bg at 2131230806 is followed by 2131230808, not 2131230807, the first place the sequence skips
   * a value. One constant cannot be derived from another by adding an offset, since a step that
   * holds in one stretch fails across a gap like this.
   */
  public static final int bg_network_wifi_config = 2131230808;
  
  public static final int bg_qr_area = 2131230809;
  
  public static final int bg_rounded_transparent = 2131230810;
  
  public static final int bg_tip = 2131230811;
  
  public static final int bg_wifi = 2131230812;
  
  /**
   * Checkbox states alternate with their animation entries in name order, 2131230813 to
   * 2131230816, so the plain checked and unchecked entries are two apart, not neighbours.
   */
  public static final int btn_checkbox_checked_mtrl = 2131230813;
  
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230814;
  
  public static final int btn_checkbox_unchecked_mtrl = 2131230815;
  
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230816;
  
  public static final int btn_orange_selector = 2131230817;
  
  public static final int btn_radio_off_mtrl = 2131230818;
  
  public static final int btn_radio_off_to_on_mtrl_animation = 2131230819;
  
  public static final int btn_radio_on_mtrl = 2131230820;
  
  public static final int btn_radio_on_to_off_mtrl_animation = 2131230821;
  
  public static final int button_border_normal_new = 2131230822;
  
  public static final int button_border_pressed_new = 2131230823;
  
  public static final int button_border_selected_new = 2131230824;
  
  public static final int button_border_selector_new = 2131230825;
  
  public static final int button_focus_scale = 2131230826;
  
  public static final int buttonselector = 2131230827;
  
  public static final int color = 2131230828;
  
  public static final int connectwifi = 2131230829;
  
  public static final int custom_edittext_background = 2131230830;
  
  public static final int diqiu = 2131230831;
  
  public static final int down = 2131230832;
  
  public static final int force_inner_update = 2131230833;
  
  public static final int force_out_update = 2131230834;
  
  public static final int gate = 2131230835;
  
  public static final int guide_black = 2131230836;
  
  public static final int guide_white = 2131230837;
  
  public static final int hengban = 2131230838;
  
  public static final int horizontal = 2131230839;
  
  public static final int ic_ethernet = 2131230840;
  
  public static final int ic_ethernet1 = 2131230841;
  
  /**
   * ic_launcher jumps from ic_ethernet1 at 2131230841 to 2131230848, skipping six values, and
   * ic_no_net to ic_settings_selector skips one more, 2131230849 to 2131230851. Gaps of different
   * sizes mean the values carry no meaning beyond identity.
   */
  public static final int ic_launcher = 2131230848;
  
  public static final int ic_no_net = 2131230849;
  
  public static final int ic_settings_selector = 2131230851;
  
  public static final int ic_settings_unselector = 2131230852;
  
  /**
   * The locked teal signal levels 0 to 4 are contiguous, 2131230853 through 2131230857, so level n
   * sits at 2131230853 plus n, but only within this run.
   */
  public static final int ic_wifi_lock_signal_0_teal = 2131230853;
  
  public static final int ic_wifi_lock_signal_1_teal = 2131230854;
  
  public static final int ic_wifi_lock_signal_2_teal = 2131230855;
  
  public static final int ic_wifi_lock_signal_3_teal = 2131230856;
  
  public static final int ic_wifi_lock_signal_4_teal = 2131230857;
  
  /**
   * Open signal icons interleave with their teal variants: ic_wifi_signal_0_teal is 2131230858,
   * ic_wifi_signal_1 is 2131230859 and ic_wifi_signal_1_teal is 2131230860. Within either set,
   * consecutive levels are two apart, and the plain set has no level 0 entry.
   */
  public static final int ic_wifi_signal_0_teal = 2131230858;
  
  public static final int ic_wifi_signal_1 = 2131230859;
  
  public static final int ic_wifi_signal_1_teal = 2131230860;
  
  public static final int ic_wifi_signal_2 = 2131230861;
  
  public static final int ic_wifi_signal_2_teal = 2131230862;
  
  public static final int ic_wifi_signal_3 = 2131230863;
  
  public static final int ic_wifi_signal_3_teal = 2131230864;
  
  public static final int ic_wifi_signal_4 = 2131230865;
  
  public static final int ic_wifi_signal_4_teal = 2131230866;
  
  public static final int image_guide = 2131230867;
  
  /**
   * lay_background at 2131230882 follows image_guide at 2131230867, a jump of fifteen, the widest
   * in the table.
   */
  public static final int lay_background = 2131230882;
  
  public static final int lay_background_button = 2131230883;
  
  public static final int logo = 2131230884;
  
  public static final int logo1 = 2131230885;
  
  public static final int logo_bg = 2131230886;
  
  public static final int logo_new = 2131230887;
  
  public static final int logo_wifi = 2131230888;
  
  public static final int new_1 = 2131230889;
  
  public static final int new_2 = 2131230890;
  
  public static final int new_bind_two = 2131230891;
  
  public static final int next = 2131230892;
  
  public static final int next_buttonselector = 2131230893;
  
  public static final int next_press = 2131230894;
  
  public static final int nextselector = 2131230895;
  
  /**
   * The twelve notification and notify entries run without gaps from 2131230896 to 2131230907.
   */
  public static final int notification_action_background = 2131230896;
  
  public static final int notification_bg = 2131230897;
  
  public static final int notification_bg_low = 2131230898;
  
  public static final int notification_bg_low_normal = 2131230899;
  
  public static final int notification_bg_low_pressed = 2131230900;
  
  public static final int notification_bg_normal = 2131230901;
  
  public static final int notification_bg_normal_pressed = 2131230902;
  
  public static final int notification_icon_background = 2131230903;
  
  public static final int notification_template_icon_bg = 2131230904;
  
  public static final int notification_template_icon_low_bg = 2131230905;
  
  public static final int notification_tile_bg = 2131230906;
  
  public static final int notify_panel_notification_icon_bg = 2131230907;
  
  public static final int optional_inner_update = 2131230908;
  
  public static final int optional_out_update = 2131230909;
  
  /**
   * radiobuttonselector at 2131230911 skips one value after optional_out_update at 2131230909.
   */
  public static final int radiobuttonselector = 2131230911;
  
  public static final int sd_step_circle = 2131230912;
  
  /**
   * selector_poweroff_btn at 2131230915 is three past sd_step_circle at 2131230912, and
   * selector_settings at 2131230917 is two past it, so neighbours in name are not neighbours in
   * value.
   */
  public static final int selector_poweroff_btn = 2131230915;
  
  public static final int selector_settings = 2131230917;
  
  /**
   * From shape_poweroff_bg at 2131230918 the values run unbroken to yun at 2131230944, 27
   * consecutive constants, the last run in the table.
   */
  public static final int shape_poweroff_bg = 2131230918;
  
  public static final int shape_poweroff_text_bg = 2131230919;
  
  public static final int shuban = 2131230920;
  
  public static final int shutuologo = 2131230921;
  
  public static final int skip = 2131230922;
  
  public static final int skip_buttonselector = 2131230923;
  
  public static final int skip_click = 2131230924;
  
  public static final int start = 2131230925;
  
  public static final int start_buttonselector = 2131230926;
  
  public static final int start_press = 2131230927;
  
  public static final int textbg = 2131230928;
  
  public static final int tooltip_frame_dark = 2131230929;
  
  public static final int tooltip_frame_light = 2131230930;
  
  public static final int transparent = 2131230931;
  
  public static final int up = 2131230932;
  
  public static final int vertical = 2131230933;
  
  public static final int view_border = 2131230934;
  
  public static final int view_border2 = 2131230935;
  
  public static final int welcome = 2131230936;
  
  public static final int wenzi = 2131230937;
  
  public static final int wifi_get = 2131230938;
  
  public static final int wifi_level = 2131230939;
  
  public static final int wifi_signal_lock_teal = 2131230940;
  
  public static final int wifi_signal_open_teal = 2131230941;
  
  public static final int wifi_wu = 2131230942;
  
  public static final int xiao_logo = 2131230943;
  
  /**
   * yun holds the largest value, 2131230944, still below Integer.MAX_VALUE of 2147483647, so every
   * constant here is a positive int that fits int fields and comparisons without overflow.
   */
  public static final int yun = 2131230944;
  
  /**
   * This empty private constructor replaces the public default one, so no instance can be created
   * from outside, and nothing inside the class creates one either.
   */
  private R$drawable() {}
}
