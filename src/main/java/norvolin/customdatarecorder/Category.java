/*
 * Holds one category's ID and name in plain mutable fields, with a toString that prints both.
 */
package norvolin.customdatarecorder;

/**
 * A row of the Categories table: a named group of forms.
 */
public class Category {
    private long categoryID;
    private String name;

    public Category() {
    }

    /**
     * Sets only the name; categoryID stays 0 until setCategoryID is called.
     */
    public Category(String name) {
        this.name = name;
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

    @Override
    public String toString() {
        return "Category [id=" + categoryID + ", name=" + name + "]";
    }
}
