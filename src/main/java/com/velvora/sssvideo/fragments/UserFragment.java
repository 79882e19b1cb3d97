/*
 * Shows the signed-in user's phone number, download and viewing rights and VIP status, or a
 * signed-out layout when no token is stored. onCreateView decides by the stored token. Only the
 * signed-in branch binds the overlay and text views and starts getUserProfile. That method posts
 * an empty body with the token; its callback either renders the reply through showUserProfile or
 * reports the server message, then hides the overlay. The loading and rendering helpers need those
 * bound views, so they run only on the signed-in path.
 */
package com.velvora.sssvideo.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.utils.ApiBaseModel;
import com.velvora.sssvideo.utils.ApiRequest;
import com.velvora.sssvideo.utils.ApiRequestInterface;
import com.velvora.sssvideo.utils.StorageUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class UserFragment extends Fragment {
    private static final String TAG = "USER_FRAGMENT";

    private TextView phoneView;
    private TextView permitView;
    private TextView vipView;
    private RelativeLayout loadingWrap;

    public static UserFragment newInstance(Boolean ifLogin) {
        Bundle args = new Bundle();
        args.putBoolean("ifLogin", ifLogin);
        UserFragment fragment = new UserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A non-empty stored token counts as signed in; VideoListFragment uses the same test
        // before playback and favourites.
        Boolean ifLogin = !StorageUtil.getLocalToken(this.getContext()).equals("");
        View view;
        if (ifLogin) {
            view = inflater.inflate(R.layout.fragment_user, container, false);
            loadingWrap = view.findViewById(R.id.loadingWrap);
            phoneView = view.findViewById(R.id.userInfoPhone);
            permitView = view.findViewById(R.id.userPermit);
            vipView = view.findViewById(R.id.userInfoVip);

            // Called only after the four views are bound, because it shows loadingWrap at once and
            // its callback writes to the text views.
            getUserProfile();
        } else {
            view = inflater.inflate(R.layout.fragment_user_nologin, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void getUserProfile() {
        showLoading();
        String token = StorageUtil.getLocalToken(getContext());
        // Logs only whether a token is present, never its value.
        Log.d(TAG, "token   is: " + ("".equals(token) ? "<empty>" : "<set>"));
        // No body fields are sent: the user is identified by the token argument.
        Map<String, String> params = new HashMap<String, String>();

        ApiRequestInterface apiRequestService = ApiRequest.getApiRequestService();
        Call<ApiBaseModel> call = apiRequestService.userProfile(ApiRequest.genRequestBody(params), token);

        call.enqueue(new Callback<ApiBaseModel>() {
            @Override
            public void onResponse(@NonNull Call<ApiBaseModel> call, @NonNull Response<ApiBaseModel> response) {
                // An HTTP error status brings no body: it fails as a call with no response does.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.d(TAG, "onResponse: " + response.body().data);
                Log.d(TAG, "onResponse: " + response.body().code);
                // Null data or any nonzero code is a server-side refusal: its message goes to
                // ApiRequest.failed and the text views keep their layout content; the overlay is
                // hidden in both branches.
                if (response.body().data == null || response.body().code != 0) {
                    ApiRequest.failed(getContext(), response.body().message);
                } else {
                    showUserProfile(response.body().data);
                }
                hideLoading();
            }

            @Override
            public void onFailure(@NonNull Call<ApiBaseModel> call, @NonNull Throwable t) {
                // Reached on network errors and on body-less HTTP replies forwarded from
                // onResponse; only the overlay is reset.
                ApiRequest.failed("user profile");
                hideLoading();
            }
        });
    }

    private void showLoading() {
        loadingWrap.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingWrap.setVisibility(View.GONE);
    }

    /**
     * Expects data to hold userInfo and userPermit objects; a missing key makes get return null
     * and the chained call throw. is_vip is read as an int where 1 means VIP, and is_vip_expired
     * as a boolean. Only an active VIP gets an unlimited watch count: with is_vip 1 and
     * is_vip_expired false the watch part reads 无限部, otherwise it shows userPermit.video_num, so 3
     * gives 3部.
     */
    private void showUserProfile(JsonElement data) {
        JsonObject userInfo = data.getAsJsonObject().get("userInfo").getAsJsonObject();
        JsonObject userPermit = data.getAsJsonObject().get("userPermit").getAsJsonObject();
        Boolean isVip = userInfo.get("is_vip").getAsInt() == 1;
        Boolean isVipExpired = userInfo.get("is_vip_expired").getAsBoolean();
        String permitStr = "";
        permitStr += "您的权益：" + "下载视频 <" + userPermit.get("download_video_num").getAsString() + "次> 、";
        permitStr += "观看视频 <" + (isVip && !isVipExpired ? "无限部>" : (userPermit.get("video_num").getAsString() + "部>"));

        phoneView.setText(userInfo.get("phone").getAsString());
        permitView.setText(permitStr);
        // The VIP line uses vip_expired_date as either a past or a coming expiry and is written
        // only for VIP users; others keep whatever vipView holds from the layout.
        if (isVip) {
            String expiredDate = userInfo.get("vip_expired_date").getAsString();
            String vipStr = "VIP" + (isVipExpired ? "已于 <" + expiredDate + "> 过期" : "将在 <" + expiredDate + "> 到期");
            vipView.setText(vipStr);
        }
    }
}
