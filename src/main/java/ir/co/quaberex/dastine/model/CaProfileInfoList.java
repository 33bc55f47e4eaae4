/*
 * Gson maps IsSuccess, ProfileType and the Profile array onto these fields, with each array
 * element read as a Profile.
 */
package ir.co.quaberex.dastine.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CaProfileInfoList {

    @SerializedName("IsSuccess")
    @Expose
    public String isSuccess;
    @SerializedName("ProfileType")
    @Expose
    public String profileType;
    /**
     * Starts as null, so it stays null when the response has no Profile key.
     */
    @SerializedName("Profile")
    @Expose
    public ArrayList<Profile> profile = null;

}
