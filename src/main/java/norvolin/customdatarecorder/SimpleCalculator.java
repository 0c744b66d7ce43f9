/*
 * Shows a dialog with an expression box prefilled with initialValue, a Compute button that writes
 * the result into a text view, and an angle button that fills the box through Utils.editDMS. Both
 * Compute and OK evaluate through Compute, which uses exp4j and formats the number. OK passes the
 * result to the callback only when it is not null. A failed evaluation shows a toast and leaves
 * the callback uncalled, while the dialog still closes.
 */
package norvolin.customdatarecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.text.DecimalFormat;

/**
 * A calculator dialog: an expression such as 12*(3+4)/2 is worked out with exp4j, and an angle
 * can be entered as degrees, minutes and seconds.
 */
public class SimpleCalculator {

    public static void ShowCalculatorTool(final Activity act, String initialValue, final SimpleCalculatorCallback callback) {
        final View calculatorView = LayoutInflater.from(act).inflate(R.layout.calculator_layout, null);
        final EditText etExpression = calculatorView.findViewById(R.id.editTextExpression);
        final TextView tvResult = calculatorView.findViewById(R.id.textViewResult);

        etExpression.setText(initialValue);

        calculatorView.findViewById(R.id.buttonCompute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure the previous result stays in the text view, and Compute has already
                // shown the toast.
                String result = Compute(act, etExpression.getText().toString());
                if (result != null) tvResult.setText(result);
            }
        });

        // The angle lands in the expression field as decimal degrees
        calculatorView.findViewById(R.id.buttonAngle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.editDMS(act, v, etExpression, false, true, null);
            }
        });

        new AlertDialog.Builder(act)
                .setTitle("Calculator")
                .setView(calculatorView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With a null callback, OK just closes the dialog without evaluating.
                        if (callback != null) {
                            String result = Compute(act, etExpression.getText().toString());
                            if (result != null) callback.onValueComputed(result);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Returns the value of the expression, or null after a toast when it cannot be worked out.
     */
    static String Compute(Activity act, String expression) {
        try {
            // Any exception from building or evaluating, such as an unknown symbol or unbalanced
            // brackets, falls to the catch.
            double value = new ExpressionBuilder(expression).build().evaluate();
            // Keeps up to ten decimal places and drops trailing zeros: 12*(3+4)/2 gives 42 and 1/3
            // gives 0.3333333333.
            return new DecimalFormat("#.##########").format(value);
        } catch (Exception e) {
            Toast.makeText(act, "Could not work out the expression", Toast.LENGTH_LONG).show();
            return null;
        }
    }
}
