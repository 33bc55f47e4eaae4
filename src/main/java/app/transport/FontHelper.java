package app.transport;

import io.github.inflationx.viewpump.ViewPump;

/**
 * Sets up ViewPump, through which calligraphy applies the app's font to inflated views. The
 * screens build one ViewPump with the calligraphy interceptor and install it process-wide.
 */
public abstract class FontHelper {

    public static ViewPump.Builder builder() {
        return ViewPump.builder();
    }

    /**
     * Same as builder: a fresh builder on each call.
     */
    public static ViewPump.Builder newBuilder() {
        return ViewPump.builder();
    }

    /**
     * Makes the given ViewPump the one used for all later inflation.
     */
    public static void init(ViewPump viewPump) {
        // Each of these three calls replaces any earlier ViewPump; views inflated before it are
        // not touched.
        ViewPump.init(viewPump);
    }

    public static void install(ViewPump viewPump) {
        ViewPump.init(viewPump);
    }

    public static void setCalligraphy(ViewPump viewPump) {
        ViewPump.init(viewPump);
    }
}
