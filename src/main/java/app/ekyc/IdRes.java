/*
 * Holds view ids as plain ints, for view lookups such as findViewById, one field per id. The
 * fields are non-final statics, so each read fetches the current value rather than a compiled-in
 * constant.
 */
package app.ekyc;

/**
 * The class is abstract only so it is never instantiated; it holds no logic.
 */
public abstract class IdRes {
    /**
     * Each value must match the id generated for the layouts. A wrong value makes a lookup return
     * null or a different view, and the compiler cannot detect this because every field is an int.
     */
    public static int Scroll = 2131361806;
    public static int afterLoading = 2131361874;
    public static int appLogo = 2131361887;
    public static int birthDay = 2131361901;
    /**
     * Each ...Err id is exactly one above its partner: birthDay/birthDayErr,
     * callerCode/callerCodeErr, nationalId/nationalIdErr, phone/phoneErr, serial/serialErr and
     * serverAddress/serverAddressErr.
     */
    public static int birthDayErr = 2131361902;
    public static int button = 2131361979;
    public static int button13 = 2131361980;
    public static int buttons = 2131361985;
    public static int callerCode = 2131361989;
    public static int callerCodeErr = 2131361990;
    /**
     * Names shared with DrawableRes, such as cancel, logo, oval, mic and serial, carry different
     * values here. Passing the wrong class's field compiles but targets the wrong resource.
     */
    public static int cancel = 2131361992;
    public static int capture = 2131361997;
    public static int captureControl = 2131361998;
    public static int changeCameraButton = 2131362009;
    /**
     * Both change_camera and changeCameraButton exist with separate ids. They are distinct fields,
     * not aliases.
     */
    public static int change_camera = 2131362010;
    public static int clear = 2131362022;
    public static int counter = 2131362045;
    public static int data = 2131362059;
    public static int err = 2131362129;
    public static int firstButton = 2131362184;
    public static int forSay = 2131362195;
    public static int frameForFragment = 2131362198;
    public static int imageView3 = 2131362245;
    public static int imageView5 = 2131362246;
    public static int imageView6 = 2131362247;
    public static int imageView7 = 2131362248;
    public static int imageView8 = 2131362249;
    public static int listSteps = 2131362339;
    public static int loading = 2131362349;
    public static int logo = 2131362350;
    public static int mic = 2131362386;
    public static int mymymy = 2131362424;
    public static int nationalId = 2131362425;
    public static int nationalIdErr = 2131362426;
    public static int next = 2131362440;
    public static int okey = 2131362453;
    public static int oval = 2131362458;
    public static int parent = 2131362463;
    public static int phone = 2131362472;
    public static int phoneErr = 2131362473;
    public static int posht = 2131362478;
    public static int powered_by = 2131362482;
    public static int process = 2131362487;
    public static int progressBar = 2131362488;
    public static int recording = 2131362506;
    public static int ro = 2131362519;
    public static int sabt = 2131362526;
    public static int scrool = 2131362538;
    public static int serial = 2131362557;
    public static int serialErr = 2131362558;
    public static int serverAddress = 2131362559;
    public static int serverAddressErr = 2131362560;
    public static int sign = 2131362568;
    public static int silence = 2131362569;
    public static int start = 2131362595;
    public static int steps = 2131362605;
    public static int subtitle = 2131362610;
    public static int textView = 2131362641;
    public static int textView10 = 2131362642;
    public static int textView16 = 2131362643;
    public static int textView3 = 2131362645;
    public static int textView4 = 2131362646;
    public static int textView5 = 2131362647;
    public static int textView7 = 2131362649;
    public static int timer = 2131362671;
    public static int title = 2131362672;
    public static int titleText = 2131362675;
    public static int video_view = 2131362736;
    public static int view = 2131362737;
    public static int words = 2131362756;
    public static int wrap_view = 2131362760;
    public static int wrap_view2 = 2131362761;
}
