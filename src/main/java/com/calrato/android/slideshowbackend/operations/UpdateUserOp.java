/*
 * Fetches the signed-in user's record from the app service and writes it into the stored User and
 * its UserCapability rows. updateUserFromRemote does the work in a fixed order: GET the user,
 * check for a 200 answer, parse the JSON through the nested Gson classes, copy the fields with
 * applyRecord, then save in one database transaction. Every failure returns false, logs, and fills
 * the ANError with a status code and messages. The User object passed in is both the input (id,
 * userUri, accessToken) and the output, changed in place.
 */
package com.calrato.android.slideshowbackend.operations;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.UserCapability;
import com.google.gson.Gson;
import com.j256.ormlite.misc.TransactionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Refreshes a user from the app service: names, okey, subscription and capabilities. Log-in,
 * the account check and the upgrade all rest on it.
 */
public class UpdateUserOp {

    /**
     * How the app service writes subscription_expires_at, always in UTC.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * GETs user.userUri with the user's own access token and, on a 200 answer, updates that User
     * object in place and stores it, with its UserCapability rows replaced by the ones in the
     * answer.
     *
     * @param user A stored user (it needs its id) with userUri and accessToken.
     * @param client The client to use; null for a new thread-safe client.
     * @param error Filled with the status code and messages on failure; may be null.
     * @return true if the user was fetched and saved.
     */
    public static boolean updateUserFromRemote(final User user, HttpClient client, ANError error) {
        // A null error gets a local object so the code below can fill it without null checks; the
        // caller then gets no details, only the boolean.
        if (error == null) {
            error = new ANError();
        }
        if (user == null || user.userUri == null) {
            error.statusCode = ANError.STATUS_CODE_GENERAL_ERROR;
            error.shortMessage = "No user or user URI to update from";
            return false;
        }
        // With no client given, the shared thread-safe client is used, so the method can run on
        // any worker thread.
        if (client == null) {
            client = AbstractControllableOp.getThreadSafeClient();
        }

        HttpGet userRequest = new HttpGet(user.userUri);
        // The request is authorised with the token of the user being fetched, not with some other
        // current user.
        SlideshowBackendUtil.addStandardHeaders(userRequest, user.accessToken);

        String responseBody;
        StatusLine statusLine;
        try {
            HttpResponse response = client.execute(userRequest);
            statusLine = response.getStatusLine();
            // The body is read inside the same try as the request, so a failed read counts as a
            // failed fetch. It is read before the status check so that a non-200 answer can put
            // its body into longMessage.
            responseBody = (response.getEntity() != null) ? EntityUtils.toString(response.getEntity()) : null;
        } catch (Exception e) {
            ANLog.warn("Could not fetch user " + user.userUri + ": " + e);
            error.statusCode = ANError.STATUS_CODE_GENERAL_ERROR;
            error.shortMessage = "Could not fetch user";
            error.longMessage = e.toString();
            return false;
        }

        // Only exactly 200 counts as success; for example a 401 answer returns false with
        // statusCode 401 and shortMessage "401" followed by the reason phrase.
        if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
            ANLog.warn("Fetching user " + user.userUri + " failed: " + statusLine);
            error.statusCode = statusLine.getStatusCode();
            error.shortMessage = statusLine.getStatusCode() + " " + statusLine.getReasonPhrase();
            error.longMessage = responseBody;
            return false;
        }

        // A body that is not JSON and a body without response, payload or user all leave record
        // null. Both end in the same "Failed to parse" error below.
        UserRecord record = null;
        try {
            UserResponseContainer container = new Gson().fromJson(responseBody, UserResponseContainer.class);
            if (container != null && container.response != null && container.response.payload != null) {
                record = container.response.payload.user;
            }
        } catch (Exception e) {
            ANLog.warn("caught exception when trying to parse user GET response: " + e);
        }
        if (record == null) {
            error.statusCode = ANError.STATUS_CODE_GENERAL_ERROR;
            error.shortMessage = "Failed to parse response body";
            error.longMessage = responseBody;
            return false;
        }

        // The User object now holds the fetched values. If the save below fails and is rolled
        // back, the object still keeps them while the database keeps the old row.
        applyRecord(user, record);

        // Copied into a final local so the anonymous Callable can read it.
        final List<CapabilityRecord> capabilities = record.capabilities;
        try {
            // The user and its capabilities change together or not at all.
            TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(),
                    new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // ORMLite returns the number of rows updated. Anything other than 1, such as 0
                    // for an id that is not stored, throws and rolls back the whole transaction.
                    if (ORMHelper.userDao.update(user) != 1) {
                        throw new Exception("user " + user.id + " was not updated");
                    }
                    // Old capabilities are deleted before the new ones are inserted, so the answer
                    // replaces the stored set rather than merging with it. A capability the
                    // service no longer sends disappears.
                    user.deleteUserCapabilities();
                    if (capabilities != null) {
                        for (CapabilityRecord cap : capabilities) {
                            // Malformed entries are skipped silently instead of failing the save.
                            // A missing value is stored as 0.
                            if (cap == null || cap.type == null || cap.name == null) {
                                continue;
                            }
                            UserCapability capability = new UserCapability(cap.type, cap.name,
                                (cap.value != null) ? cap.value : 0, user);
                            // A negative create count aborts the transaction, which also restores
                            // the deleted capabilities and the old user row.
                            if (ORMHelper.userCapabilityDao.create(capability) < 0) {
                                throw new Exception("capability " + cap.name + " was not saved");
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Any exception thrown inside the transaction or by the transaction manager ends up
            // here.
            ANLog.err("Could not save updated user: " + e);
            error.statusCode = ANError.STATUS_CODE_GENERAL_ERROR;
            error.shortMessage = "Could not save updated user";
            error.longMessage = e.toString();
            return false;
        }

        return true;
    }

    /**
     * Copies the record onto the user. A user without a subscription type is a lite user.
     */
    private static void applyRecord(User user, UserRecord record) {
        // id is the only field kept when the answer omits it. Every other field is overwritten
        // even with null; for example, an answer without email clears the stored email.
        if (record.id != null) {
            user.appServiceId = record.id;
        }
        user.email = record.email;
        user.firstName = record.first_name;
        user.lastName = record.last_name;
        user.okey = record.okey;
        user.subscriptionType = (record.subscription_type != null)
            ? record.subscription_type : User.DEFAULT_SUBSCRIPTION_TYPE;
        user.subscriptionDisplayName = (record.subscription_display_name != null)
            ? record.subscription_display_name : User.DEFAULT_SUBSCRIPTION_DISPLAY_NAME;
        // An absent or unparseable expiry becomes null and clears the previous expiry.
        user.subscriptionExpires = parseDate(record.subscription_expires_at);
        // A missing flag counts as false.
        user.hasActiveRecurringPayment = Boolean.TRUE.equals(record.has_active_recurring_payment);
    }

    /**
     * Returns null for a null input or a string that does not match DATE_FORMAT, and logs the
     * second case.
     */
    private static Date parseDate(String date) {
        Date result = null;
        if (date != null) {
            // A new formatter is built on every call, so no SimpleDateFormat instance, which is
            // not thread-safe, is shared between threads.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            // The 'Z' in the pattern is a quoted literal, not a zone field, so UTC must be set
            // here. Otherwise the time would be read in the device's zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                result = dateFormat.parse(date);
            } catch (ParseException e) {
                ANLog.warn("Unable to parse subscription expiry " + date);
            }
        }
        return result;
    }

    /*
     * Gson targets for the answer:
     * {"response": {"status": {"code": 200}, "payload": {"user": {...}}}}
     */
    static class UserResponseContainer {
        /**
         * Field names match the JSON keys exactly, because Gson maps fields by name by default.
         * JSON keys with no matching field, such as status, are ignored.
         */
        UserResponse response;
    }

    static class UserResponse {
        UserPayload payload;
    }

    static class UserPayload {
        UserRecord user;
    }

    static class UserRecord {
        /**
         * Boxed, so a missing id stays null and applyRecord keeps the stored appServiceId.
         */
        Integer id;
        String email;
        /**
         * Fields use snake_case so that they match the service's keys without a naming policy.
         */
        String first_name;
        String last_name;
        String okey;
        String subscription_type;
        String subscription_display_name;
        String subscription_expires_at;
        Boolean has_active_recurring_payment;
        List<CapabilityRecord> capabilities;
    }

    static class CapabilityRecord {
        String type;
        String name;
        /**
         * Boxed, so an absent value can be told apart from 0; the save step turns null into 0.
         */
        Long value;
    }
}
