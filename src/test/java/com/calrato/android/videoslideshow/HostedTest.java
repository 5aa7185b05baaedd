/*
 * Base class for job tests. The JUnit life cycle starts the shared app service once for each
 * class, gives each test a fresh Host and ends that test's process afterwards. The helpers act as
 * a user on the program's screens. Activities move through open, which pauses the caller and
 * brings up what it started, and through returnTo, which hands back the result and resumes the
 * caller. Both steps pump the host so background work and the main looper move on. Views are found
 * by id, or through button by their visible label in a depth-first walk.
 */
package com.calrato.android.videoslideshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calrato.android.dgv.DraggableGridView;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.videoslideshow.activities.LogInOrSignUpActivity;
import com.calrato.android.videoslideshow.videolist.VideoSlideshowActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import appservice.AppService;

/**
 * A job test: the program started under Robolectric against the replacement app service, and the
 * user's taps on its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected static AppService appService;
    protected Host host;
    /**
     * Set by launch; tile reads it, so launch must come first.
     */
    protected ActivityController<VideoSlideshowActivity> list;

    @BeforeClass
    public static void startAppService() throws Exception {
        // Runs before any test's Application is made, which Host.appService requires.
        appService = Host.appService();
    }

    @org.junit.Before
    public void startHost() {
        // A new Host means a new BackendManager and a start id counted from zero for every test.
        host = new Host();
    }

    @After
    public void endProcess() {
        // Runs even when the test fails, so static state never carries over to the next test.
        host.end();
    }

    /** Launches the program; the start-up work of a new user is done. */
    protected void launch() {
        list = host.launch();
        // Start-up counts as done once the current user has an access token and a default song and
        // a default style exist.
        host.waitFor("anonymous user, styles and songs", () -> {
            User u = ORMHelper.userDao.getCurrentUser();
            return u != null && u.accessToken != null && ORMHelper.librarySongDao.getDefaultSong() != null
                    && ORMHelper.styleDao.getDefaultStyle() != null;
        });
    }

    /** Brings up the activity that the given one started, which pauses, as Android would. */
    protected <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls) {
        // The caller pauses before the new activity is built.
        from.pause();
        return host.follow(from.get(), cls);
    }

    /** Hands a finished activity's result to the one that started it, which resumes. */
    protected void returnTo(ActivityController<?> caller, Activity started) {
        // The started activity's own intent is passed as the request, together with the result
        // code and data that it set.
        shadowOf(caller.get()).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        caller.resume();
        host.pump();
    }

    /** A new user signs up, as Ada Lovelace, with the sign-up screen's op; it logs them in. */
    protected void signUp(String email) {
        Application app = RuntimeEnvironment.getApplication();
        // Sent as a service intent rather than through the screen; waitFor's pumps deliver it to
        // the BackendManager.
        app.startService(new Intent(app, BackendManager.class).setAction(BackendManager.ACTION_REGISTER_USER)
                .putExtra("firstName", "Ada").putExtra("lastName", "Lovelace").putExtra("email", email)
                .putExtra("password", "secret1").putExtra("confirmPassword", "secret1"));
        host.waitFor("the sign-up's log-in", ORMHelper.userDao::userIsLoggedIn);
    }

    /** Fills in the sign-up screen's form as Ada Lovelace and taps Create Account. */
    protected static void submitSignUp(LogInOrSignUpActivity screen, String email) {
        fillInSignUp(screen, email);
        screen.findViewById(R.id.createAccountButton).performClick();
    }

    /** Fills in the sign-up screen's form as Ada Lovelace. */
    protected static void fillInSignUp(LogInOrSignUpActivity screen, String email) {
        type(screen, R.id.firstNameField, "Ada");
        type(screen, R.id.lastNameField, "Lovelace");
        type(screen, R.id.signUpEmailField, email);
        type(screen, R.id.signUpPasswordField, "secret1");
        type(screen, R.id.confirmPasswordField, "secret1");
    }

    /** Fills in the log-in screen's form and taps Log In. */
    protected static void submitLogIn(LogInOrSignUpActivity screen, String email, String password) {
        type(screen, R.id.logInEmailField, email);
        type(screen, R.id.logInPasswordField, password);
        screen.findViewById(R.id.logInButton).performClick();
    }

    /** A request to the app service for what it holds at the URL, as the current user. */
    protected static HttpURLConnection request(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The token is read when this is called, so a user must be current; if none is, the field
        // access throws.
        c.setRequestProperty("Authorization", "Bearer " + ORMHelper.userDao.getCurrentUser().accessToken);
        return c;
    }

    /** The video list's first tile of the class, or null. */
    protected <T extends View> T tile(Class<T> cls) {
        // Only the rows that the list holds as child views right now are searched.
        ViewGroup rows = list.get().videoList.getRefreshableView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (cls.isInstance(rows.getChildAt(i))) {
                return cls.cast(rows.getChildAt(i));
            }
        }
        return null;
    }

    /** Taps the tile, then the item of its quick action popup. */
    protected static void quickAction(View tile, String item) {
        tile.performClick();
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Every item whose text equals the label is clicked, and none is clicked if nothing
        // matches; every child must be a TextView or the cast fails.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().equals(item)) {
                items.getChildAt(i).performClick();
            }
        }
    }

    protected static String text(Activity a, int id) {
        // Searching from the decor view also reaches views outside the content area.
        return text(a.getWindow().getDecorView(), id);
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types the text into the field, in place of what it held. */
    protected static EditText type(Activity a, int id, String text) {
        EditText field = (EditText) a.findViewById(id);
        // setText replaces the whole text and fires the field's text watchers, as typing would.
        field.setText(text);
        return field;
    }

    protected static View button(Activity a, String label) {
        // Returns the first match in depth-first order, the root included, or null when there is
        // none.
        return find(a.getWindow().getDecorView(), label);
    }

    private static View find(View v, String label) {
        // contentEquals compares the characters, so a styled label still matches.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The instanceof test in the condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The action mode's close button (its check mark). */
    protected static void closeActionMode(Activity a) {
        // The close button's id belongs to the framework, so it is looked up by name in the
        // android package when the test runs.
        a.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
    }

    /** A tap, a while after the last one (not a double tap). */
    protected static void tap(DraggableGridView grid, int index) {
        // The looper moves past the double-tap timeout plus 50 ms, which is 350 ms with the common
        // 300 ms timeout, so the grid does not join this tap with the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time and have no move between them.
        touch(grid, MotionEvent.ACTION_DOWN, index, down);
        touch(grid, MotionEvent.ACTION_UP, index, down);
    }

    /** A touch at the middle of a cell of the grid. */
    protected static void touch(DraggableGridView grid, int action, int index, long downTime) {
        View cell = grid.getChildAt(index);
        // Cell bounds are in the grid's content coordinates, and subtracting the scroll gives the
        // point where the grid takes touches; a cell from 0 to 200 in a grid scrolled by 50 gives
        // x = 50.
        float x = (cell.getLeft() + cell.getRight()) / 2f - grid.getScrollX();
        float y = (cell.getTop() + cell.getBottom()) / 2f - grid.getScrollY();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        grid.dispatchTouchEvent(event);
        // recycle hands the event back to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }
}
