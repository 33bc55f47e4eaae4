package ir.co.quaberex.dastine.model;

import prirobex.CertificateProfile;
import prirobex.UserData;

/**
 * Groups the chosen profile, the user data and the price for one issuance; every field starts as
 * null.
 */
public class IssueCertificateInfo {

    private CertificateProfile certificateProfile;
    private UserData userData;
    /**
     * The price is held as a string exactly as received.
     */
    private String Price;

    public CertificateProfile getCertificateProfile() {
        return certificateProfile;
    }

    public String getPrice() {
        return Price;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setCertificateProfile(CertificateProfile certificateProfile) {
        this.certificateProfile = certificateProfile;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }
}
