/*
 * Holds thirteen color ids as public static int fields, each starting with a distinct value,
 * ascending in declaration order.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class ColorIds {

    public static int colorAccent = 2131165412;
    public static int colorDisableGray = 2131165421;
    public static int colorOrange = 2131165481;
    public static int colorRed = 2131165503;
    public static int default_tab_panel_start_color = 2131165540;
    public static int default_tab_panel_stop_color = 2131165542;
    public static int gpc30_table_cell_bound_color = 2131165551;
    public static int gpc30_table_cell_item_color = 2131165552;
    public static int gpc30_table_cell_level_color = 2131165553;
    public static int gpc30_table_cell_selected_color = 2131165562;
    public static int gpc30_table_level_text_color = 2131165565;
    public static int lypa9_dialog_bound_color = 2131165571;
    public static int lypa9_dialog_button_color = 2131165587;
}
