/*
 * One line of a bill, shown as an inflated row view or written into a delimited string.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;

public class BillRow {
    public String code = "";
    public String text = "";
    public String value = "";
    public String sum = "";

    public BillRow() {
    }

    public BillRow(String rCode) {
        code = rCode;
    }

    public View getRow(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row;
        // An empty value selects the short layout, which has no value field, so valueText is
        // looked up only in the full layout.
        if ("".equals(value)) {
            row = inflater.inflate(R.layout.bill_row_short, null);
        } else {
            row = inflater.inflate(R.layout.bill_row, null);
            ((TextView) row.findViewById(R.id.valueText)).setText(value);
        }

        ((TextView) row.findViewById(R.id.textText)).setText(text);
        ((TextView) row.findViewById(R.id.sumText)).setText(sum);
        return row;
    }

    /**
     * Produces "|code=text=value=sum", where each "=" or "|" inside a field gets a leading "!", so
     * rows can be joined back to back. For example code "A=B", text "Fare", value "", sum "10"
     * gives "|A!=B=Fare==10". All four fields must be non-null.
     */
    public String getBillExtra() {
        return "|" + code.replace("=", "!=").replace("|", "!|") + "=" + text.replace("=", "!=").replace("|", "!|") + "=" + value.replace("=", "!=").replace("|", "!|") + "=" + sum.replace("=", "!=").replace("|", "!|");
    }

}
