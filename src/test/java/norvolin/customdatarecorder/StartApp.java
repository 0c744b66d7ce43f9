/*
 * Launches MainActivity under Robolectric and prints to standard output what the first screen
 * shows: the activity title, the category and form spinners, the first text of each row and any
 * alert dialog still showing. The main looper is drained before anything is read, so work posted
 * during start-up is reflected in the output.
 */
package norvolin.customdatarecorder;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way the host does (Robolectric launches MainActivity) and prints what the
 * screen then shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper during setup, so that a dialog shown or spinner
        // selection made after creation exists before the screen is read.
        ShadowLooper.idleMainLooper();

        System.out.println("Title: " + activity.getTitle());
        printSpinner(activity, R.id.textViewCategory, R.id.spinnerCategory);
        printSpinner(activity, R.id.textViewForm, R.id.spinnerForm);
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.VerticalLinearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only LinearLayout children count as rows, and other children of the vertical layout
            // are skipped; each row's first child is taken to be a TextView label.
            if (rows.getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) rows.getChildAt(i);
                System.out.println("Row: " + ((TextView) row.getChildAt(0)).getText());
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog gives null when no dialog was ever shown, and a dismissed dialog is
        // ignored by the isShowing check.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + Shadows.shadowOf(dialog).getTitle());
            System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }

    private static void printSpinner(MainActivity activity, int labelID, int spinnerID) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerID);
        String items = "";
        for (int i = 0; i < spinner.getCount(); i++) {
            // Joins the adapter items with ", " and no leading separator, so items A and B print
            // as "A, B".
            items += (i > 0 ? ", " : "") + spinner.getItemAtPosition(i);
        }
        System.out.println(((TextView) activity.findViewById(labelID)).getText() + ": [" + items + "], selected: " + spinner.getSelectedItem());
    }
}
