package app.resource;

/**
 * resource id collection
 */
public abstract class StyleIds {

    /**
     * This value is exactly 0x7F0F0000: high half 0x7F0F, entry index zero.
     */
    public static int AppTheme_AppBarOverlay = 2131689472;
}
