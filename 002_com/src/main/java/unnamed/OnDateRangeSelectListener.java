/*
 * Receives the dialog together with the chosen range's lower and upper time values.
 */
package unnamed;

import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

public interface OnDateRangeSelectListener {
    void onDateRangeSelect(DateScrollerDialog dialog, long minTime, long maxTime);
}
