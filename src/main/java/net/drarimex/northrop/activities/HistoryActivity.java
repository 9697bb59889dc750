/*
 * Lists the user's past requests and opens one in the detail screen when it is tapped. onCreate
 * wires the views and binds an adapter to an initially empty list. onResume fetches the records on
 * every resume, so the list refreshes when the user returns from the detail screen. The adapter
 * and the fetch share one history list, which is cleared and refilled in place so the adapter
 * keeps its reference.
 */
package net.drarimex.northrop.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.ArrayList;
import java.util.List;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.adapters.HistoryListAdapter;
import net.drarimex.northrop.model.CallbackHistoryTable;
import net.drarimex.northrop.model.History;
import net.drarimex.northrop.rest.RestClient;
import net.drarimex.northrop.ui.ToastCV;
import net.drarimex.northrop.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HistoryActivity extends BaseActivity {

    private ListView listView;
    private TextView toolbar_title;
    private TextView tv_noHistory;
    private List<History> history;
    private HistoryListAdapter adapter;
    private Context mContext;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Iconify.with(new FontAwesomeModule());

        mContext = this;
        prefs = getSharedPreferences("northrop", MODE_PRIVATE);

        initComponents();
        initListeners();
        initData();
    }

    private void initComponents() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);

        listView = findViewById(R.id.listView);
        tv_noHistory = findViewById(R.id.noHistory);
        // Starts with the list shown and the empty message hidden; the fetch result decides which
        // one stays visible.
        listView.setVisibility(View.VISIBLE);
        tv_noHistory.setVisibility(View.GONE);
    }

    private void initListeners() {
        // The position indexes the same list the adapter shows. The tapped record is passed whole
        // as a Serializable under the key history, which HistoryDetailActivity reads back.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(mContext, HistoryDetailActivity.class);
            History h = history.get(position);

            Bundle b = new Bundle();
            b.putSerializable("history", h);
            intent.putExtras(b);
            startActivity(intent);
        });
    }

    private void initData() {
        toolbar_title.setText(Utils.getTranslation("History", prefs));
        tv_noHistory.setText(Utils.getTranslation("Thereisnodatarecorded", prefs));

        // Created once here and only changed in place afterwards; assigning a new list would
        // detach it from the adapter.
        history = new ArrayList<>();
        adapter = new HistoryListAdapter(history, this);
        listView.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so changes made on the detail screen
        // show up on return.
        RestClient restClient = new RestClient();

        progress.show();

        // Sends the action name, the decrypted token, phone number and email, and the company from
        // App.
        restClient.getApiService()
                .getHistoryOneContact("GetHistoryOneContact",
                        Utils.decrypt(prefs.getString("token", "")),
                        App._instance.company,
                        Utils.decrypt(prefs.getString("phoneNumber", "")),
                        Utils.decrypt(prefs.getString("email", "")), new Callback<CallbackHistoryTable>() {
                            @Override
                            public void success(CallbackHistoryTable historyTable, Response response) {
                                // Clearing first means a reply without a table leaves no rows from
                                // an earlier fetch in the list.
                                history.clear();

                                // Only a null table switches to the no-data message; an empty
                                // table keeps the list visible with no rows.
                                if (historyTable.getTable() != null) {
                                    history.addAll(historyTable.getTable());
                                    adapter.notifyDataSetChanged();
                                    listView.setVisibility(View.VISIBLE);
                                    tv_noHistory.setVisibility(View.GONE);
                                } else {
                                    listView.setVisibility(View.GONE);
                                    tv_noHistory.setVisibility(View.VISIBLE);
                                }

                                progress.dismiss();

                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // On failure the previous rows stay in place and only a
                                // connectivity toast is shown.
                                progress.dismiss();
                                ToastCV.makeDarkAndShow(HistoryActivity.this, R.string.error_poor_connectivity);
                            }
                        });
    }

    @Override
    public void onBackPressed() {
        Intent returnInt = new Intent(this, MainActivity.class);
        startActivity(returnInt);
        finish();
    }
}
