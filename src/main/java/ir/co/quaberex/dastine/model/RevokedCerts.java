/*
 * Serializable list of certificate thumbprint strings. add appends without checking for duplicates
 * or null, and getCerts returns the live list, so changes made through it alter this object.
 */
package ir.co.quaberex.dastine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RevokedCerts implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized copies readable while the fields stay
     * compatible.
     */
    private final static long serialVersionUID = 7953912279297289766L;

    List<String> thumbprints = new ArrayList<>();

    public void add(String thumbprint) {
        this.thumbprints.add(thumbprint);
    }

    public List<String> getCerts() {
        return thumbprints;
    }

}
