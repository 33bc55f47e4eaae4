package net.obrevan.ekyc.ResponseUtils;

/**
 * The steps a token's provider allows; a key missing from the reply reads as false.
 */
public class InnerResultOfProvider {

    boolean SignaturePermission;
    boolean SelfiePermission;
    boolean VideoPermission;
    boolean AdmittancePermission;

    public boolean isSignaturePermission() {
        return SignaturePermission;
    }

    public boolean isSelfiePermission() {
        return SelfiePermission;
    }

    public boolean isVideoPermission() {
        return VideoPermission;
    }

    public boolean isAdmittancePermission() {
        return AdmittancePermission;
    }
}
