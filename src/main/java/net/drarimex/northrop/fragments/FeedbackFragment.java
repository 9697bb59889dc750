/*
 * Shows a feedback page in an embedded browser, signed in with the decrypted e-mail and token from
 * the "northrop" preferences. Two web views share the screen: the main page loads into
 * wb_feedback, and any link followed there is diverted into wb_item, which is swapped into view.
 * onBackPressed first walks back through wb_item's history, then returns to the main page, then
 * walks back through wb_feedback's history, and reports whether it used the press. One loading
 * dialog is shown around loads and dismissed when either view finishes a page.
 */
package net.drarimex.northrop.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.drarimex.northrop.R;
import net.drarimex.northrop.ui.ConnectionDialog;
import net.drarimex.northrop.ui.LoadingDialog;
import net.drarimex.northrop.utils.Utils;

public class FeedbackFragment extends Fragment {

    private Context mContext;
    private WebView wb_feedback, wb_item;
    private final String SELF_HELP_URL = "https://support.example/servicenow/views/client/contact/contact.html";
    private LoadingDialog progress;
    private SharedPreferences prefs;

    public FeedbackFragment() {
        // Required empty public constructor
    }

    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The context is captured here, before onViewCreated builds the loading dialog with it.
        mContext = getContext();
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = new LoadingDialog(mContext);
        prefs = getActivity().getSharedPreferences("northrop", Context.MODE_PRIVATE);
        initComponents(view);
        initData();
        // loadWebView runs after initData, so the settings and clients are in place before the
        // first load.
        loadWebView();
    }


    private void loadWebView(){
        progress.show();
        // Offline, the connection dialog is given loadWebView as its callback. The loading dialog
        // is closed because no page load will finish to close it.
        if(Utils.isNetworkConnected(mContext)) {
            wb_feedback.loadUrl(SELF_HELP_URL
                    + "?user="
                    + Uri.encode(Utils.decrypt(prefs.getString("email", "")), "@")
                    + "&token="
                    + Uri.encode(Utils.decrypt(prefs.getString("token", ""))));
        } else {
            ConnectionDialog.showConnectionDialog(mContext, FeedbackFragment.this::loadWebView);
            progress.dismiss();
        }
    }
    private void initComponents(final View v) {
        TextView tv_feedback_title = v.findViewById(R.id.tv_feedback_title);
        tv_feedback_title.setText(Utils.getTranslation("Feedback",prefs));
        wb_feedback = v.findViewById(R.id.wb_feedback);
        wb_item = v.findViewById(R.id.wb_item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initData() {
        wb_feedback.getSettings().setJavaScriptEnabled(true);
        wb_feedback.getSettings().setLoadWithOverviewMode(true);
        wb_feedback.getSettings().setUseWideViewPort(true);
        wb_feedback.getSettings().setDomStorageEnabled(true);
        wb_feedback.setWebViewClient(new MyBrowser());

        // wb_item's client does not override URL loading, so links inside it keep navigating
        // within wb_item.
        wb_item.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.dismiss();
            }
        });

        wb_item.getSettings().setJavaScriptEnabled(true);
        wb_item.getSettings().setLoadWithOverviewMode(true);
        wb_item.getSettings().setUseWideViewPort(true);
        progress.show();
    }

    /**
     * For the host to call on back. It returns true when it used the press, by going back or by
     * closing wb_item, and false when the host should handle it.
     */
    public boolean onBackPressed() {
        if (wb_item.getVisibility() == View.VISIBLE) {
            if (wb_item.canGoBack()) {
                wb_item.goBack();
            } else {
                wb_item.setVisibility(View.GONE);
                wb_feedback.setVisibility(View.VISIBLE);
            }
            return true;
        }
        if (wb_feedback.canGoBack()) {
            wb_feedback.goBack();
            return true;
        }
        return false;
    }

    private class MyBrowser extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progress.show();
            wb_item.setVisibility(View.VISIBLE);
            wb_feedback.setVisibility(View.GONE);
            wb_item.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            progress.dismiss();
        }
    }
}
