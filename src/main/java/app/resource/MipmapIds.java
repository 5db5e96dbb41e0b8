/*
 * Holds seventy-eight image ids as public static int fields, ascending in declaration order,
 * several grouped by a shared name prefix whose values run in blocks.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class MipmapIds {

    public static int congratulation = 2131231005;
    public static int group = 2131231077;
    /**
     * The seven opus fields are unevenly spaced (opus1 2131231129, opus2 2131231137, opus7
     * 2131231263), so opusN must be taken from its own field, for example through an array, not
     * computed from opus1.
     */
    public static int opus1 = 2131231129;
    public static int opus2 = 2131231137;
    public static int opus3 = 2131231149;
    public static int opus4 = 2131231168;
    public static int opus5 = 2131231170;
    public static int opus6 = 2131231171;
    public static int opus7 = 2131231263;
    public static int mandelbrot = 2131231341;
    /**
     * The sixteen img36_ fields end at img36_tv, 2131231516; an array of them in this order has
     * indexes 0 to 15, with img36_ball at 0.
     */
    public static int img36_ball = 2131231482;
    public static int img36_bread = 2131231483;
    public static int img36_carprice = 2131231484;
    public static int img36_carsun = 2131231487;
    public static int img36_carts = 2131231489;
    public static int img36_clean = 2131231490;
    public static int img36_hamburger = 2131231492;
    public static int img36_hand = 2131231499;
    public static int img36_note = 2131231506;
    public static int img36_piano = 2131231508;
    public static int img36_pick = 2131231509;
    public static int img36_picnic = 2131231510;
    public static int img36_pizza = 2131231511;
    public static int img36_tail = 2131231514;
    public static int img36_train = 2131231515;
    public static int img36_tv = 2131231516;
    /**
     * img49_apple, 2131231517, is one above img36_tv, so the two blocks meet with no gap; there
     * are nineteen img49_ fields, up to img49_van at 2131231558.
     */
    public static int img49_apple = 2131231517;
    public static int img49_banana = 2131231518;
    public static int img49_cherry = 2131231521;
    public static int img49_chestnut = 2131231522;
    public static int img49_corn = 2131231523;
    public static int img49_erify = 2131231524;
    public static int img49_eyes = 2131231528;
    public static int img49_health = 2131231530;
    public static int img49_lemon = 2131231532;
    public static int img49_leno = 2131231533;
    public static int img49_microb = 2131231534;
    public static int img49_pear = 2131231551;
    public static int img49_pleasure = 2131231552;
    public static int img49_shini = 2131231553;
    public static int img49_shoes = 2131231554;
    public static int img49_skate = 2131231555;
    public static int img49_smile = 2131231556;
    public static int img49_suite = 2131231557;
    public static int img49_van = 2131231558;
    /**
     * lxww36_eye stands 26 below lxww36_8; the seventeen fields from lxww36_8 to lxww36_zhuo hold
     * the consecutive values 2131231586 to 2131231602.
     */
    public static int lxww36_eye = 2131231560;
    public static int lxww36_8 = 2131231586;
    public static int lxww36_abc = 2131231587;
    public static int lxww36_as = 2131231588;
    public static int lxww36_bd = 2131231589;
    public static int lxww36_book = 2131231590;
    public static int lxww36_fu = 2131231591;
    public static int lxww36_heart = 2131231592;
    public static int lxww36_nono = 2131231593;
    public static int lxww36_po = 2131231594;
    public static int lxww36_rain = 2131231595;
    public static int lxww36_sha = 2131231596;
    public static int lxww36_star = 2131231597;
    public static int lxww36_sun = 2131231598;
    public static int lxww36_table = 2131231599;
    public static int lxww36_tian = 2131231600;
    public static int lxww36_yun = 2131231601;
    public static int lxww36_zhuo = 2131231602;
    public static int passion24 = 2131231707;
    public static int ni_hao = 2131231739;
    public static int pineapple = 2131231766;
    public static int river = 2131231767;
    /**
     * The values from zfjz_background to sichuan skip only 2131232167, between music and taxfree.
     */
    public static int zfjz_background = 2131232165;
    public static int music = 2131232166;
    public static int taxfree = 2131232168;
    public static int harbin = 2131232169;
    public static int yunnan = 2131232170;
    public static int xinjiang = 2131232171;
    public static int tibet = 2131232172;
    public static int sichuan = 2131232173;
    /**
     * The three ic_launcher fields are not adjacent values, lying 20 and then 21 apart.
     */
    public static int ic_launcher_foreground = 2131232201;
    public static int ic_launcher = 2131232221;
    public static int ic_launcher_round = 2131232242;
}
