/*
 * Holds 113 string ids as public static int fields, ascending in declaration order. Eight are
 * general app texts; the other 105 are GameName_ fields named as a code followed by _Best,
 * _Infected or a _Pleasure suffix with a number. The numbers in the names bear no relation to the
 * values, and values within one code are not evenly spaced, so each id has to be read from its own
 * field.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class StringIds {

    /**
     * action_about through about_title hold five consecutive values, 2131099747 to 2131099751,
     * below every GameName_ value.
     */
    public static int action_about = 2131099747;
    public static int action_exit = 2131099748;
    public static int action_settings = 2131099749;
    public static int about_content = 2131099750;
    public static int about_title = 2131099751;
    public static int app_name = 2131099756;
    public static int copyright = 2131099757;
    public static int feedback_content = 2131099759;
    /**
     * Every one of the 22 codes has both _Best and _Infected; nineteen have three _Pleasure
     * fields, ZFLG48 and ZFLG96 have two, and ZFLG144 has none.
     */
    public static int GameName_CSQ_Best = 2131099764;
    public static int GameName_CSQ_Infected = 2131099768;
    public static int GameName_CSQ_Pleasure10 = 2131099769;
    public static int GameName_CSQ_Pleasure15 = 2131099774;
    public static int GameName_CSQ_Pleasure20 = 2131099780;
    /**
     * The _Pleasure numbers differ per code, for example 36, 49 and 64 for DIG10 but 36, 49 and 84
     * for GPC30, so a code alone does not tell which _Pleasure names exist.
     */
    public static int GameName_DIG10_Best = 2131099789;
    public static int GameName_DIG10_Infected = 2131099790;
    public static int GameName_DIG10_Pleasure36 = 2131099793;
    public static int GameName_DIG10_Pleasure49 = 2131099795;
    public static int GameName_DIG10_Pleasure64 = 2131099796;
    public static int GameName_DIG16_Best = 2131099829;
    public static int GameName_DIG16_Infected = 2131099830;
    public static int GameName_DIG16_Pleasure36 = 2131099831;
    public static int GameName_DIG16_Pleasure49 = 2131099832;
    public static int GameName_DIG16_Pleasure64 = 2131099833;
    public static int GameName_DIG24_Best = 2131099834;
    public static int GameName_DIG24_Infected = 2131099835;
    public static int GameName_DIG24_Pleasure36 = 2131099838;
    public static int GameName_DIG24_Pleasure49 = 2131099842;
    public static int GameName_DIG24_Pleasure64 = 2131099844;
    /**
     * The gap from _Best to _Infected varies: 1 for DIG10, 35 for DIG4 and 179 for DIG9, so an
     * _Infected id cannot be derived by adding a fixed offset to _Best.
     */
    public static int GameName_DIG4_Best = 2131099860;
    public static int GameName_DIG4_Infected = 2131099895;
    public static int GameName_DIG4_Pleasure36 = 2131099897;
    public static int GameName_DIG4_Pleasure49 = 2131099899;
    public static int GameName_DIG4_Pleasure64 = 2131099900;
    public static int GameName_DIG9_Best = 2131100106;
    public static int GameName_DIG9_Infected = 2131100285;
    public static int GameName_DIG9_Pleasure36 = 2131100286;
    public static int GameName_DIG9_Pleasure49 = 2131100288;
    public static int GameName_DIG9_Pleasure64 = 2131100293;
    public static int GameName_GPC30_Best = 2131100295;
    public static int GameName_GPC30_Infected = 2131100298;
    public static int GameName_GPC30_Pleasure36 = 2131100309;
    public static int GameName_GPC30_Pleasure49 = 2131100319;
    public static int GameName_GPC30_Pleasure84 = 2131100321;
    public static int GameName_LTT26_Best = 2131100323;
    public static int GameName_LTT26_Infected = 2131100324;
    public static int GameName_LTT26_Pleasure30 = 2131100335;
    public static int GameName_LTT26_Pleasure34 = 2131100336;
    public static int GameName_LTT26_Pleasure36 = 2131100342;
    public static int GameName_NMBR100_Best = 2131100351;
    public static int GameName_NMBR100_Infected = 2131100432;
    public static int GameName_NMBR100_Pleasure74 = 2131100433;
    public static int GameName_NMBR100_Pleasure123 = 2131100434;
    public static int GameName_NMBR100_Pleasure161 = 2131100440;
    public static int GameName_POK24_Best = 2131100443;
    public static int GameName_POK24_Infected = 2131100448;
    public static int GameName_POK24_Pleasure36 = 2131100449;
    public static int GameName_POK24_Pleasure50 = 2131100450;
    public static int GameName_POK24_Pleasure64 = 2131100451;
    /**
     * The five POK54 fields hold the consecutive values 2131100452 to 2131100456, directly after
     * POK24_Pleasure64 at 2131100451.
     */
    public static int GameName_POK54_Best = 2131100452;
    public static int GameName_POK54_Infected = 2131100453;
    public static int GameName_POK54_Pleasure48 = 2131100454;
    public static int GameName_POK54_Pleasure100 = 2131100455;
    public static int GameName_POK54_Pleasure132 = 2131100456;
    public static int GameName_TZMJ16_Best = 2131100457;
    public static int GameName_TZMJ16_Infected = 2131100462;
    public static int GameName_TZMJ16_Pleasure40 = 2131100463;
    public static int GameName_TZMJ16_Pleasure63 = 2131100464;
    public static int GameName_TZMJ16_Pleasure80 = 2131100465;
    public static int GameName_TZMJ36_Best = 2131100466;
    public static int GameName_TZMJ36_Infected = 2131100467;
    public static int GameName_TZMJ36_Pleasure72 = 2131100469;
    public static int GameName_TZMJ36_Pleasure92 = 2131100470;
    public static int GameName_TZMJ36_Pleasure144 = 2131100472;
    public static int GameName_WIC16_Best = 2131100477;
    public static int GameName_WIC16_Infected = 2131100478;
    public static int GameName_WIC16_Pleasure24 = 2131100510;
    public static int GameName_WIC16_Pleasure40 = 2131100511;
    public static int GameName_WIC16_Pleasure64 = 2131100513;
    public static int GameName_WIC24_Best = 2131100517;
    public static int GameName_WIC24_Infected = 2131100518;
    public static int GameName_WIC24_Pleasure50 = 2131100519;
    public static int GameName_WIC24_Pleasure64 = 2131100530;
    public static int GameName_WIC24_Pleasure96 = 2131100531;
    public static int GameName_WIC36_Best = 2131100532;
    public static int GameName_WIC36_Infected = 2131100533;
    public static int GameName_WIC36_Pleasure72 = 2131100534;
    public static int GameName_WIC36_Pleasure92 = 2131100535;
    public static int GameName_WIC36_Pleasure144 = 2131100556;
    public static int GameName_WIC64_Best = 2131100558;
    public static int GameName_WIC64_Infected = 2131100576;
    public static int GameName_WIC64_Pleasure120 = 2131100587;
    public static int GameName_WIC64_Pleasure140 = 2131100588;
    public static int GameName_WIC64_Pleasure196 = 2131100589;
    /**
     * WIC6 is declared after WIC64 and holds higher values, so ordering codes by value does not
     * order them by the number in the code.
     */
    public static int GameName_WIC6_Best = 2131100600;
    public static int GameName_WIC6_Infected = 2131100602;
    public static int GameName_WIC6_Pleasure9 = 2131100607;
    public static int GameName_WIC6_Pleasure15 = 2131100612;
    public static int GameName_WIC6_Pleasure21 = 2131100618;
    public static int GameName_ZFLG36_Best = 2131100621;
    public static int GameName_ZFLG36_Infected = 2131100623;
    public static int GameName_ZFLG36_Pleasure72 = 2131100627;
    public static int GameName_ZFLG36_Pleasure108 = 2131100628;
    public static int GameName_ZFLG36_Pleasure144 = 2131100629;
    /**
     * ZFLG48 has only _Pleasure96 and _Pleasure160, the latter at 2131100634 after a skipped
     * 2131100633.
     */
    public static int GameName_ZFLG48_Best = 2131100630;
    public static int GameName_ZFLG48_Infected = 2131100631;
    public static int GameName_ZFLG48_Pleasure96 = 2131100632;
    public static int GameName_ZFLG48_Pleasure160 = 2131100634;
    /**
     * ZFLG96 likewise has just two _Pleasure fields, 192 and 320.
     */
    public static int GameName_ZFLG96_Best = 2131100640;
    public static int GameName_ZFLG96_Infected = 2131100647;
    public static int GameName_ZFLG96_Pleasure192 = 2131100648;
    public static int GameName_ZFLG96_Pleasure320 = 2131100649;
    /**
     * Only _Best and _Infected exist for ZFLG144; a StringIds.class.getField call on
     * "GameName_ZFLG144_Pleasure" plus any number throws NoSuchFieldException.
     */
    public static int GameName_ZFLG144_Best = 2131100650;
    public static int GameName_ZFLG144_Infected = 2131100655;
}
