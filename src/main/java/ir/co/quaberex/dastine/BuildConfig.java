package ir.co.quaberex.dastine;

/**
 * The build settings that Android's build generates for the app: the flavour of this source
 * tree, the one its code compares against ("SSAA").
 */
public final class BuildConfig {
    public static final String FLAVOR = "SSAA";
}
