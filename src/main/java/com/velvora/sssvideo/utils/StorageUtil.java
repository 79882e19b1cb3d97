/*
 * Keeps the login token in the private "common" shared preferences and offers two ways to download
 * files. Each token method reopens the preferences and stores the handle in a static field.
 * getLocalToken returns an empty string when nothing is saved, which callers treat as logged out.
 * downloadFile3 fetches one fixed image with OkHttp and streams it to external storage, while
 * downloadFile hands a URI to the system DownloadManager.
 */
package com.velvora.sssvideo.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class StorageUtil
{
    /**
     * Reassigned by every token call, so it only holds the handle opened most recently.
     */
    private static SharedPreferences commonShared;
    private static final String TOKEN_KEY = "USER_TOKEN";

    public static String getLocalToken(Context mContext)
    {
        commonShared = mContext.getSharedPreferences("common", Context.MODE_PRIVATE);
        return commonShared.getString(TOKEN_KEY, "");
    }

    public static void setLocalToken(Context mContext, String token)
    {
        commonShared = mContext.getSharedPreferences("common", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = commonShared.edit();
        editor.putString(TOKEN_KEY, token);
        // apply() writes to disk asynchronously, yet a read made right afterwards already sees the
        // new value from the in-memory preferences.
        editor.apply();
    }

    public static void removeLocalToken(Context mContext)
    {
        commonShared = mContext.getSharedPreferences("common", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = commonShared.edit();
        editor.remove(TOKEN_KEY);
        editor.apply();
    }

    public static void downloadFile3()
    {
        // The start time is taken before the request, so totalTime covers both the network
        // transfer and the disk write.
        final long startTime = System.currentTimeMillis();
        Log.i("DOWNLOAD","startTime="+startTime);
        final String url = "https://www.videoapp.example/assets/images/wxpaycode.jpg";
        Request request = new Request.Builder().url(url).build();

        // enqueue runs these callbacks on an OkHttp background thread, so this code must not touch
        // views.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i("DOWNLOAD","download failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedSink sink=null;
                try {
                    String mSDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // The file name is the text after the URL's last slash, and the file is saved
                    // in the root of external storage.
                    File dest = new File(mSDCardPath, url.substring(url.lastIndexOf("/") + 1));

                    sink = Okio.buffer(Okio.sink(dest));
                    sink.writeAll(response.body().source());
                    sink.close();
                    Log.i("DOWNLOAD","download success");
                    long totalTime=System.currentTimeMillis()-startTime;
                    Log.i("DOWNLOAD","totalTime="+totalTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("DOWNLOAD","download failed");
                } finally {
                    // The finally block closes the sink if it was opened and always closes the
                    // response so its connection is released, even when writing failed.
                    if(sink!=null) sink.close();
                    response.close();
                }
            }
        });
    }

    public static void downloadFile(Context mContext, Uri uri, String title) {
        // Downloads run only over Wi-Fi and always land in the public Downloads folder as a.jpg,
        // whatever the URI points to; title becomes the notification title.
        DownloadManager.Request req = new DownloadManager.Request(uri);
        //只允许wifi环境下载
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        //下载过程和下载完成后通知栏有通知消息。
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //指定下载文件的目录
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "a.jpg");
        //通知栏标题
        req.setTitle(title);
        //通知栏描述信息
        req.setDescription("下载完后请点击打开");
        // enqueue returns at once; the system carries out the download and shows its progress and
        // completion in the notification bar.
        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(req);
    }
}
