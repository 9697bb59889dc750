/*
 * Stand-in for com.github.florent37:singledateandtimepicker (not served here), with only the
 * builder members RequestCallActivity calls. It shows a real time picker: an hour wheel and a
 * minute wheel stepped by minutesStep, starting at the default date's time, and hands the
 * picked date (the default date's day with the picked time) to the listener on OK.
 */
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(View picker);
    }

    public static class Builder {
        private final Context context;
        private int minutesStep = 1;
        private Date defaultDate = new Date();
        private String title;
        private Listener listener;
        private DisplayListener displayListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder minutesStep(int minutesStep) {
            this.minutesStep = minutesStep;
            return this;
        }

        // Only the time is picked here, so whether days show makes no difference.
        public Builder displayDays(boolean displayDays) {
            return this;
        }

        // Look only: the picker is shown as a plain dialog.
        public Builder bottomSheet() {
            return this;
        }

        public Builder curved() {
            return this;
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder displayListener(DisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        public void display() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(defaultDate);
            NumberPicker hours = new NumberPicker(context);
            hours.setMinValue(0);
            hours.setMaxValue(23);
            hours.setValue(calendar.get(Calendar.HOUR_OF_DAY));
            // The minute wheel holds 0, step, 2*step, ... below 60.
            NumberPicker minutes = new NumberPicker(context);
            String[] values = new String[(59 / minutesStep) + 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = String.format("%02d", i * minutesStep);
            }
            minutes.setMinValue(0);
            minutes.setMaxValue(values.length - 1);
            minutes.setDisplayedValues(values);
            minutes.setValue(Math.min(calendar.get(Calendar.MINUTE) / minutesStep, values.length - 1));
            LinearLayout picker = new LinearLayout(context);
            picker.addView(hours);
            picker.addView(minutes);
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(picker)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        calendar.set(Calendar.HOUR_OF_DAY, hours.getValue());
                        calendar.set(Calendar.MINUTE, minutes.getValue() * minutesStep);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        if (listener != null) {
                            listener.onDateSelected(calendar.getTime());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            if (displayListener != null) {
                displayListener.onDisplayed(picker);
            }
        }
    }
}
