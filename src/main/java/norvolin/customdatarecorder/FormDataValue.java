/*
 * Links one field to one entry by their two IDs and holds that field's value. Every value is a
 * string whatever the field's type, so a reader that needs a number parses it itself.
 */
package norvolin.customdatarecorder;

/**
 * A row of the FormDataValues table: the value of one field in one entry.
 */
public class FormDataValue {
    private long formDataValueID;
    private long formDataID;
    private long formFieldID;
    /**
     * Kept as text for every field type. GraphActivity parses it with Double.parseDouble and skips
     * values that are not numbers.
     */
    private String value;

    public FormDataValue() {
    }

    /**
     * Leaves formDataValueID at 0 until setFormDataValueID is called.
     */
    public FormDataValue(long formDataID, long formFieldID, String value) {
        this.formDataID = formDataID;
        this.formFieldID = formFieldID;
        this.value = value;
    }

    public long getFormDataValueID() {
        return formDataValueID;
    }

    public void setFormDataValueID(long formDataValueID) {
        this.formDataValueID = formDataValueID;
    }

    public long getFormDataID() {
        return formDataID;
    }

    public void setFormDataID(long formDataID) {
        this.formDataID = formDataID;
    }

    public long getFormFieldID() {
        return formFieldID;
    }

    public void setFormFieldID(long formFieldID) {
        this.formFieldID = formFieldID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "FormDataValue [id=" + formDataValueID + ", formDataID=" + formDataID + ", formFieldID=" + formFieldID
                + ", value=" + value + "]";
    }
}
