/*
 * Lays out seven equal-width day cells in a row and redraws them for the Monday-first week around
 * the selected date. setSelectedDate labels each cell with a translated short day name and day of
 * month and highlights the cell matching the selected date. A tap rebuilds the date from the cell
 * index and the stored selectedDate, selects it and then tells the listener. The constructor
 * selects today, so selectedDate is set before any tap.
 */
package net.drarimex.northrop.ui.weekcalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

import java.util.Locale;

import net.drarimex.northrop.R;
import net.drarimex.northrop.utils.Utils;

/**
 * A strip of the seven days (Monday to Sunday) of the selected date's week. The selected day is
 * highlighted; tapping a day selects it and reports it to the listener.
 */
public class WeekCalendar extends LinearLayout {

    public interface OnDateClickListener {
        void onDateClick(DateTime dateTime);
    }

    private final TextView[] days = new TextView[DateTimeConstants.DAYS_PER_WEEK];
    private ColorStateList defaultTextColors;
    private DateTime selectedDate;
    private OnDateClickListener listener;

    public WeekCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < days.length; i++) {
            TextView day = new TextView(context);
            day.setGravity(Gravity.CENTER);
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            day.setPadding(0, padding, 0, padding);
            final int index = i;
            day.setOnClickListener(v -> onDayClicked(index));
            // Width 0 with weight 1 splits the row evenly among the seven cells.
            addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            days[i] = day;
        }
        // Captured before any highlight, so a cell that was white can later return to the theme's
        // colors.
        defaultTextColors = days[0].getTextColors();
        setSelectedDate(new DateTime());
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the week holding date, with date highlighted.
     */
    public void setSelectedDate(DateTime date) {
        selectedDate = date;
        SharedPreferences prefs = getContext().getSharedPreferences("northrop", Context.MODE_PRIVATE);
        // Joda's withDayOfWeek stays in the same ISO week, so a Sunday goes back six days to its
        // Monday.
        DateTime monday = date.withDayOfWeek(DateTimeConstants.MONDAY);
        for (int i = 0; i < days.length; i++) {
            DateTime day = monday.plusDays(i);
            // English short day names are the translation keys, as on the request screen
            String name = Utils.getTranslation(day.dayOfWeek().getAsShortText(Locale.ENGLISH), prefs);
            days[i].setText(name + "\n" + day.getDayOfMonth());

            // Compares calendar days only, so the time of day in date does not matter.
            boolean selected = day.toLocalDate().equals(date.toLocalDate());
            days[i].setSelected(selected);
            days[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            if (selected) {
                days[i].setTextColor(Color.WHITE);
                days[i].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            } else {
                days[i].setTextColor(defaultTextColors);
                days[i].setBackground(null);
            }
        }
    }

    private void onDayClicked(int index) {
        // Example: with Wednesday the 10th selected, index 4 gives Monday the 8th plus 4 days,
        // Friday the 12th.
        DateTime day = selectedDate.withDayOfWeek(DateTimeConstants.MONDAY).plusDays(index);
        setSelectedDate(day);
        // Called after the redraw, so the listener already sees the new selection.
        if (listener != null) listener.onDateClick(day);
    }
}
