/*
 * Builds the contact screen: a translated title, three fixed rows (chat, call screen and a
 * support-call prompt), and one extra row for each kept tab of the app-wide menu. The chat row
 * opens an in-app web page whose address carries the decrypted e-mail, token and language from the
 * "northrop" preferences. chatPageIntent is static and takes its context and preferences as
 * arguments. The support-call row shows a dialog, and its Yes button walks through the phone-state
 * and call permissions before dialing. Extra rows are routed by tab type through openTab, either
 * to an activity or, for news, to the main screen's content area.
 */
package net.drarimex.northrop.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.CallActivity;
import net.drarimex.northrop.activities.ChatActivity;
import net.drarimex.northrop.activities.EmailActivity;
import net.drarimex.northrop.activities.HistoryActivity;
import net.drarimex.northrop.activities.MainActivity;
import net.drarimex.northrop.activities.RequestCallActivity;
import net.drarimex.northrop.activities.SelectTechbarActivity;
import net.drarimex.northrop.activities.VideoSupportActivity;
import net.drarimex.northrop.activities.ViewAllActivity;
import net.drarimex.northrop.activities.WebViewActivity;
import net.drarimex.northrop.model.HomeTab;
import net.drarimex.northrop.utils.Utils;

public class ContactFragment extends Fragment {

    private TextView tv_contact_title;
    private LinearLayout ll_chat, ll_support_call, ll_call;
    /**
     * Host activity, captured in onViewCreated; every click handler and openTab start activities
     * through it.
     */
    private Context mContext;
    private SharedPreferences prefs;

    private final int PHONE_STATUS_REQUEST = 101;
    /**
     * Request code passed with the phone-state permission request in askCallPermissions.
     */
    private final int READ_PHONE_STATE_REQUEST = 102;
    /**
     * Request code passed with the call permission request, from both askCallPermissions and
     * callSupport.
     */
    private final int CALL_PHONE_REQUEST = 103;
    /**
     * Number dialed by callSupport through a tel: URI.
     */
    private final String supportPhone = "+15555550123";

    public ContactFragment() {
        // Required empty public constructor
    }

    public static ContactFragment newInstance() {
        ContactFragment fragment = new ContactFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Iconify.with(new FontAwesomeModule());
        // prefs must be set before initComponents, which reads translations from it.
        prefs = getActivity().getSharedPreferences("northrop", Context.MODE_PRIVATE);

        // The listeners and openTab start activities through this context, so it must be set
        // before initListeners and initMenu run.
        mContext = getActivity();

        initComponents(view);
        initListeners();
        initMenu();
    }

    private void initComponents(final View v) {
        tv_contact_title = v.findViewById(R.id.tv_contact_title);
        tv_contact_title.setText(Utils.getTranslation("Welcome to your Mobile IT Support", prefs));
        ll_chat = v.findViewById(R.id.ll_chat);
        ll_support_call = v.findViewById(R.id.ll_support_call);
        ll_call = v.findViewById(R.id.ll_call);


    }

    private void removeListeners() {
    }


    private void initListeners() {

        // The chat row opens the web chat page built by chatPageIntent.
        ll_chat.setOnClickListener(v -> mContext.startActivity(chatPageIntent(mContext, prefs)));

        ll_call.setOnClickListener(v -> mContext.startActivity(new Intent(mContext, CallActivity.class)));

        // The support-call row does not dial directly; only the dialog's Yes button goes on to the
        // permission checks.
        ll_support_call.setOnClickListener(v -> {
            showAlert("",
                    Utils.getTranslation("northropCallMessage", prefs));
        });


    }

    /**
     * The IT chat page; the chat screen's OK opens it too.
     */
    public static Intent chatPageIntent(Context context, SharedPreferences prefs) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("link",
                "https://support.example/boldchat/client/chat.aspx?user="
                        + Uri.encode(Utils.decrypt(prefs.getString("email", "")), "@")
                        + "&token="
                        + Uri.encode(Utils.decrypt(prefs.getString("token", "")))
                        + "&lng="
                        + Uri.encode(Utils.decrypt(prefs.getString("lang", ""))));
        // The toolbar flag and title travel as extras beside the link; the title comes from string
        // resources, not the stored translations.
        intent.putExtra("toolbar", true);
        intent.putExtra("toolbar_title", context.getString(R.string.it_chat));
        return intent;
    }

    private void initMenu() {
        // tabs is the app-wide menu list itself, so the sort below reorders that shared list in
        // place. The loop that follows walks the same sorted list.
        List<HomeTab> tabs = App._instance.menu;
        // A null or empty menu leaves only the fixed rows.
        if(tabs != null && tabs.size() > 0) {
            Collections.sort(tabs);
            List<HomeTab> filterTabs = new ArrayList<>();
            for(HomeTab h : App._instance.menu){
                // Tabs of type "sys" in any letter case, and tabs whose show order is 0, get no
                // row.
                if(!h.getType().equalsIgnoreCase("sys") && h.getShowOrder() != 0){
                    filterTabs.add(h);
                }
            }
            // One row per kept tab, in show order, below the fixed rows.
            ViewGroup rows = (ViewGroup) ll_call.getParent();
            for(HomeTab h : filterTabs){
                // Each row is inflated against the fixed rows' parent with attachToRoot false, so
                // it gets that parent's layout params. addView then appends it after the existing
                // children.
                TextView row = (TextView) getLayoutInflater().inflate(R.layout.contact_menu_row, rows, false);
                String label = Utils.getTranslation(h.getName(), prefs);
                row.setText(label);
                // The translated label is captured so that a TECHBAR row can pass it on as its
                // toolbar title.
                row.setOnClickListener(v -> openTab(h.getType(), label));
                rows.addView(row);
            }
        }
    }

    /**
     * Opens the screen that the tab's type names; NEWS is shown in the main screen's content area.
     */
    private void openTab(String type, String label) {
        Intent intent;
        // Matching ignores case. For example, type "techbar" becomes "TECHBAR" and opens
        // SelectTechbarActivity with the row's label as the toolbar title.
        switch (type.toUpperCase()) {
            case "CHAT":
                intent = new Intent(mContext, ChatActivity.class);
                break;
            case "CALLBACK":
                intent = new Intent(mContext, RequestCallActivity.class).putExtra("serviceType", "CALLBACK");
                break;
            case "TECHBAR":
                intent = new Intent(mContext, SelectTechbarActivity.class).putExtra("toolbar_title", label);
                break;
            case "EMAIL":
                intent = new Intent(mContext, EmailActivity.class);
                break;
            case "HISTORY":
                intent = new Intent(mContext, HistoryActivity.class);
                break;
            case "TICKETS":
                intent = new Intent(mContext, ViewAllActivity.class);
                break;
            case "VIDEO":
                intent = new Intent(mContext, VideoSupportActivity.class);
                break;
            // The cast requires the host to be MainActivity. Nothing is started here, so the
            // method returns before the startActivity below.
            case "NEWS":
                ((MainActivity) getActivity()).showFragment(NewsFragment.newInstance());
                return;
            // Rows of an unknown type do nothing when tapped.
            default:
                return;
        }
        mContext.startActivity(intent);
    }

    /**
     * Dialing happens only when both permissions are held. A missing phone-state permission is
     * requested and this pass ends there. A missing call permission is requested instead of
     * dialing. Only with both present does callSupport run.
     */
    private void askCallPermissions() {
        if (ContextCompat.checkSelfPermission(mContext.getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.READ_CONTACTS)){
                // This request goes through the activity, so its result is delivered to the
                // activity. The call permission request is made through the fragment instead.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        READ_PHONE_STATE_REQUEST);
            }
        } else {
            if(mContext.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                String permissions[] = {Manifest.permission.CALL_PHONE};
                // Runtime permission requests exist only from API 23, so at or below API 22
                // nothing is requested here.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    requestPermissions(permissions, CALL_PHONE_REQUEST);
                }
            } else {
                callSupport();
            }
        }
    }

    /**
     * Rechecks the call permission on its own, so calling it without the permission requests it
     * rather than dialing.
     */
    private void callSupport() {
        if(mContext.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            String permissions[] = {Manifest.permission.CALL_PHONE};
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                requestPermissions(permissions, CALL_PHONE_REQUEST);
            }
        } else {
            // ACTION_CALL places the call at once, without the dialer confirmation, and it needs
            // the CALL_PHONE permission.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+supportPhone)));
        }
    }

    private void showAlert(String title, String text) {
        // The negative button carries the translated "Yes" label and starts askCallPermissions.
        // The positive button, labeled "No", only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(text)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(Utils.getTranslation("Yes",prefs), (dialog, which) -> askCallPermissions())
                .setPositiveButton(Utils.getTranslation("No",prefs),null).show();
    }



}
