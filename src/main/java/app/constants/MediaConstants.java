/*
 * Holds a shared, reassignable folder name string that defaults to media.
 */
package app.constants;

public abstract class MediaConstants {

    public static String mediaFolder = "media";


}
