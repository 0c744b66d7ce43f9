package norvolin.customdatarecorder;

/**
 * A pair of strings, such as a field's type and subtype.
 */
public class TwoStrings {
    public String s1;
    public String s2;

    public TwoStrings(String s1, String s2) {
        this.s1 = s1;
        this.s2 = s2;
    }
}
