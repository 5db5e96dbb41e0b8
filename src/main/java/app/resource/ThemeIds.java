/*
 * Holds fifty-two theme ids as public static int fields, ascending in declaration order, with long
 * runs of consecutive values.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class ThemeIds {

    /**
     * The three AuthRegister themes hold 2131820577 to 2131820579, and the four AppTheme layout
     * themes that follow hold 2131820588 to 2131820591.
     */
    public static int AuthRegisterPinkTheme = 2131820577;
    public static int AuthRegisterPurpleTheme = 2131820578;
    public static int AuthRegisterYellowTheme = 2131820579;
    public static int AppTheme_FrameLayout = 2131820588;
    public static int AppTheme_NavigationView = 2131820589;
    public static int AppTheme_DrawerLayout = 2131820590;
    public static int AppTheme_RelativeLayout = 2131820591;
    public static int AppTheme_NoActionBar = 2131820615;
    public static int AppTheme_PopupOverlay = 2131820616;
    public static int AppTheme_NoActionBar_FullscreenTheme = 2131820630;
    public static int AppTheme_NoActionBar_FullscreenNoTitleTheme = 2131820641;
    public static int AppTheme_Snake = 2131820670;
    public static int AppTheme_Mogic16 = 2131820671;
    public static int AppTheme_PreferenceScreen = 2131820672;
    public static int AppTheme_GestureTheme = 2131820680;
    public static int AppTheme_GestureFullscreenTheme = 2131820681;
    public static int AppTheme_NoActionBar_AppBarOverlay = 2131820682;
    /**
     * These six fields, through AppTheme_Dark_NoActionBar_AppPopupOverlay, hold the consecutive
     * values 2131820691 to 2131820696.
     */
    public static int AppTheme_NoActionBar_AppPopupOverlay = 2131820691;
    public static int AppTheme_Material_Light_AppPopupOverlay = 2131820692;
    public static int AppTheme_Dark_AppBarOverlay = 2131820693;
    public static int AppTheme_Material_Dark_PopupOverlay = 2131820694;
    public static int AppTheme_Dark_NoActionBar_AppBarOverlay = 2131820695;
    public static int AppTheme_Dark_NoActionBar_AppPopupOverlay = 2131820696;
    public static int AppTheme_NoActionBar_AppBarOverlay_ScreenTheme = 2131820699;
    public static int AppTheme_NoActionBar_AppsPopupOverlay_ScreenTheme = 2131820701;
    /**
     * From here to ShapeAppearanceOverlay_App_CornerSize50Percent, fourteen fields hold the
     * consecutive values 2131820707 to 2131820720.
     */
    public static int AppTheme_Dark_NoActionBar_AppBarOverlay_ScreenTheme = 2131820707;
    public static int AppTheme_Dark_NoActionBar_AppPopupOverlay_ScreenTheme = 2131820708;
    public static int AppTheme_NoActionBar_AppBarOverlay_SameTheme = 2131820709;
    public static int AppTheme_Dark_NoActionBar_AppBarOverlay_SameTheme = 2131820710;
    public static int AppTheme_Dark_NoActionBar_AppPopupOverlay_SameTheme = 2131820711;
    public static int AppTheme_NoActionBar_AppsPopupOverlay_SameTheme = 2131820712;
    /**
     * AppTheme_AppBarOverlay with no further suffix is not a field of this class but of StyleIds,
     * at 2131689472, below every value here; ThemeIds.class.getField on that name throws
     * NoSuchFieldException.
     */
    public static int AppTheme_AppBarOverlay_NoActionBarTheme = 2131820713;
    public static int AppTheme_PopupOverlay_NoActionBarTheme = 2131820714;
    public static int AppTheme_AppBarOverlay_FullscreenTheme = 2131820715;
    public static int AppTheme_PopupOverlay_FullscreenTheme = 2131820716;
    public static int AppTheme_PreferenceScreen_ScreenTheme = 2131820717;
    public static int BaseBottomSheetDialog = 2131820718;
    public static int TransparentBottomSheetDialog = 2131820719;
    public static int ShapeAppearanceOverlay_App_CornerSize50Percent = 2131820720;
    /**
     * Base_AlertDialogTheme_ and AlertDialogTheme_ end in an underscore that is part of the
     * identifier; a reflective lookup without it, such as getField("AlertDialogTheme"), throws
     * NoSuchFieldException.
     */
    public static int Base_AlertDialogTheme_ = 2131820722;
    public static int AlertDialogTheme_ = 2131820726;
    /**
     * The nine fields from here to AppTheme_NavigationDrawerTabBarTheme hold the consecutive
     * values 2131820727 to 2131820735.
     */
    public static int ShapeAppearanceOverlay_App_Shoe = 2131820727;
    public static int ShapeAppearanceOverlay_App_Tire = 2131820728;
    public static int ShapeAppearanceOverlay_App_Wheel = 2131820729;
    public static int AppTheme_NavigationDrawer_DialogTitleTheme = 2131820730;
    public static int AppTheme_NavigationDrawer_DialogTransparentTitleTheme = 2131820731;
    public static int AppSplashTheme = 2131820732;
    public static int AppTheme_FullscreenPickerTheme = 2131820733;
    public static int AppTheme_ColorPickerTabBarTheme = 2131820734;
    public static int AppTheme_NavigationDrawerTabBarTheme = 2131820735;
    /**
     * The last two values jump to 2131820758 and 2131820778, apart from the run above.
     */
    public static int AppTheme_PopupThemeOverlay = 2131820758;
    public static int AppTheme_TextAppearance = 2131820778;
}
