/*
 * Mutable bean for one subject DN field with the same shape as SubjectAltItem: field name, current
 * value, default value and modifiable and required flags, none checked here.
 */
package ir.co.quaberex.dastine.model;

public class SubjectItem {
    private String subjectDnField;
    private String value;
    private String defaultValue;
    /**
     * Both flags start false and the strings start null, so a new item is neither modifiable nor
     * required until its setters run.
     */
    private boolean isModifiable;
    private boolean isRequired;

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getSubjectDnField() {
        return subjectDnField;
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

    public void setSubjectDnField(String subjectDnField) {
        this.subjectDnField = subjectDnField;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
