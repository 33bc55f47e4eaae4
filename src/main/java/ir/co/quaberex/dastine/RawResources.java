/*
 * Publishes each R.raw id it names as a public static int. Since none is final, any caller can
 * overwrite one for every later reader.
 */
package ir.co.quaberex.dastine;

public abstract class RawResources {
    public static int certificate = R.raw.certificate;
    public static int chain_one = R.raw.chain_one;
    public static int chain_two = R.raw.chain_two;
    public static int dastine_ssl_new = R.raw.dastine_ssl_new;
    public static int face = R.raw.face;
    public static int intermediate_certificate = R.raw.intermediate_certificate;
    public static int intermediate_certificate_pem = R.raw.intermediate_certificate_pem;

}
