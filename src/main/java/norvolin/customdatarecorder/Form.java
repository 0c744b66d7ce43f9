/*
 * Carries one form design's values: its own ID, the ID of the category it belongs to, a name, a
 * description, a display order and an int of flags. Each is read and written through a plain
 * getter and setter, with no checks on range or null.
 */
package norvolin.customdatarecorder;

/**
 * A row of the Forms table: a form design that belongs to a category.
 */
public class Form {
    private long formID;
    private long categoryID;
    private String name;
    private String description;
    private int order;
    private int flags;

    public Form() {
    }

    /**
     * Fills every field except formID, which keeps the Java default of 0 until setFormID is
     * called.
     */
    public Form(long categoryID, String name, String description, int order, int flags) {
        this.categoryID = categoryID;
        this.name = name;
        this.description = description;
        this.order = order;
        this.flags = flags;
    }

    public long getFormID() {
        return formID;
    }

    public void setFormID(long formID) {
        this.formID = formID;
    }

    public long getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(long categoryID) {
        this.categoryID = categoryID;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Prints all six fields, the ID first, in declaration order.
     */
    @Override
    public String toString() {
        return "Form [id=" + formID + ", categoryID=" + categoryID + ", name=" + name + ", description=" + description
                + ", order=" + order + ", flags=" + flags + "]";
    }
}
