package norvolin.customdatarecorder;

/**
 * Receives the value worked out by the calculator or entered in the degrees dialog.
 */
public interface SimpleCalculatorCallback {
    void onValueComputed(String value);
}
