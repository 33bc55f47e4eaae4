/*
 * Mutable bean for one subject alternative name field: its name, current value, default value and
 * modifiable and required flags. No logic links these values, so enforcing that required fields
 * are filled or unmodifiable ones keep their default falls to the callers.
 */
package ir.co.quaberex.dastine.model;

public class SubjectAltItem {
    private String subjectAltField;
    private String value;
    private String defaultValue;
    /**
     * Both flags start false and the strings start null, so a new item is neither modifiable nor
     * required until set.
     */
    private boolean isModifiable;
    private boolean isRequired;

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getSubjectAltField() {
        return subjectAltField;
    }

    public String getValue() {
        return value;
    }

    public boolean isModifiable() {
        return isModifiable;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setModifiable(boolean modifiable) {
        isModifiable = modifiable;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public void setSubjectAltField(String subjectAltField) {
        this.subjectAltField = subjectAltField;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
