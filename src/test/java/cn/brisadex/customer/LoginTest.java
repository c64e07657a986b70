/*
 * Exercises LoginActivity against a backend started for each test. It covers the toasts for bad
 * phone, code and referee input, the SMS code request with the countdown on its button, a
 * successful login that stores the user and finishes the screen, and the statement link. setUp
 * clears MassageCApplication.mPhone and the saved user before it builds the activity, so no
 * earlier login carries over. tap returns the toast that a click raised straight away; server
 * answers are awaited with Backend.idleUntil, and the countdown is advanced with seconds().
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import backend.BackendServer;
import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.ui.LoginActivity;
import cn.brisadex.customer.ui.LoginStatementActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private BackendServer server;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        MassageCApplication.mPhone = null;
        Backend.clearUser();
        server = Backend.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the click raised no toast, because earlier toasts were reset.
     */
    private String tap(int id) {
        ShadowToast.reset();
        login.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Each tick of the countdown posts the next one a second after it ran: step a second at a time. */
    private static void seconds(int n) {
        for (int i = 0; i < n; i++) {
            // Advancing one second per step lets each tick run and post the next one, so
            // seconds(58) runs 58 ticks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Every validation toast, the SMS code with its countdown, login, the statement link. */
    @Test
    public void codeCountdownLoginAndStatement() throws Exception {
        // An empty phone is checked before the pattern is.
        assertEquals("手机号不能为空", tap(R.id.get_captcha_btn));
        type(R.id.mobile_et, "12345");
        // "12345" fails the phone pattern, and no code is requested.
        assertEquals("请输入正确的手机号", tap(R.id.get_captcha_btn));

        type(R.id.mobile_et, "13800138000");
        tap(R.id.get_captcha_btn);
        // The server records the code it issues, which shows the request reached it.
        assertTrue(Backend.idleUntil(() -> server.getIssuedCode("13800138000") != null));
        Button codeBtn = (Button) login.findViewById(R.id.get_captcha_btn);
        // The first tick comes a second after the answer: step the clock a second at a time.
        assertTrue(Backend.idleUntil(() -> {
            seconds(1);
            return !codeBtn.isEnabled();
        }));
        // The first tick shows 60, and two more seconds bring it to 58.
        assertEquals("60s后重新获取", codeBtn.getText().toString());
        seconds(2);
        assertEquals("58s后重新获取", codeBtn.getText().toString());
        assertFalse(codeBtn.isEnabled());

        // The empty code is caught before the referee phone is checked.
        assertEquals("验证码不能为空", tap(R.id.login_btn));
        type(R.id.captcha_et, server.getIssuedCode("13800138000"));
        type(R.id.referee_mobile_et, "1234");
        // A referee phone of "1234" fails the phone pattern.
        assertEquals("推荐人手机号错误", tap(R.id.login_btn));
        type(R.id.referee_mobile_et, "");
        tap(R.id.login_btn);
        // A successful login sets MassageCApplication.sUser from the server's answer.
        assertTrue(Backend.idleUntil(() -> MassageCApplication.sUser != null));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("张先生", MassageCApplication.sUser.getName());
        // The user is also stored in the local database.
        assertEquals("13800138000", new Dao(login).queryUser().getPhone());
        // The activity is finishing, but its countdown still runs on the looper.
        assertTrue(login.isFinishing());

        // 58 more ticks take the countdown from 58 to zero, which puts the label back and enables
        // the button.
        seconds(58);
        assertEquals("获取验证码", codeBtn.getText().toString());
        assertTrue(codeBtn.isEnabled());

        tap(R.id.id_login_to_statement);
        assertEquals(LoginStatementActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** The phone pattern on the code button: a wrong first digit and a wrong second digit. */
    @Test
    public void phonePatternOnCodeButton() throws Exception {
        // Both numbers have eleven digits; 2 as the first digit or 4 as the second fails the
        // pattern.
        for (String phone : new String[] {"23800138000", "14700000000"}) {
            type(R.id.mobile_et, phone);
            assertEquals(phone, "请输入正确的手机号", tap(R.id.get_captcha_btn));
        }
    }

    /** The referee phone is optional but, when given, must match the same pattern as the phone. */
    @Test
    public void refereeAndLoginPhoneChecks() throws Exception {
        type(R.id.mobile_et, "15912345678");
        tap(R.id.get_captcha_btn);
        assertTrue(Backend.idleUntil(() -> server.getIssuedCode("15912345678") != null));
        type(R.id.captcha_et, server.getIssuedCode("15912345678"));
        type(R.id.referee_mobile_et, "14700000000");
        // A referee number starting 147 fails the same pattern as the login phone.
        assertEquals("推荐人手机号错误", tap(R.id.login_btn));
        type(R.id.mobile_et, "15912345678");
        type(R.id.referee_mobile_et, "13800138000");
        tap(R.id.login_btn);
        assertTrue(Backend.idleUntil(() -> MassageCApplication.sUser != null));
        // The user gets the login phone, not the referee phone.
        assertEquals("15912345678", MassageCApplication.sUser.getPhone());
    }
}
