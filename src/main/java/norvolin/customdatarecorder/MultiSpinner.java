/*
 * Replaces the spinner's drop-down with a dialog of check boxes. setItems must run first: it
 * stores the items, the text for no choice and the listener, and makes one false flag per item,
 * which performClick and setSelected both rely on. Each tick writes straight into the shared
 * selected array. When the dialog closes, the shown text is rebuilt and the listener receives that
 * same array. After setItems, the adapter holds only one item: the joined text.
 */
package norvolin.customdatarecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner whose list lets several items be chosen. It shows the chosen items joined by ","
 * (the form in which entries store them), or allText when none is chosen.
 */
public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items;
    private boolean[] selected;
    private String allText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selected[which] = isChecked;
                    }
                })
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        ShowSelection();
                        listener.onItemsSelected(selected);
                    }
                })
                .show();
        return true;
    }

    public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
        this.items = items;
        this.allText = allText;
        this.listener = listener;
        // Every choice starts unticked whenever a new item list is given.
        selected = new boolean[items.size()];
        ShowSelection();
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * position must be within the items given to setItems, or the array access throws.
     */
    public void setSelected(int position, boolean bSelected) {
        selected[position] = bSelected;
        ShowSelection();
    }

    private void ShowSelection() {
        String text = "";
        for (int i = 0; i < items.size(); i++) {
            // Joins in item order, not tick order: with items a, b, c and c then a ticked, the
            // text is a,c.
            if (selected[i]) text += (text.isEmpty() ? "" : ",") + items.get(i);
        }
        if (text.isEmpty()) text = allText;
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[]{text}));
    }
}
