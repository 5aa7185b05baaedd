/*
 * Checks the log-in and sign-up screen's own validation and its Facebook buttons. Each test
 * launches the program, opens the screen from the video list's menu and types into the fields. It
 * then reads the outcome from view visibility, whether buttons are clickable and the latest
 * alert's title. Only the last step of the Facebook test reaches the app service: it creates an
 * account with a random address and waits for the screen to finish.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.UUID;

import com.calrato.android.videoslideshow.activities.LogInOrSignUpActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The log-in / sign-up screen's own checks, before anything is sent. */
public class LogInScreenTest extends HostedTest {

    @Test
    public void checksShowWhatIsWrong() {
        LogInOrSignUpActivity screen = open(R.id.home_video_list_log_in_menu_item);
        EditText email = type(screen, R.id.logInEmailField, "ada@example");
        // Focus moves from the email field to the password field; the test expects the email check
        // to run when the field loses focus.
        email.requestFocus();
        screen.findViewById(R.id.logInPasswordField).requestFocus();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logInBadEmail).getVisibility());
        EditText password = type(screen, R.id.logInPasswordField, "secret1");
        // While the email is marked as bad, Log In is expected not to be clickable.
        assertFalse(screen.findViewById(R.id.logInButton).isClickable());
        // A keyboard's Go or Next key comes without a key event.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);

        // Navigation item 1 is the sign-up form.
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_up_view).getVisibility());
        type(screen, R.id.lastNameField, "Lovelace");
        type(screen, R.id.signUpEmailField, "ada@example.com");
        type(screen, R.id.signUpPasswordField, "secret1");
        // The first name is left empty and the confirmation differs, so two checks are pending.
        EditText confirm = type(screen, R.id.confirmPasswordField, "secret2");
        assertFalse(screen.findViewById(R.id.createAccountButton).isClickable());
        confirm.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The missing first name is reported before the password mismatch.
        assertEquals("Something's Missing", alertTitle());

        type(screen, R.id.firstNameField, "Ada");
        screen.findViewById(R.id.createAccountButton).performClick();
        assertEquals("Passwords Don't Match", alertTitle());
        // The mismatched confirmation is kept, not cleared.
        assertEquals("secret2", confirm.getText().toString());
    }

    @Test
    public void facebookSignInIsNotAvailableAndTheScreenResets() {
        LogInOrSignUpActivity screen = open(R.id.home_video_list_log_in_menu_item);
        View facebook = screen.findViewById(R.id.log_in_with_facebook_button);
        facebook.performClick();
        assertEquals("Unable to Log In With Facebook", alertTitle());
        // After the alert the button is clickable again.
        assertTrue(facebook.isClickable());

        screen.getSupportActionBar().setSelectedNavigationItem(1);
        screen.findViewById(R.id.sign_up_with_facebook_button).performClick();
        assertEquals("Unable to Log In With Facebook", alertTitle());
        // A random address means each run signs up a new user on the shared service.
        fillInSignUp(screen, "facebook." + UUID.randomUUID() + "@example.com");
        View createAccount = screen.findViewById(R.id.createAccountButton);
        assertTrue(createAccount.isClickable());
        createAccount.performClick();
        // The screen finishing marks the sign-up as completed.
        host.waitFor("the sign-up", screen::isFinishing);
    }

    private LogInOrSignUpActivity open(int menuItem) {
        // Unlike HostedTest.launch, this does not wait for the new user's start-up work.
        list = host.launch();
        shadowOf(list.get()).clickMenuItem(menuItem);
        return host.follow(list.get(), LogInOrSignUpActivity.class).get();
    }

    private static String alertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }
}
