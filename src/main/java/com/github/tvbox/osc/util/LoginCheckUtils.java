/*
 * Drives a QR-code login flow and keeps a device identifier and a login timestamp in preferences.
 * A request fetches a list of HomeAdBean, and the first one is shown in an ADOpenDialog. Showing
 * it posts the MD5 of the stored UUID, and a code of 0 from that post starts a Timer that polls
 * the login-status endpoint while the dialog is showing. A positive status dismisses the dialog,
 * records the login time in seconds and cancels the timer. The static timer and dialog fields are
 * shared across these calls, so one poller runs at a time and it checks whichever dialog was
 * created last.
 */
package com.github.tvbox.osc.util;

import android.app.Activity;
import android.content.Context;

import com.blankj.utilcode.util.ToastUtils;
import com.github.tvbox.osc.bean.HomeAdBean;
import com.github.tvbox.osc.ui.activity.HomeActivity;
import com.github.tvbox.osc.ui.dialog.ADOpenDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCheckUtils {

    /**
     * Preference keys under which the UUID and the login time, in seconds, are stored.
     */
    private static final String KEY_DEVICE_UUID = "device_uuid";
    private static final String KEY_LOGIN_TIME = "login_time";

    private static final String KEY_DIALOG_LOGIN = "dialog_login";

    /**
     * Shared by checkLogin and checkLoginStatusRequest: non-null while a poller is scheduled, and
     * reset to null when polling stops so a later call can start a new one.
     */
    private static Timer timer;
    /**
     * Last dialog created by showLoginDialog; the poller stops once this dialog is no longer
     * showing.
     */
    private static ADOpenDialog dialog;

    /**
     * 生成 UUID 的方法
     * 如果已存在，返回存储的 UUID，否则生成新的 UUID 并存储
     *
     * @param context 上下文对象
     * @return 生成的 UUID 字符串
     */
    public static String generateUUID(Context context) {
        // 尝试从已有的存储中获取 UUID
        String uuid = PreferencesUtils.getString(context, KEY_DEVICE_UUID);
        // A null or an empty stored value both count as absent, so the UUID is created once and
        // then reused by later calls.
        if (uuid == null || uuid.isEmpty()) {
            // 如果 UUID 不存在或为空，则生成新的 UUID 并存储
            uuid = UUID.randomUUID().toString();
            PreferencesUtils.putString(context, KEY_DEVICE_UUID, uuid);
        }
        return uuid;
    }

    public static String md5Str(Context context) {
        // Hash of the device UUID, sent to the server as the code and used as the tracking id; it
        // stays the same as long as the stored UUID is kept.
        return MD5.string2MD5(LoginCheckUtils.generateUUID(context));
    }

    // 用户登录成功后调用此方法
    public static void loginSuccess(Context context) {
        // Stored in whole seconds so it matches isLogin, which compares values in the same unit.
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        PreferencesUtils.putLong(context, KEY_LOGIN_TIME, currentTimeSeconds);
    }

    public static boolean isLogin(Context context) {
        // The login is valid for one day: a login stored at 1000 gives true from 1001 through
        // 87400, while at 1000 itself the difference is 0 and the check fails.
        long currentTimeSeconds = System.currentTimeMillis() / 1000; // 获取当前时间（秒）
        long loginTimeS = PreferencesUtils.getLong(context, KEY_LOGIN_TIME, 0); // 获取登录成功时间（秒）

        // Zero is the default when nothing is stored, so it means no login was ever recorded.
        if (loginTimeS == 0) {
            // 用户未登录
            return false;
        }

        // 计算从登录成功到现在的时长（秒）
        long timeFromLogin = currentTimeSeconds - loginTimeS;

        // 判断是否在 24 小时（86400 秒）内
        return timeFromLogin <= 60 * 60 * 24 && timeFromLogin > 0;
    }

    public static boolean hasLoginSuccess(Context context) {
        // Unlike isLogin, this ignores expiry: it is true once any login time has been stored.
        return PreferencesUtils.getLong(context, KEY_LOGIN_TIME, 0) != 0;
    }

    private static void showLoading(Context context) {
        // The cast requires callers to pass an Activity; only a HomeActivity shows the loading
        // dialog, and other activities get nothing.
        Activity activity = (Activity) context;
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).showDialogLoading();
        }
    }

    private static void hideLoading(Context context) {
        Activity activity = (Activity) context;
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).hideDialogLoading();
        }
    }

    /**
     * Shows loading, fetches the list, and opens the login dialog for its first element when the
     * code is 0; a null or empty list opens no dialog.
     */
    public static void getQRCodeRequest(Context context) {
        showLoading(context);
        OkGo.<String>get(HawkConfig.API_HOST + HawkConfig.URL_QR_CODE)
                .execute(new AbsCallback<String>() {

                    @Override
                    public void onSuccess(Response<String> response) {
                        hideLoading(context);
                        try {
                            // The body is parsed as JSON with an integer code; invalid JSON or a
                            // missing field lands in the catch, which only hides loading.
                            JSONObject responseObject = new JSONObject(response.body());
                            int code = responseObject.getInt("code");
                            // 判断 code 是否为 0
                            if (code == 0) {
                                // 请求成功，解析 data 字段
                                Gson gson = new Gson();
                                Type listType = new TypeToken<List<HomeAdBean>>() {
                                }.getType();
                                // The data field is turned back into text and parsed by Gson
                                // through the TypeToken, since a generic list type cannot be
                                // passed as a plain class.
                                List<HomeAdBean> homeAdBeans = gson.fromJson(responseObject.get("data").toString(), listType);
                                // 处理 homeAdBeans 列表
                                if (!(homeAdBeans == null || homeAdBeans.isEmpty())) {
                                    showLoginDialog(context, homeAdBeans.get(0));
                                }
                            }
                        } catch (JSONException e) {
                            hideLoading(context);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        hideLoading(context);
                    }

                    @Override
                    public String convertResponse(okhttp3.Response response) throws Throwable {
                        // Reads the whole body as a string, which becomes response.body() in
                        // onSuccess.
                        return response.body().string();
                    }
                });
    }

    public static void showLoginDialog(Context context, HomeAdBean homeAdBean) {
        if (homeAdBean == null) {
            return;
        }
        // Overwrites the shared dialog field, which is the one the running poller checks.
        dialog = new ADOpenDialog(context, homeAdBean);
        dialog.show();
        // The code is registered each time the dialog is shown, and polling starts only after the
        // server accepts it.
        sendMd5Request(context);
        // Reports a display event for the scan dialog, tagged with the same device hash.
        PointTrackUtils.getPointTrack("tv_scan_show", LoginCheckUtils.md5Str(context));
    }

    private static void sendMd5Request(Context context) {
        String md5Str = LoginCheckUtils.md5Str(context);

        OkGo.<String>post(HawkConfig.API_HOST + HawkConfig.URL_SEND_MD5)
                .params("code", md5Str)
                .execute(new AbsCallback<String>() {

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            JSONObject responseObject = new JSONObject(response.body());
                            int code = responseObject.getInt("code");
                            // 判断 code 是否为 0
                            if (code == 0) {
                                // Polling starts only on code 0; any other code or a parse failure
                                // leaves the dialog open without polling.
                                checkLogin(context, md5Str);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public String convertResponse(okhttp3.Response response) throws Throwable {
                        return response.body().string();
                    }
                });
    }

    public static void checkLogin(Context context, String md5Str) {
        // A null timer means no poller is running, so a second call while one exists does nothing.
        if (timer == null) {
            timer = new Timer();
            // The first run comes after one second and the next ones every three seconds, on the
            // Timer's background thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Stops once the dialog has been closed; clearing the field lets checkLogin
                    // start again next time.
                    if (!dialog.isShowing()) {
                        cancel();
                        timer = null;
                        return;
                    }
                    checkLoginStatusRequest(context, md5Str, false);
                }
            }, 1000, 3000);
        }
    }

    /**
     * When isFirst is true, a negative answer fetches a fresh QR code; the poller passes false, so
     * it simply waits for the next tick.
     */
    public static void checkLoginStatusRequest(Context context, String md5Str, boolean isFirst) {
        OkGo.<String>get(HawkConfig.API_HOST + HawkConfig.URL_CHECK_LOGIN)
                .params("code", md5Str)
                .execute(new AbsCallback<String>() {

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            JSONObject responseObject = new JSONObject(response.body());
                            // Login counts only when code is 0 and data is true; the dialog then
                            // closes, the time is saved and polling stops.
                            int code = responseObject.getInt("code");
                            // 判断 code 是否为 0
                            if (code == 0 && responseObject.getBoolean("data")) {
                                //登录成功
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                loginSuccess(context);
                                ToastUtils.showShort("登录成功");
                                if (timer != null) {
                                    timer.cancel();
                                    timer = null;
                                }
                            } else if (isFirst) {
                                //未登录，重新获取二维码
                                getQRCodeRequest(context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public String convertResponse(okhttp3.Response response) throws Throwable {
                        return response.body().string();
                    }
                });
    }
}
