/*
 * Holds drawable resource ids as plain ints, to pass wherever a drawable resource id is expected.
 */
package app.ekyc;

/**
 * The class is abstract only to stop instantiation; it carries no behavior, just static fields.
 */
public abstract class DrawableRes {
    /**
     * The fields are non-final, so javac does not inline them. Every read fetches the current
     * value, and an assignment at runtime affects all callers. Each value has to match the id in
     * the app's generated resource table, or a lookup resolves to another drawable or fails with
     * Resources.NotFoundException.
     */
    public static int acceptgif = 2131230806;
    public static int background = 2131230812;
    public static int button_barmenu = 2131230837;
    public static int button_barmenu_secondary = 2131230838;
    /**
     * Several names, such as cancel, logo, oval and serial, also appear in IdRes with different
     * values. Both are plain ints, so the compiler cannot catch one being passed where the other
     * is expected.
     */
    public static int cancel = 2131230853;
    public static int change_camera = 2131230855;
    public static int cross = 2131230881;
    public static int diba = 2131230892;
    public static int ehraz = 2131230895;
    public static int ehraz2 = 2131230896;
    public static int face = 2131230901;
    public static int facegif = 2131230904;
    public static int fingerprint = 2131230906;
    public static int grop = 2131230914;
    public static int hat = 2131230915;
    public static int imageview_corner = 2131231014;
    public static int info = 2131231015;
    public static int listening = 2131231026;
    public static int loader = 2131231027;
    public static int logo = 2131231029;
    public static int logo2 = 2131231030;
    public static int main_gradiant_ghadir = 2131231040;
    public static int man = 2131231045;
    public static int mask = 2131231046;
    public static int mellat_back_button = 2131231061;
    public static int menu_item = 2131231063;
    public static int mic = 2131231065;
    /**
     * The fields are in lexical order and the ids ascend with them. That is why n10of10 comes
     * before n1of10, with the lower id.
     */
    public static int n10of10 = 2131231078;
    public static int n1of10 = 2131231079;
    public static int n1of5 = 2131231080;
    public static int n2of10 = 2131231081;
    public static int n2of5 = 2131231082;
    public static int n3of10 = 2131231083;
    public static int n3of5 = 2131231084;
    public static int n4of10 = 2131231085;
    public static int n4of5 = 2131231086;
    public static int n5of10 = 2131231087;
    public static int n6of10 = 2131231088;
    public static int n7of10 = 2131231089;
    public static int n8of10 = 2131231090;
    public static int n9of10 = 2131231091;
    public static int oval = 2131231110;
    public static int portable_barcode_scanner = 2131231116;
    public static int powered_by = 2131231117;
    public static int record = 2131231120;
    public static int recording = 2131231121;
    public static int sadad = 2131231134;
    public static int scan_barcode = 2131231135;
    public static int scanmelicardvector = 2131231136;
    public static int search = 2131231137;
    public static int serial = 2131231140;
    public static int settings = 2131231142;
    public static int sound = 2131231150;
    public static int stop = 2131231152;
    public static int sunglasses = 2131231156;
    public static int texturemellat = 2131231166;
    public static int warning = 2131231191;
}
