/*
 * Runs the app's account flows end to end from the video list activity, using the host, list and
 * app service that HostedTest supplies. Each test launches the list and signs up with its own
 * fresh email through the sign-up screen. It then logs out, logs in or changes the server-side
 * subscription, and asserts on the stored current user, the options menu and the latest alert.
 * Waits poll a condition until the asynchronous account work settles, so each step starts only
 * after the previous one has finished.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.operations.CheckAccountStatusOp;
import com.calrato.android.videoslideshow.activities.LogInOrSignUpActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign up, log in, log out and the account's type, from the video list's menus. */
public class AccountTest extends HostedTest {
    /**
     * Menu item ids in the order the menu must show them, since the lists are compared as ordered
     * lists.
     */
    private static final List<Integer> ANONYMOUS_MENU = Arrays.asList(R.id.home_video_list_create_video_menu_item,
            R.id.home_video_list_log_in_menu_item, R.id.home_video_list_sign_up_menu_item,
            R.id.home_video_list_settings_menu_item);
    private static final List<Integer> LOGGED_IN_MENU = Arrays.asList(R.id.home_video_list_create_video_menu_item,
            R.id.home_video_list_settings_menu_item, R.id.home_video_list_log_out_menu_item);

    /**
     * A random eight-character local part gives each test an address that is not yet registered.
     */
    private final String email = UUID.randomUUID().toString().substring(0, 8) + "@example.com";

    @Test
    public void signUpLogsInAndTheSameEmailIsRefusedAfter() {
        list = host.launch();
        assertEquals(ANONYMOUS_MENU, menu());
        LogInOrSignUpActivity screen = signUp();
        // The sign-up screen finishing marks the end of the sign-up and log-in.
        host.waitFor("the sign-up and log-in", screen::isFinishing);
        User user = ORMHelper.userDao.getCurrentUser();
        assertEquals(email, user.email);
        // New accounts start on lite.
        assertEquals("lite", user.subscriptionType);
        assertEquals(LOGGED_IN_MENU, menu());

        logOut();
        // The same email is submitted a second time.
        screen = signUp();
        host.waitFor("the refusal", () -> alert().startsWith("Hmm...: This email address has already been registered"));
        // The refused screen stays open and nobody is logged in.
        assertFalse(screen.isFinishing());
        assertFalse(ORMHelper.userDao.userIsLoggedIn());
    }

    @Test
    public void logInRefusesAWrongPasswordThenLogsIn() {
        list = host.launch();
        // Setup: a registered email, then a log-out, so only the log-in remains to test.
        host.waitFor("the sign-up", signUp()::isFinishing);
        logOut();
        shadowOf(list.get()).clickMenuItem(R.id.home_video_list_log_in_menu_item);
        LogInOrSignUpActivity screen = host.follow(list.get(), LogInOrSignUpActivity.class).get();
        submitLogIn(screen, email, "wrong1");
        host.waitFor("the refusal", () -> alert().contains("not recognized"));
        // Dismissing the alert clears the password field, which is checked once the queued work
        // has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("", text(screen, R.id.logInPasswordField));

        // Logging in with this password works, so it is the one the sign-up set.
        type(screen, R.id.logInPasswordField, "secret1");
        screen.findViewById(R.id.logInButton).performClick();
        host.waitFor("the log-in screen to close", screen::isFinishing);
        assertEquals(email, ORMHelper.userDao.getCurrentUser().email);
        assertEquals(LOGGED_IN_MENU, menu());
    }

    @Test
    public void logOutAsksFirst() {
        list = host.launch();
        host.waitFor("the sign-up", signUp()::isFinishing);
        shadowOf(list.get()).clickMenuItem(R.id.home_video_list_log_out_menu_item);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log Out?", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives any work the cancel might start 200 ms to run; the user must still be logged in
        // afterwards.
        host.run(200);
        assertTrue(ORMHelper.userDao.userIsLoggedIn());

        logOut();
        assertEquals(ANONYMOUS_MENU, menu());
    }

    @Test
    public void accountTypeFollowsTheServerAndLiteShowsItsNotice() {
        list = host.launch();
        host.waitFor("the sign-up", signUp()::isFinishing);
        // The server's subscription changes, and the app learns of it only when the list checks
        // the account.
        appService.setSubscription(email, "plus");
        checkAccountOnReturnToTheList();
        host.waitFor("plus", () -> "plus".equals(ORMHelper.userDao.getCurrentUser().subscriptionType));

        appService.setSubscription(email, "lite");
        checkAccountOnReturnToTheList();
        // Going back to lite shows the expiry notice and stores lite.
        host.waitFor("the subscription notice", () -> alert().startsWith("Subscription Expired: "));
        assertEquals("lite", ORMHelper.userDao.getCurrentUser().subscriptionType);
    }

    /** The list checks the account when the user comes back to it, at most every five minutes: they pass. */
    private void checkAccountOnReturnToTheList() {
        // Without this removal, a check inside the interval would be skipped and the waits that
        // follow would time out.
        PreferenceManager.getDefaultSharedPreferences(list.get()).edit()
                .remove(CheckAccountStatusOp.CHECK_ACCOUNT_STATUS_LAST_RUN).commit();
        // A stop and a restart, as when the user leaves the list and comes back, trigger the
        // check; the pump then runs the queued work.
        list.pause().stop().restart().resume();
        host.pump();
    }

    /** The options menu's items, as Android builds it when the user opens it. */
    private List<Integer> menu() {
        // A fresh menu on each call, so items from an earlier call do not carry over.
        Menu menu = new RoboMenu(list.get());
        list.get().onCreateOptionsMenu(menu);
        // Prepare runs after create, as Android does, so items that depend on the login state are
        // settled before they are read.
        list.get().onPrepareOptionsMenu(menu);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    private LogInOrSignUpActivity signUp() {
        shadowOf(list.get()).clickMenuItem(R.id.home_video_list_sign_up_menu_item);
        LogInOrSignUpActivity screen = host.follow(list.get(), LogInOrSignUpActivity.class).get();
        submitSignUp(screen, email);
        return screen;
    }

    /** The latest alert's title and message. */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no alert has been shown, so wait conditions can poll before
        // one appears.
        return dialog == null ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    private void logOut() {
        shadowOf(list.get()).clickMenuItem(R.id.home_video_list_log_out_menu_item);
        // Confirms the log-out dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Log-out is done once a new anonymous user is current; a null current user keeps the wait
        // going.
        host.waitFor("a new anonymous user", () -> {
            User user = ORMHelper.userDao.getCurrentUser();
            return user != null && user.isAnonymous;
        });
    }
}
