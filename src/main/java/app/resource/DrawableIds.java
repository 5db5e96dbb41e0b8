/*
 * Holds eight drawable ids as public static int fields; their values ascend in declaration order,
 * consecutive except for one integer skipped between cat_bodyr and cat_headl.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class DrawableIds {

    public static int cat = 2130837535;
    public static int cat_background1 = 2130837536;
    public static int cat_bodyl = 2130837537;
    public static int cat_bodyr = 2130837538;
    public static int cat_headl = 2130837540;
    public static int cat_headr = 2130837541;
    public static int cat_tail = 2130837542;
    public static int ic_launcher_background = 2130837543;
}
