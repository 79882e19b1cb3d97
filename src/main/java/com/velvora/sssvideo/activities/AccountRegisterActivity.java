/*
 * Collects phone, email and a password typed twice, validates them in a fixed order and posts
 * phone, email and password to the registration endpoint asynchronously. The loading overlay is
 * shown during the call. A successful reply's token is stored and the activity finishes with
 * result code 3, the same result a login produces. The Up button finishes with result code 2.
 */
package com.velvora.sssvideo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velvora.sssvideo.R;
import com.velvora.sssvideo.utils.ApiBaseModel;
import com.velvora.sssvideo.utils.ApiRequest;
import com.velvora.sssvideo.utils.ApiRequestInterface;
import com.velvora.sssvideo.utils.StorageUtil;
import com.velvora.sssvideo.utils.ValidateUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AccountRegisterActivity extends AppCompatActivity {
    private static final String TAG = "ACCOUNT_REGISTER";
    /**
     * These four fields hold the values from the latest click; validateParams reads them instead
     * of taking parameters, so registerBtnClick must assign them first.
     */
    private String phone;
    private String email;
    private String password;
    private String password2;

    /**
     * Written by validateParams whenever a check fails and shown in the toast; it holds the
     * message of the first check that failed.
     */
    private String invalidateMessage;
    private RelativeLayout loadingWrap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_register);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("账号注册");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingWrap = findViewById(R.id.loadingWrap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("ifLogin", true);
            // Same contract as the login screen: code 2 means the user left without registering.
            setResult(2, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showLoading() {
        loadingWrap.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingWrap.setVisibility(View.GONE);
    }

    public void registerBtnClick(View view) {
        EditText phoneEditView = findViewById(R.id.registerFormPhone);
        EditText emailEditView = findViewById(R.id.registerFormEmail);
        EditText passwordEditView = findViewById(R.id.registerFormPassword);
        EditText password2EditView = findViewById(R.id.registerFormPassword2);

        // Assigned before validateParams is called, which depends on these fields being current.
        phone = phoneEditView.getEditableText().toString();
        email = emailEditView.getEditableText().toString();
        password = passwordEditView.getEditableText().toString();
        password2 = password2EditView.getEditableText().toString();
        if (this.validateParams()) {
            showLoading();
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);
            // The confirmation password is only checked locally and is not sent to the server.
            params.put("email", email);
            params.put("password", password);
            ApiRequestInterface apiRequestService = ApiRequest.getApiRequestService();
            apiRequestService.accountRegister(ApiRequest.genRequestBody(params))
                 .enqueue(new Callback<ApiBaseModel>() {
                     @Override
                     public void onResponse(@NonNull Call<ApiBaseModel> call, @NonNull Response<ApiBaseModel> response) {
                         // An HTTP error status brings no body: it fails as a call with no response does.
                         if (response.body() == null) {
                             onFailure(call, new HttpException(response));
                             return;
                         }
                         Log.d(TAG, "onResponse code: " + response.body().code);
                         // A positive code means the server refused the request. The server's own
                         // message is passed to ApiRequest.failed together with this activity, and
                         // the overlay is hidden so the form can be edited again.
                         if (response.body().code > 0) {
                             ApiRequest.failed(AccountRegisterActivity.this, response.body().message);
                             hideLoading();
                         } else {
                             registerSuccess(response.body().data);
                         }
                     }

                     @Override
                     public void onFailure(@NonNull Call<ApiBaseModel> call, @NonNull Throwable t) {
                         // Network and HTTP failures reach this branch with only a tag, unlike the
                         // server-refusal branch above. The overlay is hidden in either case.
                         ApiRequest.failed("login");
                         hideLoading();
                     }
                 });
        } else {
            // invalidateMessage was set by the check that failed during this call.
            Toast toast = Toast.makeText(this, invalidateMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * 注册验证
     * @return true：通过，false：不通过
     */
    private boolean validateParams() {
        // Checks run in order and stop at the first failure, so only one message is shown. For
        // example, a valid phone with a malformed email reports the email error even if the two
        // passwords also differ.
        if (!ValidateUtil.isMobile(phone)) {
            this.invalidateMessage = "手机号格式不正确";
            return false;
        }
        if (!ValidateUtil.isEmail(email)) {
            this.invalidateMessage = "邮箱格式不正确";
            return false;
        }
        // Empty fields are rejected before comparing, so two empty passwords report the
        // empty-password message rather than passing the equality check.
        if (password.equals("") || password2.equals("")) {
            this.invalidateMessage = "密码不能为空";
            return false;
        }
        if (!password.equals(password2)) {
            this.invalidateMessage = "两次输入密码不一致";
            return false;
        }
        return true;
    }


    private void registerSuccess(JsonElement data) {
        JsonObject json = data.getAsJsonObject();
        // Same reply shape as login, data.userInfo.token; if either key is missing, an exception
        // is thrown before the overlay is hidden.
        StorageUtil.setLocalToken(AccountRegisterActivity.this, json.get("userInfo").getAsJsonObject().get("token").getAsString());
        hideLoading();
        Intent intent = new Intent();
        intent.putExtra("ifLogin", true);
        // Code 3 makes MainActivity treat the new account as logged in.
        setResult(3, intent);
        finish();
    }

}
