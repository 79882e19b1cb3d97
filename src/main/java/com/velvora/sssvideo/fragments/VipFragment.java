/*
 * Shows the VIP charge screen. Creating the view fetches the charge configuration and loads three
 * images, and the charge button submits a transfer ID with the chosen charge type. onCreateView
 * binds every view and starts the config request before onViewCreated wires the button, so the
 * image fields are set before any callback reads them. The button goes on only when the stored
 * token is non-empty. charge() then checks the ID, shows a loading overlay and, after a fixed
 * delay, posts the request through the Retrofit service, hiding the overlay on both success and
 * failure.
 */
package com.velvora.sssvideo.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.utils.ApiBaseModel;
import com.velvora.sssvideo.utils.ApiRequest;
import com.velvora.sssvideo.utils.ApiRequestInterface;
import com.velvora.sssvideo.utils.FrescoUtil;
import com.velvora.sssvideo.utils.ScreenUtil;
import com.velvora.sssvideo.utils.StorageUtil;
import com.velvora.sssvideo.utils.ToastUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class VipFragment extends Fragment
{
    private final static String TAG = "VIP_FRAGMENT";
    private EditText transIdView;
    private SimpleDraweeView vipPriceImage;
    private SimpleDraweeView wxPayCodeImage;
    private SimpleDraweeView serviceImage;
    private RadioGroup chargeTypeGroup;
    private RelativeLayout loadingWrap;
    /**
     * Retrofit service built once in the constructor and used by charge(); initView builds its own
     * local instance instead.
     */
    private ApiRequestInterface apiRequestService;

    public VipFragment()
    {
        this.apiRequestService = ApiRequest.getApiRequestService();
    }

    public static VipFragment newInstance()
    {
        return new VipFragment();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // All views are looked up here before initView runs, because the config callback writes
        // into the three image fields.
        View view = inflater.inflate(R.layout.fragment_vip, container, false);
        this.loadingWrap = view.findViewById(R.id.loadingWrap);
        this.transIdView = view.findViewById(R.id.transId);
        this.chargeTypeGroup = view.findViewById(R.id.chargeType);
        this.vipPriceImage = view.findViewById(R.id.vipPriceImage);
        this.wxPayCodeImage = view.findViewById(R.id.wxPayCodeImage);
        this.serviceImage = view.findViewById(R.id.serviceImage);

        this.initView();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Login is checked when the button is tapped, not when the screen is created, so a token
        // saved after the screen opened is picked up; StorageUtil returns an empty string when no
        // token is stored.
        Button chargeBtn = view.findViewById(R.id.chargeBtn);
        chargeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String token = StorageUtil.getLocalToken(getContext());
                if (token.equals("")) {
                    ToastUtil.toastAtTop(getContext(), "请先登录");
                }
                else {
                    charge();
                }
            }
        });
    }

    private void initView()
    {
        ApiRequestInterface apiRequestService = ApiRequest.getApiRequestService();
        apiRequestService.siteChargeConfig().enqueue(new Callback<ApiBaseModel>()
        {
            @Override
            public void onResponse(Call<ApiBaseModel> call, Response<ApiBaseModel> response)
            {
                // An HTTP error status brings no body: it fails as a call with no response does.
                if (response.body() == null)
                {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JsonObject config = response.body().data.getAsJsonObject();
                // Images are capped to the screen width less the pixel size of 40dp.
                int maxWidth = ScreenUtil.getScreenWidth(getContext()) - ScreenUtil.dip2px(getContext(), 40.0F);
                // All three keys must be present in the config data; each URL goes to FrescoUtil
                // along with the width cap.
                FrescoUtil.setControllerListener(vipPriceImage, config.get("priceImageUrl").getAsString(), maxWidth);
                FrescoUtil.setControllerListener(wxPayCodeImage, config.get("payCodeImageUrl").getAsString(), maxWidth);
                FrescoUtil.setControllerListener(serviceImage, config.get("serviceImageUrl").getAsString(), maxWidth);
            }

            @Override
            public void onFailure(Call<ApiBaseModel> call, Throwable t)
            {
                // A failure is only logged, so the images stay empty and the user sees no message.
                ApiRequest.failed("chargeConfig");
            }
        });
    }

    // 显示载入动画
    private void showLoading()
    {
        this.loadingWrap.setVisibility(View.VISIBLE);
    }

    // 隐藏载入动画
    private void hideLoading()
    {
        this.loadingWrap.setVisibility(View.GONE);
    }

    // 充值
    public void charge()
    {
        // The transfer ID is read as typed and not trimmed, so surrounding spaces count toward the
        // length check below.
        final String  transId = this.transIdView.getEditableText().toString();
        // The checked radio button is found through the activity, and its tag, not its label,
        // becomes the charge_type value.
        View radioButton = getActivity().findViewById(this.chargeTypeGroup.getCheckedRadioButtonId());
        final String  chargeType = radioButton.getTag().toString();
        // Only an ID of exactly 8 characters passes. "12345678" is sent, while "1234567" or
        // "123456789" shows an error toast and returns before the overlay appears.
        if (transId.length() != 8) {
            ToastUtil.toastAtCenter(this.getContext(), "转账单号填写错误");
            return;
        }
        this.showLoading();

        // 构造请求参数
        final Map<String, String> params = new HashMap<>();
        params.put("trans_id", transId);
        params.put("charge_type", chargeType);
        // 获取 Token
        final String token = StorageUtil.getLocalToken(this.getContext());

        // 执行充值
        ToastUtil.toastAtCenter(this.getContext(), "充值中请勿关闭页面，耐心等待~");
        // The request is not sent at once: a Handler on the calling main thread runs it after
        // 40000 ms, which is 40 seconds, while the overlay stays up and a toast asks the user to
        // wait.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The token goes in the jwt-token header, and the map goes in a JSON body built by
                // genRequestBody.
                apiRequestService.userWeixinCharge(ApiRequest.genRequestBody(params), token).enqueue(new Callback<ApiBaseModel>() {
                    @Override
                    public void onResponse(@NonNull Call<ApiBaseModel> call,
                                           @NonNull Response<ApiBaseModel> response) {
                        // An HTTP error status brings no body: it fails as a call with no response does.
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.d(TAG, "onResponse data: " + response.body().data);
                        Log.d(TAG, "onResponse code: " + response.body().code);
                        Log.d(TAG, "onResponse code: " + response.body().message);

                        // A code above 0 is a server-side failure whose message is toasted; 0 or
                        // below counts as success.
                        if (response.body().code > 0) {
                            ApiRequest.failed(getContext(), response.body().message);
                        } else {
                            // Clearing the field means a second tap fails the length check until a
                            // new ID is typed. The dialog text comes from data.message, not from
                            // the envelope's message.
                            transIdView.setText("");
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                            alertDialog.setTitle("提示");
                            alertDialog.setMessage(response.body().data.getAsJsonObject().get("message").getAsString());
                            alertDialog.setPositiveButton("确定", null);
                            alertDialog.show();
                        }
                        // This line is reached from both branches, so the overlay hides whatever
                        // the code was.
                        hideLoading();
                    }

                    @Override
                    public void onFailure(@NonNull Call<ApiBaseModel> call, @NonNull Throwable t) {
                        // Network errors and bodiless HTTP errors end here. They are only logged,
                        // with nothing shown to the user, and the overlay is hidden.
                        ApiRequest.failed("user charge");
                        hideLoading();
                    }
                });
            }
        }, 40000);
    }
}
