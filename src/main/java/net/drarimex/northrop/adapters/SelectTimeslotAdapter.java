/*
 * Feeds a ListView with timeslots, each showing a day, a time and a radio button. The selection is
 * kept both in each SelectTimeslot's checked flag and in positionSelected, which holds the one
 * selected index or -1. Tapping a row toggles its selection. Every getView passes the selection
 * state to the hosting SelectTimeslotActivity, so the context must be that activity.
 */
package net.drarimex.northrop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.SelectTimeslotActivity;
import net.drarimex.northrop.model.SelectTimeslot;

public class SelectTimeslotAdapter extends BaseAdapter implements ListAdapter {

    private ArrayList<SelectTimeslot> dates;
    private Context context;
    /**
     * -1 means no timeslot is selected.
     */
    private int positionSelected = -1;

    public SelectTimeslotAdapter(Context context, ArrayList<SelectTimeslot> dates) {
        this.dates = dates;
        this.context = context;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int pos) {
        return dates.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.select_callback_date_item, parent, false);
            }

            TextView listDay = view.findViewById(R.id.tv_date);
            listDay.setText(dates.get(position).getDay());

            TextView listTime = view.findViewById(R.id.tv_time);
            listTime.setText(dates.get(position).getTime());

            final RadioButton radioCheckedButton = view.findViewById(R.id.radioCheckedButton);
            // With the radio button not clickable, taps reach the row's listener instead of
            // toggling the radio on its own.
            radioCheckedButton.setClickable(false);

            // Both states are set because a recycled row may still show the previous item's check.
            if (dates.get(position).isChecked()) {
                radioCheckedButton.setChecked(true);
            } else {
                radioCheckedButton.setChecked(false);
            }

            ((SelectTimeslotActivity)context).modifyButton(positionSelected != -1, positionSelected);

            // The modifyButton call above runs on every bind, so each redraw reports the selection
            // again: after tapping row 2 it passes (true, 2), and after tapping row 2 again it
            // passes (false, -1).
            RelativeLayout relativeLayout = view.findViewById(R.id.callback_item);

            // Toggle the selection of this timeslot, keeping at most one selected
            relativeLayout.setOnClickListener(clicked -> {
                if (!radioCheckedButton.isChecked()) {
                    radioCheckedButton.setChecked(true);
                    dates.get(position).setChecked(true);


                    // Unchecks the previous item's flag; its radio on screen updates when
                    // notifyDataSetChanged redraws the list.
                    if (positionSelected != -1)
                        dates.get(positionSelected).setChecked(false);

                    positionSelected = position;

                } else {
                    radioCheckedButton.setChecked(false);
                    dates.get(position).setChecked(false);
                    positionSelected = -1;
                }

                // Redraws every row so the old selection's radio clears and the host activity gets
                // the new state.
                notifyDataSetChanged();
            });

        return view;
    }

}
