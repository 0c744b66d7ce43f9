/*
 * Holds one recorded entry: its own ID, the ID of the form it was recorded against, the created
 * and modified stamps as text, and the user. All of them are read and written through plain
 * getters and setters.
 */
package norvolin.customdatarecorder;

/**
 * A row of the FormData table: one entry recorded against a form.
 */
public class FormData {
    private long formDataID;
    private long formID;
    private String created;
    private String modified;
    private String user;

    public FormData() {
    }

    /**
     * Sets everything except formDataID, which stays 0 until setFormDataID is called. Both stamps
     * are stored exactly as given, with no parsing or check.
     */
    public FormData(long formID, String created, String modified, String user) {
        this.formID = formID;
        this.created = created;
        this.modified = modified;
        this.user = user;
    }

    public long getFormDataID() {
        return formDataID;
    }

    public void setFormDataID(long formDataID) {
        this.formDataID = formDataID;
    }

    public long getFormID() {
        return formID;
    }

    public void setFormID(long formID) {
        this.formID = formID;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "FormData [id=" + formDataID + ", formID=" + formID + ", created=" + created + ", modified=" + modified
                + ", user=" + user + "]";
    }
}
