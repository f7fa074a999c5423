/*
 * Shows two stacked date pickers and an OK button in a dialog, and reports the chosen day range to
 * a listener. A Builder fills the public fields before the dialog is shown. onCreateView reads
 * those fields to bound and preset both pickers, and onConfirm turns the two picked days into an
 * ordered start and end time before closing.
 */
package com.drarobex.main.dataPickup.widget;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import unnamed.OnDateRangeSelectListener;
import unnamed.PickerType;

/** Dialog picking a date range (start day and end day) between a minimum and a maximum time. */
public class DateScrollerDialog extends DialogFragment {
    public PickerType type = PickerType.DATE;
    /**
     * Earliest and latest selectable time in epoch milliseconds; both pickers get the same bounds
     * when the view is created.
     */
    public long minMillis;
    public long maxMillis;
    /**
     * Times the two pickers open on; only their calendar day in the default time zone is used, so
     * the time of day is dropped.
     */
    public long startMillis;
    public long endMillis;
    public OnDateRangeSelectListener callback;
    public DatePicker startPicker;
    public DatePicker endPicker;

    /**
     * Fills a single dialog instance in place, and build returns that same instance, so one
     * Builder yields one dialog; setters called after build still change it.
     */
    public static class Builder {
        private final DateScrollerDialog dialog = new DateScrollerDialog();

        public Builder setType(PickerType type) {
            dialog.type = type;
            return this;
        }

        public Builder setMinMillis(long millis) {
            dialog.minMillis = millis;
            return this;
        }

        public Builder setMaxMillis(long millis) {
            dialog.maxMillis = millis;
            return this;
        }

        public Builder setRange(long start, long end) {
            dialog.startMillis = start;
            dialog.endMillis = end;
            return this;
        }

        public Builder setCallback(OnDateRangeSelectListener callback) {
            dialog.callback = callback;
            return this;
        }

        public DateScrollerDialog build() {
            return dialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code rather than inflated: start picker, end picker, then the OK
        // button, top to bottom.
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        startPicker = newPicker(startMillis);
        endPicker = newPicker(endMillis);
        root.addView(startPicker);
        root.addView(endPicker);
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> onConfirm());
        root.addView(ok);
        return root;
    }

    private DatePicker newPicker(long millis) {
        DatePicker picker = new DatePicker(getContext());
        picker.setMinDate(minMillis);
        picker.setMaxDate(maxMillis);
        // Splits the epoch time into year, month and day in the default time zone. Calendar months
        // are zero-based, which is what updateDate expects.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return picker;
    }

    /** Start of the first picked day to the end of the last one, the earlier day first. */
    public void onConfirm() {
        // Both days are taken as local midnight, so the pickers may be set in either order:
        // min/max swap them when the start day is the later one. The end adds DAY_IN_MILLIS - 1 =
        // 86,399,999 ms, which gives the last millisecond of that day, and the callback also
        // receives this dialog.
        long startDay = dayStart(startPicker), endDay = dayStart(endPicker);
        if (callback != null) {
            callback.onDateRangeSelect(this, Math.min(startDay, endDay), Math.max(startDay, endDay) + DateUtils.DAY_IN_MILLIS - 1);
        }
        // Runs even when no callback is set, so OK always closes the dialog.
        dismiss();
    }

    private static long dayStart(DatePicker picker) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field first, so the result is midnight at the start of the picked
        // day rather than the current time on that day.
        c.clear();
        c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return c.getTimeInMillis();
    }
}
