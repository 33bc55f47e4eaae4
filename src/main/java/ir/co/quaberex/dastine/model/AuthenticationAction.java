/*
 * Gives the revocation, activation, delete and initialization authentication flows four distinct
 * integer request codes.
 */
package ir.co.quaberex.dastine.model;

public class AuthenticationAction {
    public final static int INTENT_AUTHENTICATE_REVOCATION = 1234;
    public final static int INTENT_AUTHENTICATE_ACTIVATION = 1235;
    public final static int INTENT_AUTHENTICATE_ِDELETE = 1236;
    public final static int INTENT_AUTHENTICATE_ِINITIALIZATION = 1237;
}
