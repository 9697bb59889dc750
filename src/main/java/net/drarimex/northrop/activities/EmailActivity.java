/*
 * Shows the help desk email page inside a WebView and connects the page's file uploads to a native
 * picker. initWebview builds a URL from the decrypted stored email and token plus the company from
 * App, then loads it behind the progress dialog. When the page asks for a file, its callback is
 * stored and permissions are requested. onRequestPermissionsResult then either opens the picker or
 * answers empty, and onActivityResult passes the pick to processFile. Every path ends in
 * setFileResult, which answers the stored callback once and clears it.
 */
package net.drarimex.northrop.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import net.drarimex.northrop.App;
import net.drarimex.northrop.R;
import net.drarimex.northrop.activities.baseactivities.BaseActivity;
import net.drarimex.northrop.ui.customviews.CustomWebView;
import net.drarimex.northrop.utils.ImagePicker;
import net.drarimex.northrop.utils.Utils;

public class EmailActivity extends BaseActivity {

    /**
     * Request code shared by the permission request and the picker launch, so both result
     * callbacks recognise the same upload flow.
     */
    private static final int FILE_CHOOSER = 103;
    private SharedPreferences prefs;
    private CustomWebView webView;
    private Activity mActivity;
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);

        prefs = getSharedPreferences("northrop", MODE_PRIVATE);
        mActivity = this;
        initComponents();
        initWebview();
    }

    private void initComponents() {
        webView = findViewById(R.id.wb_email);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page follows loads in this same WebView; returning true tells
                // WebView the load was handled here.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses the dialog shown before the first load; it also runs after each later
                // page finishes.
                progress.dismiss();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("InlinedApi")
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {

                // Kept so the answer can be sent after the permission and picker steps; returning
                // true keeps the page's request open until then.
                mFilePathCallback = filePathCallback;

                // The picker is opened once the permissions are granted
                String[] permissions = new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(mActivity, permissions, FILE_CHOOSER);
                return true;
            }
        });


        // The decrypted email is URL-encoded with @ left unescaped, the token is fully encoded,
        // and the company value is appended as it is.
        String url = "https://www.helpdesk-portal.example/views/out/index.html?page=email" +
                "&userMail=" + Uri.encode(Utils.decrypt(prefs.getString("email", "")), "@") +
                "&token=" + Uri.encode(Utils.decrypt(prefs.getString("token", ""))) +
                "&organization=" + App._instance.company;

        progress.show();
        webView.loadUrl(url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == FILE_CHOOSER) {
            boolean permission = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            // From Android Q only the first result, camera, decides; on older versions both camera
            // and storage must be granted, which also requires exactly two results.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (permission) {
                    startActivityForResult(ImagePicker.createFilePicker(mActivity, true), FILE_CHOOSER);
                } else {
                    Toast.makeText(this, "Permissions are needed to upload files", Toast.LENGTH_LONG).show();
                    setFileResult(null);
                }
            } else {
                if (grantResults.length == 2 && permission && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(ImagePicker.createFilePicker(mActivity, true), FILE_CHOOSER);
                } else {
                    Toast.makeText(this, "Permissions are needed to upload files", Toast.LENGTH_LONG).show();
                    setFileResult(null);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER)
            processFile(intent, resultCode);
    }

    /**
     * An Intent with data is a picked item, decoded and saved again as a file. Otherwise, if
     * ImagePicker.photoFile reports a non-zero length, the camera photo is read instead. If
     * neither applies, null is sent.
     */
    private void processFile(Intent result, int resultCode) {

        if (result != null && result.getData() != null) {
            Bitmap myBitmap = ImagePicker.getImageFromResult(mActivity, resultCode, result);
            Uri file = Uri.fromFile(ImagePicker.saveImage(myBitmap, mActivity));
            setFileResult(file);
        } else if (ImagePicker.photoFile.length() > 0) {
            Bitmap photo = ImagePicker.getImageFromUri(mActivity, true);
            Uri file = Uri.fromFile(ImagePicker.saveImage(photo, mActivity));
            setFileResult(file);
        } else {
            setFileResult(null);
        }
    }

    private void setFileResult(Uri file) {
        // An empty selection is sent as null rather than an empty array, which WebView treats as a
        // cancelled choice.
        Uri[] fileArray = file != null ? new Uri[]{file} : null;
        mFilePathCallback.onReceiveValue(fileArray);
        // Cleared so a later chooser request cannot reuse an answered callback.
        mFilePathCallback = null;
    }

    @Override
    public void onBackPressed() {
        // Back starts MainActivity anew and closes this screen instead of returning through the
        // back stack.
        Intent returnInt = new Intent(this, MainActivity.class);
        startActivity(returnInt);
        finish();
    }
}
