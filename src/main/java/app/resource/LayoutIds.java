/*
 * Holds eighty-six layout ids as public static int fields whose starting values ascend strictly in
 * declaration order. They are assigned when the class is initialized, which the first read of any
 * field triggers; since none is final, each later read returns whatever the field holds at that
 * moment. As initialized, the range 2130903094 to 2130904433 overlaps no other id class of this
 * package.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class LayoutIds {

    /**
     * The sameui_ values are spread out, sameui_base at 2130903094 and sameui_csq_board at
     * 2130903128, so no board id can be computed as sameui_base plus an offset.
     */
    public static int sameui_base = 2130903094;
    public static int sameui_csq_board = 2130903128;
    public static int sameui_digit10_board = 2130903162;
    public static int sameui_digit16_board = 2130903164;
    public static int sameui_digit24_board = 2130903165;
    public static int sameui_digit4_board = 2130903166;
    public static int sameui_digit9_board = 2130903167;
    public static int sameui_graphic30_board = 2130903238;
    public static int sameui_letter26_board = 2130903253;
    public static int sameui_number100_board = 2130903257;
    public static int sameui_poker24_board = 2130903291;
    public static int sameui_poker54_board = 2130903304;
    public static int sameui_tzmj16_board = 2130903319;
    public static int sameui_tzmj36_board = 2130903321;
    public static int sameui_win_board = 2130903336;
    /**
     * snake40_base is 2 above snake24_base but snake60_base is 68 above snake40_base, so the
     * number in a snake name cannot be turned into its id arithmetically.
     */
    public static int snake24_base = 2130903343;
    public static int snake40_base = 2130903345;
    public static int snake60_base = 2130903413;
    public static int zflg36_base = 2130903464;
    public static int screen_activity = 2130903491;
    public static int screen_pager_item = 2130903492;
    public static int tab_activity = 2130903493;
    public static int tab_item_fragment = 2130903495;
    public static int debug_activity = 2130903549;
    public static int fragment_navigation = 2130903581;
    public static int common_tile_button = 2130903584;
    public static int equal_mount_card_board = 2130903699;
    public static int frog_card_board = 2130903700;
    public static int gcwl28_card_board = 2130903825;
    public static int landmine16_card_board = 2130903841;
    public static int mogic16_background_board = 2130903853;
    public static int mogic16_card_board = 2130903858;
    public static int navigation_drawer_activity = 2130903860;
    public static int navigation_drawer_firstfragment_fragment = 2130903861;
    public static int navigation_snake_board = 2130903865;
    public static int same_base = 2130903875;
    public static int same_number_snake_fragment = 2130903876;
    public static int main_menu_activity = 2130903881;
    /**
     * The split_number fields are declared with suffixes 16, 24, 4, 36, 40, 6, 64 and their values
     * ascend in that same order, so sorting them by value does not sort them by suffix.
     */
    public static int split_number16_fragment = 2130903883;
    public static int split_number24_fragment = 2130903886;
    public static int split_number4_fragment = 2130903891;
    public static int split_number36_fragment = 2130903893;
    public static int split_number40_fragment = 2130903896;
    public static int split_number6_fragment = 2130903901;
    public static int split_number64_fragment = 2130903902;
    public static int calendar_activity_layout = 2130903903;
    public static int trash_bins64_base = 2130903926;
    public static int color_picker_view_dialog = 2130903940;
    public static int select_photo_dialog = 2130903943;
    public static int dialog_custom_tagview = 2130903944;
    /**
     * The five fields from card_view_pager_item to mogic16_addmin_view hold the consecutive values
     * 2130903946 to 2130903950.
     */
    public static int card_view_pager_item = 2130903946;
    public static int poker17_score_board = 2130903947;
    public static int yhmj36_card_board = 2130903948;
    public static int yhnj27_card_board = 2130903949;
    public static int mogic16_addmin_view = 2130903950;
    public static int mogic16_control_view = 2130903954;
    public static int mogic16_fragment = 2130903955;
    public static int mogic16_layout_view = 2130903956;
    public static int mogic16_text_board = 2130903958;
    public static int poker29_main_layout = 2130903959;
    public static int poker17_main_layout = 2130903962;
    public static int touch_gesture_base = 2130903978;
    public static int dialog_custom_clock = 2130903991;
    public static int same_path_pager_item = 2130903992;
    public static int request_image_activity_layout = 2130903995;
    public static int trash_bins64_pager_item = 2130904093;
    public static int poker29_score_board = 2130904104;
    public static int tzmj25_background = 2130904137;
    public static int card16_score_board = 2130904138;
    public static int same_path_item_view = 2130904139;
    public static int same_path_select_level = 2130904140;
    public static int same_path_win_board = 2130904164;
    /**
     * layout_0465 through layout_046b hold the seven consecutive values 2130904165 to 2130904171.
     */
    public static int layout_0465 = 2130904165;
    public static int layout_0466 = 2130904166;
    public static int layout_0467 = 2130904167;
    public static int layout_0468 = 2130904168;
    public static int layout_0469 = 2130904169;
    public static int layout_046a = 2130904170;
    public static int layout_046b = 2130904171;
    /**
     * After that run the remaining layout_ values jump unevenly, from 2130904171 to 2130904225 and
     * on up to 2130904433.
     */
    public static int layout_04a1 = 2130904225;
    public static int layout_04b2 = 2130904242;
    public static int layout_04cd = 2130904269;
    public static int layout_04dc = 2130904284;
    public static int layout_04ef = 2130904303;
    public static int layout_052f = 2130904367;
    /**
     * The largest value here, 2130904433, is about 16.6 million below Integer.MAX_VALUE
     * 2147483647: adding 20,000,000 to it wraps to -2144062863, so offset arithmetic on these ids
     * overflows quickly.
     */
    public static int layout_0571 = 2130904433;
}
