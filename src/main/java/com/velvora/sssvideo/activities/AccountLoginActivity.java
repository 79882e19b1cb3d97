/*
 * Collects a phone number and password, checks their format locally and posts them to the account
 * login endpoint asynchronously, with a loading overlay shown while the call is in flight. A reply
 * with a code of zero or less carries a token, which is saved through StorageUtil before the
 * activity finishes with result code 3. The Up button finishes with result code 2 instead. Both
 * results carry an "ifLogin" extra set to true, so a caller has to tell them apart by the result
 * code.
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

public class AccountLoginActivity extends AppCompatActivity {
    private static final String TAG = "ACCOUNT_LOGIN";
    /**
     * Overlay switched between VISIBLE and GONE; it is bound in onCreate, so showLoading and
     * hideLoading only work after onCreate has run.
     */
    private RelativeLayout loadingWrap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("账号登录");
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
            // Code 2 tells the caller the screen was left without logging in; only the code
            // differs from a successful login, since the extra is true in both cases.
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

    /**
     * Reads both fields at the moment of the click; the passed view is not used.
     */
    public void loginBtnClick(View view) {
        EditText phoneEditView = findViewById(R.id.loginFormPhone);
        EditText passwordEditView = findViewById(R.id.loginFormPassword);
        String phone = phoneEditView.getEditableText().toString();
        String password = passwordEditView.getEditableText().toString();
        // Input that fails validation never reaches the network; only a centered toast is shown.
        if (this.validateParams(phone, password)) {
            showLoading();
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("password", password);
            ApiRequestInterface apiRequestService = ApiRequest.getApiRequestService();
            // enqueue runs the request off the main thread, and Retrofit on Android delivers the
            // callbacks on the main thread, which lets them change the overlay's visibility
            // directly.
            apiRequestService.accountLogin(ApiRequest.genRequestBody(params))
                .enqueue(new Callback<ApiBaseModel>() {
                    @Override
                    public void onResponse(@NonNull Call<ApiBaseModel> call, @NonNull Response<ApiBaseModel> response) {
                        // An HTTP error status brings no body: it fails as a call with no response does.
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.d(TAG, "onResponse code: " + response.body().code);
                        // Any positive code is treated as rejected credentials; zero or a negative
                        // code takes the success path. For example, code 0 calls loginSuccess and
                        // code 1 calls loginFailed.
                        if (response.body().code > 0) {
                            loginFailed();
                        } else {
                            loginSuccess(response.body().data);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ApiBaseModel> call, @NonNull Throwable t) {
                        // Only a tag is passed here, not the activity. Hiding the overlay makes
                        // the form usable again for another try.
                        ApiRequest.failed("login");
                        hideLoading();
                    }
                });
        } else {
            Toast toast = Toast.makeText(this, "手机号或者密码格式错误", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private boolean validateParams(String phone, String password) {
        // Valid only when isMobile accepts the phone and the password is non-empty; nothing is
        // trimmed, so a password of spaces passes.
        if (!ValidateUtil.isMobile(phone) || password.equals("")) {
            return false;
        }
        return true;
    }

    private void loginFailed() {
        hideLoading();
        Toast toast = Toast.makeText(this, "手机号或者密码错误", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void loginSuccess(JsonElement data) {
        JsonObject json = data.getAsJsonObject();
        // Expects data shaped like {"userInfo":{"token":"..."}}; Gson's get returns null for a
        // missing key, so a reply without userInfo or token throws here. The token is stored
        // before finish, so the caller can read it as soon as it regains focus.
        StorageUtil.setLocalToken(AccountLoginActivity.this, json.get("userInfo").getAsJsonObject().get("token").getAsString());
        hideLoading();
        Intent intent = new Intent();
        intent.putExtra("ifLogin", true);
        // Code 3 is the result code that MainActivity handles as a completed login.
        setResult(3, intent);
        finish();
    }
}
