/*
 * Gson model of an update response: each String field reads the JSON key of the same name, Expose
 * keeps it when Gson handles only exposed fields, and missing keys stay null.
 */
package taldabex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateServiceResult {

    @SerializedName("lastVersion")
    @Expose
    public String lastVersion;
    @SerializedName("tag")
    @Expose
    public String tag;
    @SerializedName("attribute")
    @Expose
    public String attribute;
    @SerializedName("lastDescription")
    @Expose
    public String lastDescription;
    @SerializedName("currentVersion")
    @Expose
    public String currentVersion;
    @SerializedName("currentDescription")
    @Expose
    public String currentDescription;

}
