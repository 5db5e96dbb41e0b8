/*
 * Holds forty-nine text appearance ids as public static int fields. Values ascend in declaration
 * order except for one adjacent pair, so code that treats an array of them in this order as sorted
 * must sort it first.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class TextAppearanceIds {

    /**
     * The AppCompat, Compat, Design and App prefixes are interleaved by value rather than grouped,
     * e.g. Design_Hint at 2131887168 falls between AppCompat_Notification_Info and
     * Compat_Notification.
     */
    public static int TextAppearance_AppCompat_Button = 2131886395;
    public static int TextAppearance_AppCompat_Title = 2131886408;
    public static int TextAppearance_AppCompat_Small = 2131886487;
    public static int TextAppearance_AppCompat_SearchResult_Subtitle = 2131886591;
    public static int TextAppearance_AppCompat_SearchResult_Title = 2131886601;
    public static int TextAppearance_AppCompat_Title_Inverse = 2131886668;
    public static int TextAppearance_AppCompat_Display1 = 2131886715;
    /**
     * Large through Subhead_Inverse, seven fields, hold the consecutive values 2131886991 to
     * 2131886997; Small_Inverse sits in this run while Small itself is earlier at 2131886487.
     */
    public static int TextAppearance_AppCompat_Large = 2131886991;
    public static int TextAppearance_AppCompat_Large_Inverse = 2131886992;
    public static int TextAppearance_AppCompat_Medium = 2131886993;
    public static int TextAppearance_AppCompat_Medium_Inverse = 2131886994;
    public static int TextAppearance_AppCompat_Small_Inverse = 2131886995;
    public static int TextAppearance_AppCompat_Subhead = 2131886996;
    public static int TextAppearance_AppCompat_Subhead_Inverse = 2131886997;
    /**
     * The ActionBar Title, Menu and Subtitle fields hold the consecutive values 2131886999 to
     * 2131887001.
     */
    public static int TextAppearance_AppCompat_Widget_ActionBar_Title = 2131886999;
    public static int TextAppearance_AppCompat_Widget_ActionBar_Menu = 2131887000;
    public static int TextAppearance_AppCompat_Widget_ActionBar_Subtitle = 2131887001;
    public static int TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = 2131887018;
    public static int TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = 2131887066;
    public static int TextAppearance_AppCompat_Widget_ActionMode_Title = 2131887069;
    public static int TextAppearance_AppCompat_Widget_ActionMode_Subtitle = 2131887102;
    public static int TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse = 2131887113;
    public static int TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse = 2131887115;
    public static int TextAppearance_AppCompat_Notification = 2131887143;
    public static int TextAppearance_AppCompat_Notification_Title = 2131887163;
    public static int TextAppearance_AppCompat_Notification_Info = 2131887165;
    public static int TextAppearance_Design_Hint = 2131887168;
    public static int TextAppearance_Compat_Notification = 2131887214;
    public static int TextAppearance_Compat_Notification_Info = 2131887215;
    public static int TextAppearance_Compat_Notification_Title = 2131887223;
    public static int TextAppearance_Compat_Notification_Line2 = 2131887235;
    /**
     * Line2_Media, 2131887241, is declared before Time_Media, 2131887237, the one place the order
     * descends; Arrays.binarySearch over an array in declaration order gives undefined results
     * because of this pair.
     */
    public static int TextAppearance_Compat_Notification_Line2_Media = 2131887241;
    public static int TextAppearance_Compat_Notification_Time_Media = 2131887237;
    /**
     * From Caption the values ascend again to the last field, App_DialogTitleTheme at 2131887327,
     * the largest in the class.
     */
    public static int TextAppearance_AppCompat_Caption = 2131887242;
    public static int TextAppearance_AppCompat_Body2 = 2131887247;
    public static int TextAppearance_AppCompat_Body1 = 2131887248;
    public static int TextAppearance_AppCompat_Headline = 2131887249;
    public static int TextAppearance_AppCompat_Medium_Inverse_Popup = 2131887251;
    public static int TextAppearance_AppCompat_Small_Inverse_Popup = 2131887254;
    public static int TextAppearance_AppCompat_Widget_PopupMenu_Large = 2131887255;
    public static int TextAppearance_AppCompat_Widget_PopupMenu_Small = 2131887256;
    public static int TextAppearance_Compat_Notification_Media = 2131887280;
    public static int TextAppearance_AppCompat_Menu = 2131887281;
    public static int TextAppearance_Design_Counter_Overflow = 2131887291;
    public static int TextAppearance_AppCompat_Display2 = 2131887292;
    public static int TextAppearance_AppCompat_Display4_Inverse = 2131887293;
    public static int TextAppearance_AppCompat_Tooltip = 2131887315;
    public static int TextAppearance_AppCompat_Display4 = 2131887323;
    public static int TextAppearance_App_DialogTitleTheme = 2131887327;
}
