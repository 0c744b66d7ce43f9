package norvolin.customdatarecorder;

/**
 * A spinner item: the label it shows and the database ID it stands for.
 */
public class MySpinnerData {
    public String label;
    public long value;

    public MySpinnerData(String label, long value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
