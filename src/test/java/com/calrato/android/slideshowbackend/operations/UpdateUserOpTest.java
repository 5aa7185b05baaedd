/*
 * Checks how the account-status operation and the remote user update apply a user record fetched
 * from a local HTTP server. The server returns the record only for the bearer token "tok-42" and
 * answers 401 otherwise. Each test stores a user that points at the server, runs the operation on
 * the test thread, and idles the main looper to receive its single result message. It then
 * inspects the stored user and capabilities. An accepted record replaces the user's subscription
 * fields and the whole capability set; a refused request changes nothing and yields the HTTP
 * status.
 */
package com.calrato.android.slideshowbackend.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil.AppServiceOpMessages;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.UserCapability;
import com.calrato.android.slideshowbackend.model.UserDao;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateUserOpTest {

    /**
     * The record the server returns: a paid subscription with an expiry and two capabilities,
     * which must replace the stored user's.
     */
    private static final String RECORD = "{\"response\": {\"status\": {\"code\": 200}, \"payload\": {\"user\": {"
        + "\"id\": 42, \"email\": \"a@b.example\", \"first_name\": \"Ann\", \"last_name\": \"Lee\", \"okey\": \"u42\","
        + "\"subscription_type\": \"plus\", \"subscription_display_name\": \"Plus\","
        + "\"subscription_expires_at\": \"2027-01-31T10:00:00Z\", \"has_active_recurring_payment\": true,"
        + "\"capabilities\": ["
        + "{\"type\": \"limit\", \"name\": \"max_visuals_per_song_group\", \"value\": 300},"
        + "{\"type\": \"entitlement\", \"name\": \"commercial_songs\", \"value\": 1}]}}}}";

    private HttpServer server;
    private ORMHelper ormHelper;
    /**
     * Copies of the messages posted to the handler.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        ormHelper = new ORMHelper(RuntimeEnvironment.getApplication());
        ORMHelper.setDefaultOrmHelper(ormHelper);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original after handling it.
                messages.add(Message.obtain(msg));
            }
        };

        // the app service's user record, for the holder of token "tok-42" only
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/users/42", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Any other header, including a stale token, gets a 401 with an error body, and
                // the refusal test relies on that.
                boolean authorized = "Bearer tok-42".equals(exchange.getRequestHeaders().getFirst("Authorization"));
                byte[] body = (authorized ? RECORD : "{\"error\": \"unauthorized\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(authorized ? 200 : 401, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port, and closing the helper releases the database
        // before the next test.
        server.stop(0);
        ormHelper.close();
    }

    /** A stored lite user with the default limits and a themes entitlement. */
    private User storedLiteUser(String accessToken) {
        User user = new User();
        user.isAnonymous = false;
        user.email = "a@b.example";
        user.accessToken = accessToken;
        // Points at the ephemeral loopback port picked when the server was created with port 0.
        user.userUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/users/42";
        user.subscriptionType = User.DEFAULT_SUBSCRIPTION_TYPE;
        ORMHelper.userDao.replaceUser(user);
        // Default capabilities plus an extra entitlement make a starting set that must be replaced
        // entirely by the record's, or kept whole on refusal.
        UserDao.createDefaultCapabilitiesForUser(user);
        ORMHelper.userCapabilityDao.create(new UserCapability(UserCapability.TYPE_ENTITLEMENT, "plus_themes", 1, user));
        return user;
    }

    /**
     * Flattens the current user's capabilities into "type/name" keys mapped to values, so two sets
     * compare without regard to order.
     */
    private HashMap<String, Long> storedCapabilities() {
        HashMap<String, Long> caps = new HashMap<String, Long>();
        for (UserCapability cap : ORMHelper.userDao.getCurrentUser().getUserCapabilities()) {
            caps.put(cap.type + "/" + cap.name, cap.value);
        }
        return caps;
    }

    @Test
    public void accountCheckAppliesTheRecordAndReportsTheNewSubscription() {
        User user = storedLiteUser("tok-42");

        new CheckAccountStatusOp(user, handler, RuntimeEnvironment.getApplication()).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        // The stored subscription was the default and the record's is "plus", so the result is the
        // changed variant, and its data carries the new name.
        assertEquals(AppServiceOpMessages.CheckAccountStatusSuccessAccountChanged.ordinal(), messages.get(0).what);
        assertEquals("plus", messages.get(0).getData().getString(CheckAccountStatusOp.CHECK_ACCOUNT_STATUS_RETURN_NAME_KEY));

        User stored = ORMHelper.userDao.getCurrentUser();
        assertEquals("plus", stored.subscriptionType);
        assertEquals("Plus", stored.subscriptionDisplayName);
        assertEquals(42, stored.appServiceId);
        assertEquals("u42", stored.okey);
        assertEquals("Ann", stored.firstName);
        assertTrue(stored.hasActiveRecurringPayment);
        // This millisecond value is the record's expiry instant read as UTC, so the trailing Z is
        // honoured.
        assertEquals(new Date(1801389600000L), stored.subscriptionExpires);

        // the old capabilities are gone, the record's are there
        HashMap<String, Long> expected = new HashMap<String, Long>();
        expected.put("limit/max_visuals_per_song_group", 300L);
        expected.put("entitlement/commercial_songs", 1L);
        // Map equality shows nothing else remains: the defaults and the extra themes entitlement
        // are gone.
        assertEquals(expected, storedCapabilities());
        // Follows from the record's commercial_songs entitlement.
        assertTrue(stored.hasCommercialSongAccess());
    }

    @Test
    public void refusedRequestChangesNothingAndReportsTheStatus() {
        User user = storedLiteUser("stale-token");
        HashMap<String, Long> capsBefore = storedCapabilities();

        ANError error = new ANError();
        // Called directly with a null second argument, the update returns false on the 401 and
        // puts the status into the error object.
        assertFalse(UpdateUserOp.updateUserFromRemote(user, null, error));
        assertEquals(401, error.statusCode);

        new CheckAccountStatusOp(user, handler, RuntimeEnvironment.getApplication()).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppServiceOpMessages.CheckAccountStatusFailed.ordinal(), messages.get(0).what);

        assertEquals(User.DEFAULT_SUBSCRIPTION_TYPE, ORMHelper.userDao.getCurrentUser().subscriptionType);
        // The subscription and the capability map are the same as before.
        assertEquals(capsBefore, storedCapabilities());
    }
}
