/*
 * Robolectric tests of sign-in and account screens against the test server. They cover QR logins
 * that the server confirms on the user's behalf, password login, binding a phone number by
 * text-message code, the profile, and signing out when the server refuses the session. Each QR
 * test opens a login screen, expects exactly one open scene on the server, and confirms it. It
 * then runs the driver long enough for the screen to notice the confirmation. Results are checked
 * through UserManager and through whether the login screen is finishing with RESULT_OK.
 */
package com.raltefen.talrizo.tv.module.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.module.main.RalteFenMainActivity;
import com.raltefen.talrizo.tv.module.webview.WebViewActivity;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bodymeasure.UserManager;
import com.raltefen.talrizo.tv.module.billing.pay.PaymemberUtils;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.testing.AppDriver;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

    /**
     * Launches the screen with an explicit intent and runs 1500 ms, so its start-up requests, such
     * as opening a QR scene, have reached the server before any assertion.
     */
    private AppDriver open(Class<? extends Activity> cls) throws Exception {
        AppDriver app = new AppDriver().launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
        app.run(1500);
        return app;
    }

    @Test
    public void aQrLoginConfirmedOnThePhoneSignsInAndClosesTheScreen() throws Exception {
        final List<String> posted = new ArrayList<String>();
        // Records the key of every login notification posted, so the test can check that the login
        // was announced exactly once.
        NotificationCenter.getInstance().addObserver((key, value) -> posted.add(key), "NOTIFICATION_LOGIN");
        AppDriver app = open(LoginActivity.class);
        Activity login = app.top();
        // Opening the screen must create exactly one scene. Confirming that scene for a user is
        // what the screen then has to notice.
        assertEquals(1, server.openScenes().size());
        server.confirmQrLogin(server.openScenes().get(0), "ann");
        // 3000 ms gives the screen time to see the confirmation, store the user, post the
        // notification and finish.
        app.run(3000);
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals("ann", UserManager.getInstance().getCachedUser().getUsername());
        assertEquals(1, posted.size());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void theRegisterAndWeChatScreensLogInByTheirQrCodesToo() throws Exception {
        // Each screen starts signed out, and openScenes must hold exactly one scene each time.
        // Index 0 is therefore the scene of the screen just opened.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(LoginActivity2.class, WeChatLoginActivity.class)) {
            UserManager.getInstance().logout();
            AppDriver app = open(screen);
            Activity login = app.top();
            assertEquals(screen.getSimpleName(), 1, server.openScenes().size());
            server.confirmQrLogin(server.openScenes().get(0), "dan");
            app.run(3000);
            assertTrue(screen.getSimpleName(), UserManager.getInstance().isLoggedIn());
            assertTrue(screen.getSimpleName(), login.isFinishing());
        }
    }

    @Test
    public void theProfileShowsTheSignedInUser() throws Exception {
        signIn("eve");
        // A purchase of 103 must make the profile show a membership line. The line is checked only
        // by its fixed prefix text, so the rest of it may vary.
        buy(103);
        AppDriver app = open(ProfileActivity.class);
        assertEquals("eve", ((TextView) app.top().findViewById(R.id.username)).getText().toString());
        assertTrue(((TextView) app.top().findViewById(R.id.vip_state)).getText().toString().startsWith("会员到期日"));
    }

    @Test
    public void anUnconfirmedQrLoginKeepsPolling() throws Exception {
        // 4500 ms with no confirmation must leave the screen open and the user signed out, with
        // still only one scene. A confirmation that comes later must still sign in within 2500 ms.
        AppDriver app = open(LoginActivity.class);
        app.run(4500);
        assertFalse(app.top().isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals(1, server.openScenes().size());
        server.confirmQrLogin(server.openScenes().get(0), "bob");
        app.run(2500);
        assertTrue(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void aPasswordLoginSignsInTheAccountAndAWrongPasswordIsRefused() throws Exception {
        // A wrong password must show the refusal toast and leave the user signed out. The same
        // screen then takes the account's correct password, finishes, and caches that account's
        // user.
        AppDriver app = open(LoginActivity.class);
        Activity login = app.top();
        ((EditText) login.findViewById(R.id.mobile)).setText("13900000001");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.commit_btn).performClick();
        app.run(1500);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.getInstance().isLoggedIn());

        ((EditText) login.findViewById(R.id.password)).setText("yoga2026");
        login.findViewById(R.id.commit_btn).performClick();
        app.run(1500);
        assertTrue(login.isFinishing());
        assertEquals("fay", UserManager.getInstance().getCachedUser().getUsername());
    }

    @Test
    public void thePhoneScreenAsksForAFullNumberAndKeepsARefusedCode() throws Exception {
        AppDriver app = open(BindMobileActivity.class);
        Activity bind = app.top();
        EditText mobile = (EditText) bind.findViewById(R.id.mobile);
        EditText code = (EditText) bind.findViewById(R.id.verify_code);
        // Ten digits keep the get-code button disabled and the eleventh enables it. Submit stays
        // disabled until a code is entered.
        mobile.setText("1380013800");
        assertFalse(bind.findViewById(R.id.get_code_btn).isEnabled());
        mobile.setText("13800138000");
        assertTrue(bind.findViewById(R.id.get_code_btn).isEnabled());
        assertFalse(bind.findViewById(R.id.commit_btn).isEnabled());

        // ENTER on the focused button asks for one code
        bind.findViewById(R.id.get_code_btn).requestFocus();
        app.press(KeyEvent.KEYCODE_ENTER);
        app.run(1500);
        // Exactly one text message must be sent, and the get-code button must be disabled
        // afterwards.
        assertNotNull(server.sentVerifyCode("13800138000"));
        assertEquals(1, server.count("text messages"));
        assertFalse(bind.findViewById(R.id.get_code_btn).isEnabled());

        // Chooses a code sure to differ from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        code.setText("000000".equals(server.sentVerifyCode("13800138000")) ? "111111" : "000000");
        assertTrue(bind.findViewById(R.id.commit_btn).isEnabled());
        bind.findViewById(R.id.commit_btn).performClick();
        app.run(1500);
        // A wrong code must show the refusal toast and keep the screen open, so the user can try
        // again.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(bind.isFinishing());

        // The code that was really sent is then submitted with ENTER on the focused submit button.
        // The reset clears earlier toasts, so the null check below sees only toasts from this
        // submit.
        code.setText(server.sentVerifyCode("13800138000"));
        ShadowToast.reset();
        bind.findViewById(R.id.commit_btn).requestFocus();
        app.press(KeyEvent.KEYCODE_ENTER);
        app.run(1500);
        assertTrue(bind.isFinishing());
        // one bind only: a second would be refused, its code used up
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aQrLoginStillWorksAfterAnotherScreenWasShownAndClosed() throws Exception {
        // For each login screen, a web page is opened on top and then closed with BACK. The same
        // login activity must be on top again, and its QR login must still complete even though
        // the screen was covered.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(LoginActivity.class, LoginActivity2.class, WeChatLoginActivity.class)) {
            UserManager.getInstance().logout();
            AppDriver app = open(screen);
            Activity login = app.top();
            app.launch(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                    .putExtra("web_url", server.getBaseUrl() + "/page/camp"));
            app.run(500);
            app.press(KeyEvent.KEYCODE_BACK);
            assertSame(login, app.top());
            server.confirmQrLogin(server.openScenes().get(0), "gus");
            app.run(3000);
            assertTrue(screen.getSimpleName(), UserManager.getInstance().isLoggedIn());
            assertTrue(screen.getSimpleName(), login.isFinishing());
        }
    }

    @Test
    public void aRefusedTokenSignsOutAndTheMainScreenShowsLoginAgainWithoutTheUsersPurchases() throws Exception {
        // Builds a signed-in member with program 3 bought (103 and 203), synced so both checks
        // pass before the server expires its sessions.
        signIn("cat");
        buy(103);
        buy(203);
        syncPurchases();
        assertTrue(PaymemberUtils.isMemberActive());
        assertTrue(PurchaseManager.getInstance().isProgramPurchased(3));
        // With sessions expired, the main screen must hit the refused token within its runs and
        // sign the user out. It must then show the login label on loginBtn and drop both the
        // membership and the program purchase.
        server.expireSessions();
        AppDriver app = open(RalteFenMainActivity.class);
        app.run(2000);
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals("登录", ((TextView) app.top().findViewById(R.id.loginBtn)).getText().toString());
        assertFalse(PaymemberUtils.isMemberActive());
        assertFalse(PurchaseManager.getInstance().isProgramPurchased(3));
    }
}
