/*
 * Feeds a ListView with history rows that show an icon, a calendar date, a time and a subject.
 * getView reuses a recycled row when it can and clears any leftover icon tint. It then picks the
 * icon from the action type and, for callbacks and techbar entries, from the status. The UTC
 * request time is reformatted as "MMM, dd, yyyy HH:mm", the month name is translated through the
 * stored preferences, and the time is shown separately.
 */
package net.drarimex.northrop.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarimex.northrop.R;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.utils.Utils;

public class HistoryListAdapter extends BaseAdapter implements ListAdapter {

    private List<History> list = new ArrayList<>();
    private Context context;

    public HistoryListAdapter(List<History> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.history_row, parent, false);
        }

        ImageView historyIcon = view.findViewById(R.id.history_icon);
        // A recycled row may still carry the tint of an unsuccessful techbar item.
        historyIcon.clearColorFilter();

        String action = list.get(position).getActionType();

        // Translations are looked up in the "northrop" preferences, which are fetched again for
        // each row.
        SharedPreferences prefs = context.getSharedPreferences("northrop", Context.MODE_PRIVATE);

        if (action.contentEquals("email")) {
            historyIcon.setImageDrawable(Utils.getResDrawable(R.drawable.ic_envelope));
        } else if (action.contentEquals("chat")) {
            historyIcon.setImageDrawable(Utils.getResDrawable(R.drawable.ic_chat));
        } else if (action.contentEquals("talk")) {
            historyIcon.setImageDrawable(Utils.getResDrawable(R.drawable.ic_call));
        } else if (action.contentEquals("callback")) {
            historyIcon.setImageDrawable(Utils.getResDrawable(R.drawable.ic_callback_contact));
            // This status check ignores case, so "SUCCESS" and "success" both keep the contact
            // icon; any other value swaps in the cancelled icon.
            if(!list.get(position).getStatus().toLowerCase().equals("success"))
                historyIcon.setImageDrawable(Utils.getResDrawable(R.drawable.ic_callback_cancelled));
        } else if (action.contentEquals("techbar")) {
            historyIcon.setImageDrawable(Utils.getResDrawable(R.drawable.ic_techbar));
            // An unsuccessful techbar entry keeps its icon but is tinted with the primary colour,
            // which is why every bind clears the filter first.
            if(!list.get(position).getStatus().toLowerCase().equals("success"))
                historyIcon.setColorFilter(Utils.getResColor(R.color.colorPrimary));
        }

        String date = Utils.convertDateStringToFormatFromUTC(list.get(position).getRequestDateTime(), "yyyy-MM-dd HH:mm:ss", "MMM, dd, yyyy HH:mm");

        // Removes any period, such as one that follows an abbreviated month name.
        if (date.contains("."))
            date = date.replace(".", "");

        // Cutting the last six characters drops " HH:mm". For a 19-character "MMM, dd, yyyy
        // HH:mm", that leaves "MMM, dd, yyyy", and splitting it on commas gives the month, " dd"
        // and " yyyy".
        String[] calendarArray = Utils.firstLetterToUpper(date.substring(0, date.length() - 6)).split(",");

        // Only the month piece is used as a translation key; the other pieces keep their leading
        // spaces, so joining with bare commas gives back the ", dd, yyyy" spacing.
        String cal = Utils.getTranslation(calendarArray[0], prefs) + "," + calendarArray[1] + "," + calendarArray[2];

        // The last five characters are the 24-hour "HH:mm" time.
        String time = date.substring(date.length() - 5);

        TextView listCalendar = view.findViewById(R.id.history_cal);
        TextView listTime = view.findViewById(R.id.history_time);

        listCalendar.setText(cal);
        listTime.setText(time);

        String subject = list.get(position).getSubject();

        TextView listMessage = view.findViewById(R.id.history_message);
        listMessage.setText(subject);

        return view;
    }

}
