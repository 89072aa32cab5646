/*
 * Tests the sign-up screen reached from sign-in. filledSignUp types the name and password and
 * picks the country, an optional birth date and the gender through the real spinners and date
 * dialog. Each test then adds height, weight and e-mail before pressing Next. The tests check the
 * JSON that the create-user request carries, the refusal of an e-mail already held by the web
 * service, the US age rule, and how a German locale picks metric units and the English terms file.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsatro.mysports.R;
import com.obsatro.mysports.gui.adapter.DropdownAdapterData;
import com.obsatro.mysports.util.MySportsSharedPreferences;
import com.obsatro.stubs.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import static com.obsatro.mysports.gui.AccountScreens.*;
import static com.obsatro.mysports.gui.SettingsScreens.idle;
import static com.obsatro.mysports.gui.SettingsScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    /** Sign-in -> "Don't have an account" -> sign-up, filled in as a person would (US, imperial units). */
    static SignUpActivity filledSignUp(Application app, String country, int year, int month, int day) {
        SignInActivity signIn = signIn(app);
        signIn.findViewById(R.id.btn_dont_have_an_account).performClick();
        // The sign-up screen is built from the intent the button started, and next() fails the
        // test if any other screen was started instead.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next(app, SignUpActivity.class)).setup().get();
        type(signUp, R.id.txt_first_name, "Ann");
        type(signUp, R.id.txt_last_name, "Lee");
        type(signUp, R.id.txt_password, "secret1");
        pick(signUp, R.id.spinner_country, country);
        // A year of 0 or less skips the date, leaving the birth date empty for the tests that
        // check how its absence is handled.
        if (year > 0) {
            birthDate(signUp, year, month, day);
        }
        pick(signUp, R.id.spinner_gender, "Female");
        return signUp;
    }

    static void birthDate(SignUpActivity signUp, int year, int month, int day) {
        signUp.findViewById(R.id.txt_date_of_birth).performClick();
        // The pending fragment transaction must run before the date picker's fragment can be found
        // by its tag.
        signUp.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) signUp.getFragmentManager()
                .findFragmentByTag("datePickerFragment")).getDialog();
        // The month is zero-based like Calendar.MONTH, so (2000, 4, 20) is 20 May, which the
        // create request later sends as 2000-05-20.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs queued main-looper tasks without moving the clock, so the chosen date
        // reaches the field.
        idle(0);
    }

    static void pick(SignUpActivity signUp, int spinnerId, String label) {
        Spinner spinner = (Spinner) signUp.findViewById(spinnerId);
        // Compares the label with each adapter item's name and selects the first match; a label
        // that is absent fails the test instead of leaving the spinner unchanged.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (label.equals(((DropdownAdapterData) spinner.getAdapter().getItem(i)).getName())) {
                spinner.setSelection(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("No " + label);
    }

    @Test
    public void createAccountSendsEveryFieldRefusesAUsedEmailAndSignsIn() {
        Application app = AppHarness.start();
        // The existing account with this e-mail makes the first create attempt fail.
        AppHarness.web().addAccount("taken@example.com", "other12");
        SignUpActivity signUp = filledSignUp(app, "United States", 2000, 4, 20);
        pick(signUp, R.id.spinner_height, "5'11\"");
        pick(signUp, R.id.spinner_weight, "165 lb");
        AppHarness.clickText(signUp, "Email me news and offers.");

        type(signUp, R.id.txt_email, "taken@example.com");
        AppHarness.clickText(signUp, "Next");
        acceptTerms(app, signUp);
        // The used e-mail reaches the server only through the terms, and it comes back as the
        // exist-email alert.
        assertEquals(signUp.getString(R.string.sign_up_exist_email_title), awaitAlert(signUp));

        type(signUp, R.id.txt_email, "ann@example.com");
        AppHarness.clickText(signUp, "Next");
        acceptTerms(app, signUp);
        assertEquals(signUp.getString(R.string.sign_up_success_message), awaitAlert(signUp));
        next(app, HomeActivity.class);
        assertNotNull(MySportsSharedPreferences.getUserAuthorizationToken());

        // Index 1 is the second create request, the one with the new e-mail; index 0 is the
        // refused attempt.
        JsonObject user = new JsonParser().parse(new String(AppHarness.web().received("/service/user/create").get(1).body))
                .getAsJsonObject().getAsJsonObject("user");
        // The whole user object is compared as one string, so key order and number format matter.
        // 5'11" (about 1.803 m) goes out as 1.8, and 165 lb (about 74.8 kg) goes out as 75.0, with
        // distance in miles and weight in lbs.
        assertEquals("{\"email\":\"ann@example.com\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"country_code\":\"US\","
                + "\"birthdate\":\"2000-05-20\",\"newsletter\":false,\"gender\":\"F\",\"locale\":\"en_us\","
                + "\"user_prefs\":{\"defaults\":{\"distance\":\"mi\"},\"weight\":\"lbs\"},"
                + "\"user_metrics\":{\"weight_kg\":75.0,\"height_metres\":1.8}}", user.toString());
        // Only one sign-in request is logged, made after the successful create.
        assertEquals(1, AppHarness.web().received("/service/auth/user").size());
    }

    @Test
    public void inTheUsOnlyABirthDateAtLeast13YearsBackIsAccepted() {
        Application app = AppHarness.start();
        // Year 0 leaves the birth date unset, so the first Next shows the invalid-years alert.
        SignUpActivity signUp = filledSignUp(app, "United States", 0, 0, 0);
        pick(signUp, R.id.spinner_height, "5'11\"");
        pick(signUp, R.id.spinner_weight, "165 lb");
        type(signUp, R.id.txt_email, "kid@example.com");
        AppHarness.clickText(signUp, "Next");
        assertEquals(signUp.getString(R.string.sign_up_invalid_years_alert_message), awaitAlert(signUp));

        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -13);
        // Thirteen years back plus one day is one day short of thirteen years, which is refused as
        // under age.
        date.add(Calendar.DATE, 1);
        birthDate(signUp, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        AppHarness.clickText(signUp, "Next");
        assertEquals(signUp.getString(R.string.sign_up_under_years_alert_message), awaitAlert(signUp));
        // The under-age refusal stops before the terms screen: nothing was started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // One day earlier makes exactly thirteen years, which is accepted and opens the terms.
        date.add(Calendar.DATE, -1);
        birthDate(signUp, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        AppHarness.clickText(signUp, "Next");
        next(app, TermsAndConditionsActivity.class);

        pick(signUp, R.id.spinner_country, "Canada");
        // With Canada chosen, a birth date eight years later than that is still accepted, so the
        // thirteen-year rule is not applied to Canada.
        birthDate(signUp, date.get(Calendar.YEAR) + 8, date.get(Calendar.MONTH), date.get(Calendar.DATE));
        AppHarness.clickText(signUp, "Next");
        next(app, TermsAndConditionsActivity.class);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aMetricLocaleSendsCentimetresAndKilogramsAndFallsBackToEnglishTerms() {
        Application app = AppHarness.start();
        SignUpActivity signUp = filledSignUp(app, "Deutschland", 0, 0, 0);
        pick(signUp, R.id.spinner_height, "178 cm");
        pick(signUp, R.id.spinner_weight, "72 kg");
        type(signUp, R.id.txt_email, "anna@example.com");
        AppHarness.clickText(signUp, "Next");
        // Peeking reads the terms intent without consuming it, so acceptTerms can still take it.
        // Even in German, the file path names the English terms.
        assertEquals("generaltermsconditions.en.html", shadowOf(app).peekNextStartedActivity().getStringExtra("filePath"));
        acceptTerms(app, signUp);
        // No alert is read here, so the test waits until the create request has been logged.
        AppHarness.waitFor(() -> !AppHarness.web().received("/service/user/create").isEmpty(), 10000);

        JsonObject user = new JsonParser().parse(new String(AppHarness.web().received("/service/user/create").get(0).body))
                .getAsJsonObject().getAsJsonObject("user");
        assertEquals("DE", user.get("country_code").getAsString());
        assertEquals("de_de", user.get("locale").getAsString());
        assertEquals("{\"defaults\":{\"distance\":\"km\"},\"weight\":\"kg\"}", user.get("user_prefs").toString());
        // 178 cm goes out as 1.78 metres, and 72 kg goes out unchanged.
        assertEquals("{\"weight_kg\":72.0,\"height_metres\":1.78}", user.get("user_metrics").toString());
    }
}
