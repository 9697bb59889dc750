/*
 * Shows a news page in a web view. The page address carries the decrypted e-mail, token, location
 * and language from the "northrop" preferences, plus the app-wide company name. The title and
 * subtitle come from the stored translations, and a loading dialog stays up until the page
 * finishes.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.ui.LoadingDialog;
import net.drarimex.northrop.ui.customviews.CustomWebView;
import net.drarimex.northrop.utils.Utils;

public class NewsFragment extends Fragment {

    private CustomWebView wb_news;
    private LoadingDialog progress;
    private SharedPreferences prefs;
    private TextView tv_news_title, tv_news_subtitle;

    /**
     * ContactFragment's NEWS row creates this fragment and shows it in MainActivity's content
     * area.
     */
    public static NewsFragment newInstance() {
        NewsFragment fragment = new NewsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog and preferences are set first because initComponents reads the preferences
        // and initData uses both.
        progress = new LoadingDialog(getContext());
        prefs = getActivity().getSharedPreferences("northrop", Context.MODE_PRIVATE);
        initComponents(view);
        initData();
    }

    private void initComponents(final View v) {
        wb_news = v.findViewById(R.id.wb_news);
        tv_news_title = v.findViewById(R.id.tv_news_title);
        tv_news_title.setText(Utils.getTranslation("News", prefs));
        tv_news_subtitle = v.findViewById(R.id.tv_news_description);
        tv_news_subtitle.setText(Utils.getTranslation("Subtitlenews", prefs));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initData() {
        // JavaScript and DOM storage are enabled for the page, and overview mode with a wide
        // viewport fits the page to the screen width.
        wb_news.getSettings().setJavaScriptEnabled(true);
        wb_news.getSettings().setLoadWithOverviewMode(true);
        wb_news.getSettings().setUseWideViewPort(true);
        wb_news.getSettings().setDomStorageEnabled(true);

        // The loading dialog shown below is dismissed once the page finishes loading.
        wb_news.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.dismiss();
            }
        });
        wb_news.setWebChromeClient(new WebChromeClient());
        progress.show();
        // Each value is decrypted from its own preference key. App._instance.company must be
        // non-null for the lowercasing below.
        String user = Utils.decrypt(prefs.getString("email", ""));
        String token = Utils.decrypt(prefs.getString("token", ""));
        String location = Utils.decrypt(prefs.getString("location", ""));
        String lang = Utils.decrypt(prefs.getString("lang", ""));
        // Every value is URL-encoded (the e-mail keeps its "@"), and organization is also
        // lowercased. For example, company "Big Co" becomes "big%20co" and location "Main Office"
        // becomes "Main%20Office".
        String url = "https://web.support.example/views/out/index.html?page=info&userMail=" + Uri.encode(user, "@")
                + "&token=" + Uri.encode(token)
                + "&organization=" + Uri.encode(App._instance.company.toLowerCase())
                + "&location=" + Uri.encode(location)
                + "&lng=" + Uri.encode(lang);
        wb_news.loadUrl(url);
    }
}
