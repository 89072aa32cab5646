/*
 * Tests the sign-in screen against the harness's web service. One test walks a single
 * SignInActivity through local validation, a refused password, and a successful sign-in that
 * stores the token, then restarts the process and checks the token is restored. The other drives
 * the reset-password dialog. Every attempt that reaches the server passes through acceptTerms
 * first, awaitAlert reads back the message shown, and received() lets the tests check both what
 * was sent and that nothing was sent.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsatro.http.TomTomHttpClient;
import com.obsatro.mysports.R;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.web.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.obsatro.mysports.gui.AccountScreens.*;
import static com.obsatro.mysports.gui.SettingsScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private static final String EMAIL = "ann@example.com";

    @Test
    public void signInRefusesBadInputAndWrongPasswordThenLandsOnHomeWithTheTokenKept() {
        Application app = AppHarness.start();
        AppHarness.web().addAccount(EMAIL, "secret1");
        SignInActivity signIn = signIn(app);
        String signInText = signIn.getString(R.string.sign_in_title);

        // Refused on the screen: no e-mail, then a password shorter than 6.
        type(signIn, R.id.txt_password, "secret1");
        AppHarness.clickText(signIn, signInText);
        assertEquals(signIn.getString(R.string.sign_up_invalid_email_message), awaitAlert(signIn));
        type(signIn, R.id.txt_email, EMAIL);
        type(signIn, R.id.txt_password, "12345");
        AppHarness.clickText(signIn, signInText);
        assertEquals("Your password must have at least 6 characters.", awaitAlert(signIn));
        // Both refusals happen on the phone: no auth request was logged, so validation runs before
        // any request is made.
        assertTrue(AppHarness.web().received("/service/auth").isEmpty());

        // A wrong password goes to the server through the terms and shows its answer.
        type(signIn, R.id.txt_password, "wrong12");
        AppHarness.clickText(signIn, signInText);
        // A well-formed attempt first opens the terms screen, and acceptTerms accepts it so the
        // request goes out.
        acceptTerms(app, signIn);
        assertEquals(signIn.getString(R.string.sign_in_bad_credentials_message), awaitAlert(signIn));
        List<WebServiceStandIn.Received> sent = AppHarness.web().received("/service/auth/user");
        // The first logged request is the wrong-password attempt, and its JSON body carries the
        // e-mail and the password exactly as typed.
        JsonObject body = new JsonParser().parse(new String(sent.get(0).body)).getAsJsonObject();
        assertEquals(EMAIL, body.get("email").getAsString());
        assertEquals("wrong12", body.get("password").getAsString());
        // A refused sign-in leaves no token stored.
        assertNull(MySportsSharedPreferences.getUserAuthorizationToken());

        // The right one lands on Home with the token stored, and a new start restores it.
        type(signIn, R.id.txt_password, "secret1");
        AppHarness.clickText(signIn, signInText);
        acceptTerms(app, signIn);
        // The screen finishing marks the end of a successful sign-in, after which Home must be the
        // next activity started.
        AppHarness.waitFor(() -> signIn.isFinishing(), 10000);
        next(app, HomeActivity.class);
        String token = MySportsSharedPreferences.getUserAuthorizationToken();
        assertEquals("Bearer", MySportsSharedPreferences.getUserAuthorizationScheme());
        assertEquals(EMAIL, MySportsSharedPreferences.getUserEmail());
        // There are two requests in all: the refused one and the accepted one.
        assertEquals(2, AppHarness.web().received("/service/auth/user").size());

        AppHarness.restart();
        // After a restart, the HTTP client's authorization interceptor holds the same token that
        // was stored before it.
        assertEquals(token, TomTomHttpClient.getAuthorizationInterceptor().getUserToken());
    }

    @Test
    public void forgotPasswordSendsTheResetRequestAndShowsTheAnswer() {
        Application app = AppHarness.start();
        AppHarness.web().addAccount(EMAIL, "secret1");
        SignInActivity signIn = signIn(app);
        type(signIn, R.id.txt_email, "nobody@example.com");
        AppHarness.clickText(signIn, "Forgot your password?");
        // The dialog is found by its fragment tag, and its e-mail field arrives already filled
        // with what was typed on the screen.
        DialogFragment dialog = (DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("ResetPasswordDialogFragment");
        EditText email = (EditText) dialog.getDialog().findViewById(R.id.txt_email);
        assertEquals("nobody@example.com", email.getText().toString());

        dialog.getDialog().findViewById(R.id.reset_password_button).performClick();
        // The unknown address is refused with the invalid-email message, yet the log below counts
        // it among two requests, so the refusal comes from the server.
        assertEquals(signIn.getString(R.string.forgot_password_invalid_email_message), awaitAlert(signIn));
        email.setText(EMAIL);
        dialog.getDialog().findViewById(R.id.reset_password_button).performClick();
        assertEquals(signIn.getString(R.string.forgot_password_reset_success_message), awaitAlert(signIn));

        List<WebServiceStandIn.Received> sent = AppHarness.web().received("/service/user/password_reset");
        assertEquals(2, sent.size());
        // Index 1 is the second reset request, which carries the corrected address.
        assertEquals(EMAIL, new JsonParser().parse(new String(sent.get(1).body)).getAsJsonObject().get("email").getAsString());
        // A successful reset removes the dialog fragment.
        assertNull(signIn.getSupportFragmentManager().findFragmentByTag("ResetPasswordDialogFragment"));
    }
}
