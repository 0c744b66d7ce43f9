/*
 * Describes one field of a form design: the form it belongs to, its name and description, a type
 * with a subtype, a position, an options string and a bit set of flags. Readers test single bits
 * by masking, as GraphActivity does with flags & 8. Several bits can be set together:
 * EditFormActivityTest expects a field with stats and graph ticked to store 2 + 8 = 10.
 */
package norvolin.customdatarecorder;

/**
 * A row of the FormFields table: one field of a form. Flags are bits: 1 optional, 2 stats,
 * 4 sorting, 8 graph, 16 controller.
 */
public class FormField {
    private long formFieldID;
    private long formID;
    private String name;
    private String description;
    /**
     * Paired with subtype to describe the input. The designer stores pairs such as text/double and
     * spinner/multi, and stores date with an empty subtype.
     */
    private String type;
    private String subtype;
    private int isFormIdentifier;
    private int order;
    /**
     * Its format depends on type. The tests store list items split by |, such as red|green|blue,
     * and for autoindex a comma-separated string kept exactly as typed.
     */
    private String options;
    /**
     * Bits as listed in the class comment. Only one field of a form keeps bit 4, as
     * EditFormActivityTest checks.
     */
    private int flags;

    public FormField() {
    }

    /**
     * Fills every field except formFieldID, which stays 0 until setFormFieldID is called.
     */
    public FormField(long formID, String name, String description, String type, String subtype, int isFormIdentifier,
                     int order, String options, int flags) {
        this.formID = formID;
        this.name = name;
        this.description = description;
        this.type = type;
        this.subtype = subtype;
        this.isFormIdentifier = isFormIdentifier;
        this.order = order;
        this.options = options;
        this.flags = flags;
    }

    public long getFormFieldID() {
        return formFieldID;
    }

    public void setFormFieldID(long formFieldID) {
        this.formFieldID = formFieldID;
    }

    public long getFormID() {
        return formID;
    }

    public void setFormID(long formID) {
        this.formID = formID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public int getIsFormIdentifier() {
        return isFormIdentifier;
    }

    public void setIsFormIdentifier(int isFormIdentifier) {
        this.isFormIdentifier = isFormIdentifier;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        // Leaves out description and isFormIdentifier.
        return "FormField [id=" + formFieldID + ", formID=" + formID + ", name=" + name + ", type=" + type
                + ", subtype=" + subtype + ", order=" + order + ", options=" + options + ", flags=" + flags + "]";
    }
}
