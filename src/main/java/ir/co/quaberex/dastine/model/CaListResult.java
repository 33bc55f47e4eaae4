/*
 * Gson maps the JSON keys IsSuccess and CAList onto these public fields; the success flag arrives
 * as a string.
 */
package ir.co.quaberex.dastine.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CaListResult {
    @SerializedName("IsSuccess")
    @Expose
    public String isSuccess;
    @SerializedName("CAList")
    @Expose
    public String[] cAList;


}
