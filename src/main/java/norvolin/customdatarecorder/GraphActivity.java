/*
 * Builds a one-screen line graph of the current form's values. onCreate reads the current form ID
 * and the dark-mode choice from the default shared preferences, and picks the first field whose
 * flags have bit 8 set. It then looks up that field's value in each entry and keeps those that
 * parse as doubles. The list goes to GraphView, or a text message is shown when nothing parsed.
 * GraphView fixes the minimum and maximum once, when it is built, and scales every point between
 * them each time it draws.
 */
package norvolin.customdatarecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the numeric values of the form's first field flagged with 8, across the form's entries
 * in their stored order, as a line graph. Values that do not parse as numbers are left out, as in
 * ViewDataActivity.ComputeStats.
 */
public class GraphActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when the key is absent.
        long currentFormID = sharedPref.getLong("CurrentFormID", 0);
        boolean bDarkMode = sharedPref.getBoolean("DarkMode", false);

        MySQLiteHelper db = new MySQLiteHelper(this);

        // Stays null unless some field has bit 8 set. When several are flagged, only the first in
        // the list order is graphed.
        FormField graphField = null;
        List<FormField> listFormFields = db.getAllFormFieldsForForm(currentFormID);
        for (int i = 0; i < listFormFields.size(); i++) {
            // Flag 8 marks fields to graph
            if ((listFormFields.get(i).getFlags() & 8) != 0) {
                graphField = listFormFields.get(i);
                break;
            }
        }

        // With no flagged field the screen closes at once. The return stops the rest of onCreate
        // from running after finish().
        if (graphField == null) {
            Toast.makeText(this, "There are no fields flagged for graphing on this form", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setTitle(graphField.getName());

        List<Double> values = new ArrayList<Double>();
        // Points are drawn in the order of this list.
        List<FormData> formDatas = db.getAllFormsDataForForm(currentFormID);
        for (int j = 0; j < formDatas.size(); j++) {
            String value = db.getFormDataValueForFormDataAndField(formDatas.get(j).getFormDataID(), graphField.getFormFieldID());
            // A value that fails to parse, such as plain text, is dropped, so there can be fewer
            // points than entries.
            try {
                values.add(Double.parseDouble(value));
            } catch (NumberFormatException nfe) {
            }
        }

        // GraphView's constructor reads values.get(0), so an empty list gets a plain message
        // instead of a graph.
        if (values.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("There are no numeric values to graph for " + graphField.getName());
            tv.setTextColor(bDarkMode ? Color.WHITE : Color.BLACK);
            tv.setBackgroundColor(bDarkMode ? Color.BLACK : Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tv.setPadding(10, 10, 10, 10);
            setContentView(tv);
        } else {
            setContentView(new GraphView(this, values, bDarkMode));
        }
    }

    /**
     * Axes, the points joined by a line, and the lowest and highest values beside the y axis.
     */
    static class GraphView extends View {
        final List<Double> values;
        final double min;
        final double max;
        final boolean bDarkMode;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Scans once for the lowest and highest value: for 3, 7, 5 that gives min 3 and max 7. The
         * text size is 16 sp converted to pixels for this display.
         */
        GraphView(Context context, List<Double> values, boolean bDarkMode) {
            super(context);
            this.values = values;
            this.bDarkMode = bDarkMode;
            double lowest = values.get(0);
            double highest = values.get(0);
            for (int i = 1; i < values.size(); i++) {
                lowest = Math.min(lowest, values.get(i));
                highest = Math.max(highest, values.get(i));
            }
            min = lowest;
            max = highest;
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics()));
            paint.setStrokeWidth(3);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(bDarkMode ? Color.BLACK : Color.WHITE);
            int foreground = bDarkMode ? Color.WHITE : Color.BLACK;

            DecimalFormat df = new DecimalFormat("#.##");
            String minText = df.format(min);
            String maxText = df.format(max);
            float textHeight = paint.getTextSize();
            // Leaves room for the wider of the two labels plus 20 px so the labels stay left of
            // the y axis. top and bottom each keep one text height plus 10 px clear.
            float left = Math.max(paint.measureText(minText), paint.measureText(maxText)) + 20;
            float top = textHeight + 10;
            float right = getWidth() - 20;
            float bottom = getHeight() - textHeight - 10;

            // Axes, with the lowest and highest values written beside the y axis
            paint.setColor(foreground);
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
            // Adding half a text height to the baseline sets the max label against the top of the
            // axis. The min label sits with its baseline on the x axis.
            canvas.drawText(maxText, 10, top + textHeight / 2, paint);
            canvas.drawText(minText, 10, bottom, paint);

            // With equal values the line runs across the middle
            double range = max - min;
            int n = values.size();
            float lastX = 0, lastY = 0;
            // A separate line colour is used on the dark background.
            paint.setColor(bDarkMode ? Color.rgb(3, 155, 229) : Color.BLUE);
            for (int i = 0; i < n; i++) {
                // Points are spread evenly from left to right: with 3 values on an axis from 100
                // to 500 they land at 100, 300 and 500. A single value goes in the centre, which
                // also avoids dividing by n - 1 = 0.
                float x = n == 1 ? (left + right) / 2 : left + (right - left) * i / (n - 1);
                // Maps min to bottom and max to top. For example, with min 3, max 7, top 50 and
                // bottom 450, the value 5 maps to 450 - 400 * 2 / 4 = 250.
                float y = range == 0 ? (top + bottom) / 2 : (float) (bottom - (bottom - top) * (values.get(i) - min) / range);
                canvas.drawCircle(x, y, 6, paint);
                // Joins each point to the one before it, so the first point gets only its dot.
                if (i > 0) canvas.drawLine(lastX, lastY, x, y, paint);
                lastX = x;
                lastY = y;
            }
        }
    }
}
