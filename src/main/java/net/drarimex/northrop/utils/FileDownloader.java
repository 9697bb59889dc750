package net.drarimex.northrop.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * Downloads a file (a push FILE message's URL) into the app's Downloads folder through the
 * system DownloadManager, which shows the progress in the notification bar.
 */
public class FileDownloader {

    /**
     * notifyWhenDone keeps the notification after the download completes; false shows it only
     * while the download runs.
     */
    public void downloadFile(Context context, String url, boolean notifyWhenDone) {
        String fileName = URLUtil.guessFileName(url, null, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setNotificationVisibility(notifyWhenDone
                        ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        : DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }
}
