/*
 * One adapter row made of a SectionType, a data object and an optional extra object. The static
 * CertItem factories build rows tagged CertItem from one certificate or from a collection, and
 * callers outside the package must use them because the constructor is package-private.
 */
package ir.co.quaberex.dastine.model;

import java.util.ArrayList;
import java.util.Collection;

import prirobex.X509Certificate2;

public class Section {

    SectionType type;
    Object data;
    Object extraObject;

    /**
     * Package-private, so other packages create rows only through the factories.
     */
    Section(SectionType t, Object d, Object e) {
        type = t;
        data = d;
        extraObject = e;
    }

    public static Section CertItem(X509Certificate2 c) {
        return (CertItem(c, null));
    }

    public static Section CertItem(X509Certificate2 c, Object e) {
        return (new Section(SectionType.CertItem, c, e));
    }

    public static ArrayList<Section> CertItem(Collection<X509Certificate2> collection) {
        return (CertItem(collection, null));
    }

    /**
     * Every created section shares the same extra object e; an empty collection gives an empty
     * list, and a null collection throws NullPointerException in the loop.
     */
    public static ArrayList<Section> CertItem(Collection<X509Certificate2> collection, Object e) {

        ArrayList<Section> al = new ArrayList<>();
        for (X509Certificate2 cert : collection)
            al.add(new Section(SectionType.CertItem, cert, e));
        return al;
    }

    public Object getData() {
        return data;
    }

    public Object getExtraObject() {
        return extraObject;
    }

    public SectionType getType() {
        return type;
    }

    /**
     * GenericRecyclerAdapter casts the data of CertItem rows to X509Certificate2, so replacement
     * data must keep that type.
     */
    public void setData(Object data) {
        this.data = data;
    }

    public void setExtraObject(Object extraObject) {
        this.extraObject = extraObject;
    }

    public void setType(SectionType type) {
        this.type = type;
    }
}
