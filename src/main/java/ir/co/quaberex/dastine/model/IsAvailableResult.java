package ir.co.quaberex.dastine.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IsAvailableResult {
    @SerializedName("Description")
    @Expose
    public String description;
    @SerializedName("IsAvailable")
    @Expose
    public String isAvailable;
}
