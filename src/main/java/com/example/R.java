package com.example;

/**
 * App resource registry.
 * Centralized references for colors, drawables, fonts, themes, and strings.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f060019;

    public static int bg_base = 0x7f060022;

    public static int bg_panel = 0x7f060023;

    public static int mark_o = 0x7f060048;

    public static int mark_x = 0x7f060049;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f08007b;

    public static int ic_launcher_foreground = 0x7f08007c;

    private drawable() {}
  }

  public static final class font {
    public static int jetbrains_mono = 0x7f090000;

    public static int plus_jakarta_sans = 0x7f090001;

    public static int silkscreen = 0x7f090002;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001e;

    public static int apply_and_restart = 0x7f10001f;

    public static int apply_restart_notice = 0x7f100020;

    public static int board_coords_label = 0x7f100021;

    public static int boards_won_label = 0x7f100022;

    public static int cd_cell_desc = 0x7f10002a;

    public static int cd_restart = 0x7f10002b;

    public static int cd_rules = 0x7f10002c;

    public static int cd_settings = 0x7f10002d;

    public static int cell_empty = 0x7f10002e;

    public static int close = 0x7f10002f;

    public static int common_back = 0x7f100032;

    public static int common_cancel = 0x7f100033;

    public static int common_close = 0x7f100034;

    public static int common_copy = 0x7f100035;

    public static int common_retry = 0x7f100046;

    public static int cpu_label = 0x7f10004b;

    public static int cpu_thinking = 0x7f10004c;

    public static int diff_easy = 0x7f100050;

    public static int diff_hard = 0x7f100051;

    public static int diff_medium = 0x7f100052;

    public static int draw_subtitle = 0x7f100053;

    public static int free_choice_hint = 0x7f10005f;

    public static int game_draw = 0x7f100060;

    public static int gcm_defaultSenderId = 0x7f100061;

    public static int google_api_key = 0x7f100065;

    public static int google_app_id = 0x7f100066;

    public static int google_crash_reporting_api_key = 0x7f100067;

    public static int google_storage_bucket = 0x7f100068;

    public static int lang_arabic = 0x7f10006b;

    public static int lang_english = 0x7f10006c;

    public static int lang_system = 0x7f10006d;

    public static int match_complete = 0x7f1000a7;

    public static int menu_online = 0x7f1000a8;

    public static int mode_local_pass_play = 0x7f1000a9;

    public static int mode_vs_computer = 0x7f1000aa;

    public static int move_counter = 0x7f1000ab;

    public static int online_arena_title = 0x7f1000ae;

    public static int online_code_copied = 0x7f1000af;

    public static int online_connected = 0x7f1000b0;

    public static int online_create_room = 0x7f1000b1;

    public static int online_draw_match = 0x7f1000b2;

    public static int online_draws = 0x7f1000b3;

    public static int online_enter_code = 0x7f1000b4;

    public static int online_finding_opponent = 0x7f1000b5;

    public static int online_generic_error = 0x7f1000b6;

    public static int online_global_leaderboard = 0x7f1000b7;

    public static int online_invalid_code = 0x7f1000b8;

    public static int online_join = 0x7f1000b9;

    public static int online_join_failed = 0x7f1000ba;

    public static int online_join_room = 0x7f1000bb;

    public static int online_join_with_code = 0x7f1000bc;

    public static int online_leaderboard = 0x7f1000bd;

    public static int online_leave_forfeit = 0x7f1000be;

    public static int online_losses = 0x7f1000bf;

    public static int online_match_title = 0x7f1000c0;

    public static int online_move_count = 0x7f1000c1;

    public static int online_offline = 0x7f1000c2;

    public static int online_opponent = 0x7f1000c3;

    public static int online_opponent_requested_rematch = 0x7f1000c4;

    public static int online_opponent_won = 0x7f1000c5;

    public static int online_player = 0x7f1000c6;

    public static int online_private_room_code = 0x7f1000c7;

    public static int online_quick_match = 0x7f1000c8;

    public static int online_rating_label = 0x7f1000c9;

    public static int online_rematch = 0x7f1000ca;

    public static int online_requested = 0x7f1000cb;

    public static int online_starting_new_match = 0x7f1000cc;

    public static int online_still_searching = 0x7f1000cd;

    public static int online_tap_request_rematch = 0x7f1000ce;

    public static int online_total = 0x7f1000cf;

    public static int online_unavailable = 0x7f1000d0;

    public static int online_waiting_join = 0x7f1000d1;

    public static int online_waiting_opponent = 0x7f1000d2;

    public static int online_wins = 0x7f1000d3;

    public static int online_you = 0x7f1000d4;

    public static int online_you_won = 0x7f1000d5;

    public static int play_again = 0x7f1000d6;

    public static int player_one = 0x7f1000d7;

    public static int player_turn = 0x7f1000d8;

    public static int player_two = 0x7f1000d9;

    public static int player_wins = 0x7f1000da;

    public static int project_id = 0x7f1000db;

    public static int reject_board_closed = 0x7f1000de;

    public static int reject_cell_occupied = 0x7f1000df;

    public static int reject_game_ended = 0x7f1000e0;

    public static int reject_out_of_turn = 0x7f1000e1;

    public static int reject_wrong_board = 0x7f1000e2;

    public static int restart_game = 0x7f1000e3;

    public static int rules_point_1 = 0x7f1000e4;

    public static int rules_point_2 = 0x7f1000e5;

    public static int rules_point_3 = 0x7f1000e6;

    public static int rules_title = 0x7f1000e7;

    public static int sector_locked_label = 0x7f1000e9;

    public static int setting_difficulty = 0x7f1000eb;

    public static int setting_game_mode = 0x7f1000ec;

    public static int setting_haptics = 0x7f1000ed;

    public static int setting_haptics_desc = 0x7f1000ee;

    public static int setting_language = 0x7f1000ef;

    public static int setting_p1_symbol = 0x7f1000f0;

    public static int setting_sound = 0x7f1000f1;

    public static int setting_sound_desc = 0x7f1000f2;

    public static int setting_starting_player = 0x7f1000f3;

    public static int settings = 0x7f1000f4;

    public static int stat_draw_boards = 0x7f1000f5;

    public static int stat_o_boards = 0x7f1000f6;

    public static int stat_total_moves = 0x7f1000f7;

    public static int stat_x_boards = 0x7f1000f8;

    public static int subtitle_ultimate_ttt = 0x7f1000fd;

    public static int target_board_hint = 0x7f100100;

    public static int victory_subtitle = 0x7f100104;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f110110;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    private xml() {}
  }
}
