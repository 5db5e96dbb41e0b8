/*
 * Holds thirty-seven menu item, menu group and view ids as public static int fields, each starting
 * with a distinct value, ascending in declaration order.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class ItemIds {

    /**
     * Each field is one shared, non-volatile slot per class loader: reassigning it changes what
     * every reader sees, and nothing here publishes such a write to other threads.
     */
    public static int gesture_image_view = 2131427401;
    public static int gesture_text_view = 2131427402;
    public static int action_drawer_checkable_group = 2131427403;
    public static int action_drawer_menu_group = 2131427404;
    public static int action_first_menu_item = 2131427405;
    public static int action_share_menu_item = 2131427406;
    public static int action_second_menu_item = 2131427408;
    public static int action_search_menu_item = 2131427409;
    public static int action_item_menu_group = 2131427410;
    /**
     * The five action_item1_sub fields hold the consecutive values 2131427411 to 2131427415, so as
     * initialized a range test on those two bounds matches exactly these five.
     */
    public static int action_item1_sub_menu_item = 2131427411;
    public static int action_item1_sub_item2_menu_item = 2131427412;
    public static int action_item1_sub_item3_menu_item = 2131427413;
    public static int action_item1_sub_item4_menu_item = 2131427414;
    public static int action_item1_sub_item5_menu_item = 2131427415;
    public static int menu_navigation_main = 2131427489;
    public static int menu_navigation_last = 2131427490;
    /**
     * The navigation_*_item values skip 2131427500, so a position derived as id minus
     * navigation_first_item gives 0, 1 and 2 for first to third, then 4, 5 and 6 for fourth to
     * sixth.
     */
    public static int navigation_first_item = 2131427497;
    public static int navigation_second_item = 2131427498;
    public static int navigation_third_item = 2131427499;
    public static int navigation_fourth_item = 2131427501;
    public static int navigation_fifth_item = 2131427502;
    public static int navigation_sixth_item = 2131427503;
    public static int screen_toolbar_menu_group = 2131427512;
    /**
     * Because these are not constants, code comparing an incoming id with snake_empty_button or
     * the other fields needs if/else chains rather than switch.
     */
    public static int snake_empty_button = 2131427513;
    public static int snake_head_button = 2131427514;
    public static int snake_orientation_menu_item = 2131427516;
    public static int snake_rear_image_view = 2131427518;
    public static int snake_open_file_menu_item = 2131427521;
    public static int snake_open_file_save_path_menu_item = 2131427522;
    public static int snake_open_file_success_message_menu_item = 2131427523;
    public static int snake_open_special_file_menu_item = 2131427524;
    public static int table_select_drawer_checkable_group = 2131427525;
    public static int main_menu_navigation_group = 2131427527;
    public static int main_toolbar_menu_group = 2131427528;
    public static int main_switch_menu_item = 2131427535;
    public static int text_toolbar_menu_group = 2131427536;
    public static int text_toolbar_text_menu_item = 2131427537;
}
