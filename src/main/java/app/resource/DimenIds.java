/*
 * Holds fifteen dimension ids as public static int fields, with starting values ascending in
 * declaration order.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class DimenIds {

    /**
     * None of these fields is final, so none is a constant expression: they cannot be switch case
     * labels or annotation values, and a caller matching an id against them has to use if
     * statements.
     */
    public static int activity_horizontal_margin = 2131034239;
    public static int activity_vertical_margin = 2131034243;
    public static int board_horizontal_margin = 2131034244;
    public static int board_vertical_margin = 2131034245;
    public static int common_background_height = 2131034246;
    public static int tab_indicator_offset = 2131035049;
    public static int tab_padding = 2131035050;
    public static int tab_text_padding = 2131035051;
    public static int text_horizontal_margin = 2131035052;
    public static int text_vertical_margin = 2131035053;
    public static int sample_padding = 2131035058;
    public static int screen_toolbar_text_panel_height = 2131035083;
    public static int tab_toolbar_text_panel_height = 2131035110;
    public static int nav_header_height = 2131035111;
    public static int collapsing_app_bar_panel_height = 2131035114;
}
