// Stand-in for the SmoothDateRangePicker library's
// com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment: a plain dialog with a
// start and an end DatePicker. OK reports the picked range (month zero-based, end never before
// start); Cancel reports nothing.
package com.leavjenn.smoothdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Both pickers are built anew in onCreateDialog, and only the start picker watches for changes:
 * when a new start date passes the end date, the end picker jumps to it. Moving the end picker
 * earlier than the start is not corrected in the dialog. Instead, OK sends the start date as both
 * ends.
 */
public class SmoothDateRangePickerFragment extends DialogFragment {

    public interface OnDateRangeSetListener {
        void onDateRangeSet(SmoothDateRangePickerFragment view,
                            int yearStart, int monthStart, int dayStart,
                            int yearEnd, int monthEnd, int dayEnd);
    }

    private OnDateRangeSetListener listener;
    private DatePicker startPicker;
    private DatePicker endPicker;

    public SmoothDateRangePickerFragment() {
    }

    public static SmoothDateRangePickerFragment newInstance(OnDateRangeSetListener listener) {
        SmoothDateRangePickerFragment fragment = new SmoothDateRangePickerFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        startPicker = new DatePicker(getActivity());
        endPicker = new DatePicker(getActivity());
        startPicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                if (endIsBeforeStart()) {
                    endPicker.updateDate(year, month, day);
                }
            }
        });

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(startPicker);
        layout.addView(endPicker);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);

        return new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportRange();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private boolean endIsBeforeStart() {
        if (endPicker.getYear() != startPicker.getYear()) {
            return endPicker.getYear() < startPicker.getYear();
        }
        if (endPicker.getMonth() != startPicker.getMonth()) {
            return endPicker.getMonth() < startPicker.getMonth();
        }
        return endPicker.getDayOfMonth() < startPicker.getDayOfMonth();
    }

    private void reportRange() {
        if (listener == null) {
            return;
        }
        int yearStart = startPicker.getYear();
        int monthStart = startPicker.getMonth();
        int dayStart = startPicker.getDayOfMonth();
        if (endIsBeforeStart()) {
            listener.onDateRangeSet(this, yearStart, monthStart, dayStart, yearStart, monthStart, dayStart);
        } else {
            listener.onDateRangeSet(this, yearStart, monthStart, dayStart,
                    endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth());
        }
    }
}
