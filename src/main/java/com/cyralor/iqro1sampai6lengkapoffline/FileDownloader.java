package com.cyralor.iqro1sampai6lengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one start intent at a time. Every broadcast carries the start
 * intent's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, ERROR
 * (ERROR_MESSAGE) or CANCELLED when the service is stopped before the end. After ERROR or
 * CANCELLED no partial file is left.
 */
public class FileDownloader extends IntentService {

    /** Set when the service is destroyed, so that a running download stops. */
    private volatile boolean stopped;

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        File file = new File(intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TO_PATH"));
        broadcast(this, "com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgressMillis = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0 && !stopped; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressMillis >= 250) {
                        lastProgressMillis = now;
                        Intent progress = new Intent();
                        progress.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.TOTAL_BYTES", total);
                        broadcast(this, "com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.PROGRESS", intent, progress);
                    }
                }
            }
            if (stopped) {
                file.delete();
                broadcast(this, "com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.CANCELLED", intent, null);
            } else {
                broadcast(this, "com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.DOWNLOADED", intent, null);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            Intent error = new Intent();
            error.putExtra("com.cyralor.iqro1sampai6lengkapoffline.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcast(this, "com.cyralor.iqro1sampai6lengkapoffline.FileDownloader.broadcast.ERROR", intent, error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends the action with the start intent's extras, then those of more; the cache's other
     * helper services answer the same way.
     */
    static void broadcast(Context context, String action, Intent start, Intent more) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(start);
        if (more != null) i.putExtras(more);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
