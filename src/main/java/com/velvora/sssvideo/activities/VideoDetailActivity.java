/*
 * Shows one video. On creation the screen reads the "str_id" extra and asks the server for the
 * video's details, sending the stored login token. Only a successful reply reveals the player and
 * the download and collect buttons. The collect button sends the current collected flag and flips
 * it locally when the server accepts. The download button first needs write storage permission,
 * then asks for a download link and hands it to a system download through StorageUtil; after that,
 * taps copy the link to the clipboard instead. The loading overlay is shown before each request
 * and hidden again when its reply or failure is handled.
 */
package com.velvora.sssvideo.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.utils.ApiBaseModel;
import com.velvora.sssvideo.utils.ApiRequest;
import com.velvora.sssvideo.utils.ApiRequestInterface;
import com.velvora.sssvideo.utils.StorageUtil;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class VideoDetailActivity extends AppCompatActivity {
    private static final String TAG = "VIDEO_DETAIL_ACTIVITY";

    /**
     * These are static fields, so every instance of this screen shares them. strId is set in
     * initData and sent by the collect and download requests. videoDownloadUrl is set only by a
     * successful download reply.
     */
    private static String strId, videoDownloadUrl;
    /**
     * isCollected comes from the detail reply and picks the collect button text. ifDownloadAble
     * starts false in initData and turns true once a download link has arrived, which switches the
     * download button to copying the link.
     */
    private static Boolean isCollected, ifDownloadAble;

    private RelativeLayout loadingWrap;
    private TextView titleView;
    private JzvdStd jzvdStd;
    private Button downloadBtn, collectBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("观看视频");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // initView must run first, because initData and its callbacks use the views it looks up.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player's resources when the screen is destroyed. A player that no detail
        // reply set up holds none.
        if (jzvdStd.jzDataSource != null) {
            jzvdStd.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "stop video");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化 view
     */
    private void initView() {
        this.loadingWrap = findViewById(R.id.loadingWrap);
        this.titleView = findViewById(R.id.videoTitle);
        this.jzvdStd = findViewById(R.id.videoPlayer);
        this.downloadBtn = findViewById(R.id.download);
        this.collectBtn = findViewById(R.id.collect);

        // The player stays hidden until initVideoView has given it a URL from the detail reply.
        this.jzvdStd.setVisibility(View.GONE);
    }

    /**
     * 请求视频详细数据
     */
    private void initData() {
        this.showLoading();
        this.ifDownloadAble = false;
        this.strId = getIntent().getStringExtra("str_id");

        Map<String, String> params = new HashMap<>();
        Log.d(TAG, "str id is: "+this.strId);
        // The extra is read again here instead of using strId, which holds the same value.
        params.put("str_id", getIntent().getStringExtra("str_id"));
        String token = StorageUtil.getLocalToken(VideoDetailActivity.this);
        ApiRequestInterface apiRequestInterface = ApiRequest.getApiRequestService();
        // ApiRequest.genRequestBody builds the body from the params map, and the token goes as a
        // separate argument.
        Call<ApiBaseModel> responseBodyCall = apiRequestInterface.videoDetail(ApiRequest.genRequestBody(params), token);
        responseBodyCall.enqueue(new Callback<ApiBaseModel>() {
            @Override
            public void onResponse(@NonNull Call<ApiBaseModel> call, @NonNull Response<ApiBaseModel> response) {
                // A reply that comes after the user left the screen is dropped.
                if (isDestroyed()) {
                    return;
                }
                // An HTTP error status brings no body: it fails as a call with no response does.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d(TAG, "response code is: "+response.body().code);
                // A positive code brings no video (an expired login, for one): its message is shown.
                if (response.body().code > 0) {
                    ApiRequest.failed(VideoDetailActivity.this, response.body().message);
                    VideoDetailActivity.this.hideLoading();
                    return;
                }

                // A successful reply's data holds the video under "info" and the user's collected
                // state under "isCollect".
                JsonObject video = response.body().data.getAsJsonObject().get("info").getAsJsonObject();
                VideoDetailActivity.this.isCollected = response.body().data.getAsJsonObject().get("isCollect").getAsBoolean();
                // The text is set before initVideoView makes the collect button visible, so it
                // never shows a stale label.
                VideoDetailActivity.this.setCollectBtnText();

                VideoDetailActivity.this.initVideoView(video);
                VideoDetailActivity.this.hideLoading();
            }

            @Override
            public void onFailure(@NonNull Call<ApiBaseModel> call, @NonNull Throwable t) {
                ApiRequest.failed("video detail");
                VideoDetailActivity.this.hideLoading();
            }
        });
    }

    /**
     * 初始化播放器详细数据信息
     * @param video JsonObject 请求数据
     */
    private void initVideoView(JsonObject video) {
        // The URL and the "exper" marker are nested under "playParams", while the title and the
        // "q_cover" cover URL sit directly on the video object.
        String videoUrl = video.get("playParams").getAsJsonObject().get("url").getAsString();
        String exper = video.get("playParams").getAsJsonObject().get("exper").getAsString();
        String videoTitle = video.get("title").getAsString();
        String coverUrl = video.get("q_cover").getAsString();

        // A non-empty "exper" marks trial-only playback, which the dialog says lasts one minute.
        // The player is still set up below, so the trial can play.
        if (!exper.equals("")) {
            tipsToBuy("您不是会员，只能试看一分钟", "购买会员");
        }

        this.titleView.setText(videoTitle);

        // The player gets an empty title because the title is shown in titleView instead.
        this.jzvdStd.setUp(
                videoUrl,
                "",
                Jzvd.SCREEN_WINDOW_NORMAL
        );
        // The cover URL is set directly and is also loaded by Glide into the same thumbnail view.
        this.jzvdStd.thumbImageView.setImageURI(Uri.parse(coverUrl));
        Glide.with(this)
                .load(coverUrl)
                .into(this.jzvdStd.thumbImageView);

        // show hidden view
        this.jzvdStd.setVisibility(View.VISIBLE);
        this.downloadBtn.setVisibility(View.VISIBLE);
        this.collectBtn.setVisibility(View.VISIBLE);
    }

    /**
     * 提示购买功弹框
     * @param message 提示信息
     * @param posBtnText 按钮文案
     */
    private void tipsToBuy(String message, String posBtnText) {
        // No dialog can show once the user has left the screen.
        if (isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoDetailActivity.this);
        builder.setTitle("提示");
        builder.setMessage(message);
        // Buying hands result code 5 with "flag" set to 1 back to the screen that started this
        // one, then closes this screen.
        builder.setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(VideoDetailActivity.this, MainActivity.class);
                intent.putExtra("flag", 1);
                setResult(5,intent);//利用intent封装信息并传递
                finish();
            }
        });
        // The negative button only dismisses the dialog and leaves playback as it is.
        builder.setNegativeButton("确定", null);
        builder.show();
    }

    /**
     * 提示可下载功弹框
     */
    private void tipsDownloadAble() {
        // videoDownloadUrl is set by the same successful download reply that makes ifDownloadAble
        // true, and that is the only path into this method.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
        ClipData mClipData = ClipData.newPlainText("Label", this.videoDownloadUrl);
        // 把数据集设置（复制）到剪贴板
        cm.setPrimaryClip(mClipData);

        AlertDialog.Builder builder = new AlertDialog.Builder(VideoDetailActivity.this);
        builder.setTitle("提示");
        builder.setMessage("视频链接地址已复制，请去迅雷或者浏览器粘贴链接地址下载");
        builder.setNegativeButton("确定", null);
        builder.show();
    }

    /**
     * 下载按钮事件
     * @param view View
     */
    public void downloadBtnClick(View view) {
        // Before a link has been received, a tap either asks for storage permission or starts the
        // download request. After that, taps only copy the link.
        if (this.ifDownloadAble) {
            tipsDownloadAble();
        } else {
            int REQUEST_EXTERNAL_STORAGE = 1;
            String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // Only the write permission is checked, though both read and write are requested when
            // it is missing.
            int permission = ActivityCompat.checkSelfPermission(VideoDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(VideoDetailActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            } else {
                // 拥有权限
                downloadVideo();
            }
        }
    }

    /**
     * 收藏按钮事件
     * @param view View
     */
    public void collectBtnClick(View view) {
        this.showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("str_id", strId);
        // The server receives the state from before the tap: "1" when the video is collected now,
        // "0" when it is not.
        params.put("is_collected", this.isCollected ? "1" : "0");

        String token = StorageUtil.getLocalToken(VideoDetailActivity.this);
        ApiRequestInterface apiRequestInterface = ApiRequest.getApiRequestService();
        Call<ApiBaseModel> responseBodyCall = apiRequestInterface.userCollectVideo(ApiRequest.genRequestBody(params), token);
        responseBodyCall.enqueue(new Callback<ApiBaseModel>() {
            @Override
            public void onResponse(@NonNull Call<ApiBaseModel> call, @NonNull Response<ApiBaseModel> response) {
                // Only a reply without a positive code flips the local state and the button text.
                if (response.body() != null && response.body().code <= 0) {
                    VideoDetailActivity.this.isCollected = !VideoDetailActivity.this.isCollected;
                    VideoDetailActivity.this.setCollectBtnText();
                }
                // The overlay is hidden whether or not the server accepted, so the user can tap
                // again.
                VideoDetailActivity.this.hideLoading();
            }

            @Override
            public void onFailure(@NonNull Call<ApiBaseModel> call, @NonNull Throwable t) {
                ApiRequest.failed("video detail");
                VideoDetailActivity.this.hideLoading();
            }
        });
    }

    /**
     * 下载视频操作
     */
    private void downloadVideo() {
        this.showLoading();

        Map<String, String> params = new HashMap<>();
        params.put("str_id", this.strId);
        String token = StorageUtil.getLocalToken(VideoDetailActivity.this);
        ApiRequestInterface apiRequestInterface = ApiRequest.getApiRequestService();
        Call<ApiBaseModel> responseBodyCall = apiRequestInterface.videoDownload(ApiRequest.genRequestBody(params), token);
        responseBodyCall.enqueue(new Callback<ApiBaseModel>() {
            @Override
            public void onResponse(@NonNull Call<ApiBaseModel> call, @NonNull Response<ApiBaseModel> response) {
                // An HTTP error status brings no body: it fails as a call with no response does.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d(TAG, "response data is: "+response.body().data);
                Log.d(TAG, "response data is: "+response.body().code);

                // A positive code is treated as having no downloads left, so the user is offered
                // to buy more. ifDownloadAble stays false, and the next tap asks the server again.
                if (response.body().code > 0) {
                    VideoDetailActivity.this.tipsToBuy("你没有足够的下载次数", "购买下载");
                } else {
                    JsonObject downUrlObj = response.body().data.getAsJsonObject().get("info").getAsJsonObject();
                    VideoDetailActivity.this.videoDownloadUrl = downUrlObj.get("download_url").getAsString();
                    // The title currently shown in titleView, set by initVideoView, is passed as
                    // the name for the downloaded file.
                    StorageUtil.downloadFile(VideoDetailActivity.this, Uri.parse(VideoDetailActivity.this.videoDownloadUrl), VideoDetailActivity.this.titleView.getText().toString());
                    VideoDetailActivity.this.ifDownloadAble = true;
                    // The new button text tells the user that further taps copy the link for use
                    // in another downloader or a browser.
                    VideoDetailActivity.this.downloadBtn.setText("如系统未开始下载，请点击复制下载链接地址去迅雷或者浏览器下载");
                }
                VideoDetailActivity.this.hideLoading();
            }

            @Override
            public void onFailure(@NonNull Call<ApiBaseModel> call, @NonNull Throwable t) {
                ApiRequest.failed("video detail");
                VideoDetailActivity.this.hideLoading();
            }
        });
    }

    /**
     * 显示loading
     */
    private void showLoading() {
        this.loadingWrap.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏loading
     */
    private void hideLoading() {
        this.loadingWrap.setVisibility(View.GONE);
    }

    /**
     * 设置收藏按钮文案
     */
    private void setCollectBtnText() {
        // This runs after the detail reply and after each accepted collect toggle, keeping the
        // label in step with isCollected.
        this.collectBtn.setText(this.isCollected ? "已收藏，点击取消" : "收藏该视频");
    }
}
