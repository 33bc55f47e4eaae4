/*
 * Gson fills each field from the JSON key named in its annotation; the price and flags such as
 * Approval and FaceAuth are kept as strings, and ppc becomes a nested Ppc object.
 */
package ir.co.quaberex.dastine.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Profile {

    @SerializedName("ProfileName")
    @Expose
    public String ProfileName;
    @SerializedName("Description")
    @Expose
    public String description;
    @SerializedName("SubjectDNConfig")
    @Expose
    public String subjectDNConfig;
    @SerializedName("InputType")
    @Expose
    public String InputType;
    @SerializedName("Approval")
    @Expose
    public String approval;
    @SerializedName("Price")
    @Expose
    public String price;
    /**
     * The key is the lowercase "ppc", unlike the other keys, and Gson matches key names
     * case-sensitively.
     */
    @SerializedName("ppc")
    @Expose
    public Ppc ppc;
    @SerializedName("FaceAuth")
    @Expose
    public String faceAuth;
    @SerializedName("Email")
    @Expose
    public String email;


}
