/*
 * Feeds a RecyclerView with history entries, each shown as a translated title, an icon, a date and
 * a time. onBindViewHolder chooses the title key and icon from the entry's action type, and for
 * callbacks also from its status. It then converts the UTC device timestamp to "yyyy-MM-dd HH:mm"
 * and splits that into the date and time fields. Rows are read straight from the list passed in,
 * so changes to that list must be followed by a notify call to show up.
 */
package net.drarimex.northrop.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.drarimex.northrop.R;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.utils.Utils;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {

    private Context mContext;

    private SharedPreferences prefs ;

    /**
     * Each holder looks up its four child views once, when its row is inflated, so binding does
     * not search the view tree again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView title, date, time;
        private ImageView img;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_hh_type);
            date = view.findViewById(R.id.tv_hh_date);
            time = view.findViewById(R.id.tv_hh_time);
            img = view.findViewById(R.id.iv_hh_image);
        }
    }

    private List<History> mHistories;

    public HistoryAdapter(Context mContext, SharedPreferences prefs , List<History> mHistories) {
        this.mContext = mContext;
        this.mHistories = mHistories;
        this.prefs = prefs;
    }

    @Override
    public HistoryAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_home, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HistoryAdapter.MyViewHolder holder, final int position) {

        // Only these four action types set a title and icon.
        switch (mHistories.get(position).getActionType()) {
            case "callback":
                holder.title.setText(Utils.getTranslation("Callbackscheduled", prefs));

                // The status check is case-sensitive, so any status other than exactly "SUCCESS"
                // shows the cancelled icon.
                if(mHistories.get(position).getStatus().equals("SUCCESS"))
                    holder.img.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_callback_contact));
                else
                    holder.img.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_callback_cancelled));
                break;

            case "chat":
                holder.title.setText(Utils.getTranslation("Chatwithanagent", prefs));
                holder.img.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_chat));
                break;

            case "talk":
                holder.title.setText(Utils.getTranslation("Talkwithanagent", prefs));
                holder.img.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_call));
                break;

            case "techbar":
                holder.title.setText(Utils.getTranslation("ScheduleWithTechBar", prefs));
                holder.img.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_techbar));
                break;
        }

        // The converted string is split on its single space into a date part and an "HH:mm" part.
        String[] dateTime = Utils.convertDateStringToFormatFromUTC(mHistories.get(position).getDeviceDatetime(),
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm").split(" ");

        // When the converted string has no space, the date and time views are left unset.
        if (dateTime.length >= 2) {

            holder.date.setText(dateTime[0]);

            String[] time = dateTime[1].split(":");

            if (time.length >= 2) {
                String offset = " am";
                // The hour stays in 24-hour form and only the suffix changes: "09:30" shows as
                // "09:30 am", "12:00" as "12:00 pm" and "14:05" as "14:05 pm".
                if (Integer.parseInt(time[0]) >= 12) {
                    offset = " pm";
                }
                holder.time.setText(time[0] + ":" + time[1] + offset);
            }
        }
    }


    @Override
    public int getItemCount() {
        return mHistories.size();
    }
}
