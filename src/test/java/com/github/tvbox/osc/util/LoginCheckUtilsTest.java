/*
 * Tests LoginCheckUtils end to end under Robolectric, against an ApiServer running on a free local
 * port. The constructor points HawkConfig.API_HOST at that server, and stopServer shuts it down
 * after each test. Each scenario launches HomeActivity and then calls await. await sleeps and
 * drains the main looper, so that callbacks posted there run, until a dialog, a toast or a server
 * record appears. Tests steer the server by adding or removing HTTP contexts that override its
 * default answers, and they read its logins and points collections.
 */
package com.github.tvbox.osc.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.*;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import com.github.tvbox.osc.ui.activity.HomeActivity;
import com.github.tvbox.osc.ui.dialog.ADOpenDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginCheckUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Port 0 lets the system choose a free port, so separate test instances do not collide.
     */
    private final ApiServer server = new ApiServer(0);

    public LoginCheckUtilsTest() throws Exception {
        HawkConfig.API_HOST = "http://localhost:" + server.http.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.http.stop(0);
    }

    private static boolean await(BooleanSupplier condition, int tries) throws Exception {
        // The condition is checked before each sleep. With 200 tries this allows about ten seconds
        // of 50 ms sleeps plus looper runs.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs work posted to the main thread, such as HTTP callbacks, which Robolectric's
            // paused looper would otherwise hold back.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static boolean startUntil(BooleanSupplier condition) throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        return await(condition, 200);
    }

    /**
     * Login success is recognised by a custom toast whose message view shows 登录成功.
     */
    private static final BooleanSupplier loggedIn = () -> ShadowToast.showedCustomToast("登录成功", android.R.id.message);

    @Test
    public void deviceIdentityIsMadeOnceAndHashed() {
        String uuid = LoginCheckUtils.generateUUID(context);
        // A second call must return the same UUID, so the identity is created once and then
        // reused.
        assertEquals(uuid, LoginCheckUtils.generateUUID(context));
        assertEquals(MD5.string2MD5(uuid), LoginCheckUtils.md5Str(context));
        // The known digest starts with 0, so this line checks both the zero padding and the
        // lowercase hex.
        assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", MD5.string2MD5("27"));
    }

    @Test
    public void loginIsStoredAndHoldsFromOneSecondTo24Hours() {
        assertFalse(LoginCheckUtils.isLogin(context) || LoginCheckUtils.hasLoginSuccess(context));
        LoginCheckUtils.loginSuccess(context);
        long now = System.currentTimeMillis() / 1000;
        // The time is stored in seconds, and a tolerance of 1 covers a clock tick between the call
        // and now.
        assertEquals(now, PreferencesUtils.getLong(context, "login_time", 0), 1);
        // A login 60 s old counts as valid. One 86460 s old (24 h plus a minute) does not, nor
        // does one 60 s in the future. hasLoginSuccess stays true in all three cases.
        for (long ago : new long[]{60, 86460, -60}) {
            PreferencesUtils.putLong(context, "login_time", now - ago);
            assertEquals(ago == 60, LoginCheckUtils.isLogin(context));
            assertTrue(LoginCheckUtils.hasLoginSuccess(context));
        }
    }

    @Test
    public void newDeviceIsShownTheQrCodeThenLogsInByPolling() throws Exception {
        String hash = LoginCheckUtils.md5Str(context);
        // A device with no login gets the QR code dialog from the first start.
        assertTrue(startUntil(() -> getLatestDialog() instanceof ADOpenDialog));
        Dialog dialog = getLatestDialog();
        // Takes the ImageView that ADOpenDialog set as its content.
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Waits for both the QR image to load and the server to record the tv_scan_show point for
        // this device's hash.
        assertTrue(await(() -> image.getDrawable() != null && server.points.contains("tv_scan_show " + hash), 200));
        // The width of 200 matches the PNG that ApiServer generates, so the image shown came from
        // the server.
        assertEquals(200, image.getDrawable().getIntrinsicWidth());
        // The first dialog shown must already be closed once the QR code is up.
        assertFalse(getShownDialogs().get(0).isShowing());

        // For about 70 polls, check_login answers with non-JSON. The login must still succeed
        // after that.
        server.http.createContext(HawkConfig.URL_CHECK_LOGIN, exchange -> ApiServer.send(exchange, "<html>".getBytes()));
        await(() -> false, 70);
        server.http.removeContext(HawkConfig.URL_CHECK_LOGIN);
        // Acts as a scan: the server marks this hash as logged in, and the next poll should see
        // it.
        new URL(HawkConfig.API_HOST + "/scan?code=" + hash).openStream().close();
        assertTrue(await(loggedIn, 200));
        // A successful login closes the QR dialog.
        assertFalse(dialog.isShowing());
        assertTrue(LoginCheckUtils.hasLoginSuccess(context));
        await(() -> false, 70);
        // Exactly one toast appears, even after more waiting, so success is announced only once.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void loggedInDeviceIsShownNoQrCodeAtStart() throws Exception {
        // The server already reports this hash as logged in, so the first start succeeds without
        // any scan.
        server.logins.put(LoginCheckUtils.md5Str(context), true);
        assertTrue(startUntil(loggedIn));
        // A login 60 s old is still valid, so a second start must show no toast and no dialog.
        PreferencesUtils.putLong(context, "login_time", System.currentTimeMillis() / 1000 - 60);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(await(() -> ShadowToast.shownToastCount() > 1, 20));
        assertNull(getLatestDialog());
    }

    @Test
    public void otherAnswersShowNoQrCodeAndARefusedHashStartsNoPolling() throws Exception {
        String hash = LoginCheckUtils.md5Str(context);
        // Waits until the device has sent its hash to send_md5.
        assertTrue(startUntil(() -> server.logins.containsKey(hash)));
        getLatestDialog().dismiss(); // closing the QR code stops its polling
        await(() -> false, 30);
        // null: the handler fails
        for (String qrCode : new String[]{"{\"code\":1}", "{\"code\":0,\"data\":[]}", "<html>", null}) {
            // Each bad qrcode answer must still end with a dialog that is not showing. The bad
            // answers are an error code, empty data, non-JSON, and a handler that throws.
            server.http.createContext(HawkConfig.URL_QR_CODE, exchange -> ApiServer.send(exchange, qrCode.getBytes()));
            // Clears Robolectric's record of dialogs, so that getLatestDialog reflects only this
            // start.
            reset();
            assertTrue(startUntil(() -> getLatestDialog() != null && !getLatestDialog().isShowing()));
            server.http.removeContext(HawkConfig.URL_QR_CODE);
        }
        // send_md5 now refuses the hash, so marking it as logged in later must never lead to a
        // login.
        server.http.createContext(HawkConfig.URL_SEND_MD5, exchange -> ApiServer.send(exchange, "{\"code\":1}".getBytes()));
        assertTrue(startUntil(() -> getLatestDialog() instanceof ADOpenDialog));
        await(() -> false, 10);
        server.logins.put(hash, true);
        await(() -> false, 70);
        assertFalse(LoginCheckUtils.hasLoginSuccess(context));
    }

    /** The README's start; run only when named. */
    @RunWith(RobolectricTestRunner.class)
    public static class StartApp {
        @Test
        public void start() throws Exception {
            if (startUntil(() -> getLatestDialog() instanceof ADOpenDialog)) {
                System.out.println("QR code shown: open the server's login link");
            }
            // 6000 tries of at least 50 ms each give about five minutes for a manual login.
            assertTrue(await(loggedIn, 6000));
            System.out.println("Toast: 登录成功");
        }
    }
}
