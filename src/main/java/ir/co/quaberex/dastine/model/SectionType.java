/*
 * Enumerates the row kinds; each integer value doubles as a RecyclerView view type.
 */
package ir.co.quaberex.dastine.model;

public enum SectionType {

    CertItem(1);

    private final int value;

    SectionType(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants; an unmatched value returns null, so fromValue(-1) gives
     * null.
     */
    public static SectionType fromValue(int action) {
        for (SectionType t : SectionType.values()) {
            if (t.value == action)
                return (t);
        }
        return (null);
    }

    /**
     * Overloads equals with an int argument; true only when value maps to this constant, and
     * Object.equals stays unchanged.
     */
    public boolean equals(int value) {
        return (this == SectionType.fromValue(value));
    }

    public int getValue() {
        return value;
    }

}
