/*
 * Checks the installed app's versionName against the minimum and latest client versions reported
 * by the backend's check-version endpoint, at most once per 600 seconds, using shared preferences
 * to remember when it last ran. run() reads the last-run time and the last-prompted version, then
 * calls checkVersion to fetch and parse the JSON reply. It turns the resulting AppVersionStatus
 * into a Handler message through messageSuccess or messageFailure. checkVersion writes through the
 * editor field that run() creates, and stores any upgrade link in the static upgradeUrl, which
 * run() then passes to messageSuccess. The last-run time and prompted version are committed only
 * after a check has actually run.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class CheckAppVersion extends AbstractControllableOp {
    private Handler mHandler;
    private User user;
    private Context c;

    /**
     * Shared by all instances and set only when a reply carries a links object, so a reply without
     * one leaves the earlier link in place and messageSuccess may still send it.
     */
    public static String upgradeUrl = null;

    /**
     * Preference key for the epoch seconds of the last completed check; run() reads -1 when it has
     * never been written.
     */
    public static final String CHECK_APP_VERSION_LAST_RUN = "com.calrato.android.videoslideshow.CHECK_APP_VERSION_LAST_RUN";
    /**
     * Preference key for the latest server version the user was last told about; when it has never
     * been written, run() uses the installed version.
     */
    public static final String CHECK_APP_VERSION_LAST_PROMPTED_VERSION = "com.calrato.android.videoslideshow.CHECK_APP_VERSION_LAST_PROMPTED_VERSION";
    public static final String CHECK_APP_VERSION_RETURN_NAME_KEY = "com.calrato.android.videoslideshow.CHECK_APP_VERSION_RETURN_KEY";
    public static final String CHECK_APP_VERSION_RETURN_STATUS_KEY = "com.calrato.android.videoslideshow.CHECK_APP_VERSION_RETURN_STATUS_KEY";
    public static final int CHECK_APP_VERSION_VALIDITY_SECONDS = 600; // 10 minutes in seconds

    /**
     * Outcome of checkVersion: run() maps CURRENT, OUTDATED, DEPRECATED and OUTDATED_NOTIFIED to a
     * success message, and UNKNOWN or ERROR to the single failure message.
     */
    public enum AppVersionStatus {
        CURRENT,
        UNKNOWN,
        OUTDATED,
        DEPRECATED,
        ERROR,
        OUTDATED_NOTIFIED } // user has already been prompted about this version

    /**
     * Created by run() before checkVersion is called, because checkVersion writes the newly
     * prompted version through it; run() commits it afterwards.
     */
    public SharedPreferences.Editor editor;

    /* dotted numeric version string, compared part by part */
    public class Version implements Comparable<Version> {

        private String version;

        public final String get() {
            return this.version;
        }

        /**
         * A null input also becomes "0", so "0" marks a version that could not be read, for
         * example a null versionName or "1.2-beta"; checkVersion treats such versions as ERROR.
         */
        public Version(String version) {
            if (version == null) {
                version = "0";
            }

            // anything that is not purely numeric (alpha, beta, pre, etc) becomes "0"
            if (!version.matches("[0-9]+(\\.[0-9]+)*"))
                version = "0";

            this.version = version;
        }

        /**
         * Compares the numeric parts from left to right and pads the shorter version with zeros,
         * so "1.2" equals "1.2.0", and "1.10" is greater than "1.9" because 10 > 9. A null
         * argument sorts below any version.
         */
        public int compareTo(Version that) {
            if (that == null)
                return 1;
            String[] thisParts = this.get().split("\\.");
            String[] thatParts = that.get().split("\\.");
            int length = Math.max(thisParts.length, thatParts.length);
            for (int i = 0; i < length; i++) {
                int thisPart = i < thisParts.length ?
                        Integer.parseInt(thisParts[i]) : 0;
                int thatPart = i < thatParts.length ?
                        Integer.parseInt(thatParts[i]) : 0;
                if (thisPart < thatPart)
                    return -1;
                if (thisPart > thatPart)
                    return 1;
            }
            return 0;
        }

        /**
         * Equality follows compareTo, so "2" and "2.0" are equal.
         */
        @Override
        public boolean equals(Object that) {
            if (this == that)
                return true;
            if (that == null)
                return false;
            if (this.getClass() != that.getClass())
                return false;
            return this.compareTo((Version) that) == 0;
        }

    }
	
	/**
	 * The context is used for preferences, the package manager and the local broadcast; the user
	 * supplies the access token and the email used by getOpKey and equals.
	 */
	public CheckAppVersion(User u, Handler mHandler, Context c) {
		this.mHandler = mHandler;
		this.user = u;
        this.c = c;
	}
	
	@Override 
	public void run() {
		// if we're not cancelled, then do the work...
		if (!isCancelled()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            editor = prefs.edit();

            // get seconds when we last ran
            long lastRun = prefs.getLong(CHECK_APP_VERSION_LAST_RUN, -1);

            // get the seconds right now
            long seconds = System.currentTimeMillis()/1000L;

            // Example: last run at 1000 s and now 1500 s gives 500 < 600, so no request is made
            // and nothing is sent to the handler; at 1600 s the check runs.
            boolean needsRun = ((lastRun==-1) || ((seconds - lastRun) >= (CHECK_APP_VERSION_VALIDITY_SECONDS)));

            // get latest version the user was prompted about
            String curVersion = prefs.getString(CHECK_APP_VERSION_LAST_PROMPTED_VERSION, getCurrentVersionString());
            // Writing back the value just read stores the installed version as the default on
            // first use, but the write is kept only if a check runs and the editor is committed.
            editor.putString(CHECK_APP_VERSION_LAST_PROMPTED_VERSION, curVersion);

            if (needsRun) {
                HttpClient client = getThreadSafeClient();

                AppVersionStatus status = checkVersion(client, user, curVersion);

                // OUTDATED_NOTIFIED is a success with its own message code, separate from
                // OUTDATED, so the handler can tell a repeat notice from a new one.
                if (status == AppVersionStatus.OUTDATED || status == AppVersionStatus.DEPRECATED || status == AppVersionStatus.CURRENT || status == AppVersionStatus.OUTDATED_NOTIFIED) {
                    messageSuccess(status, upgradeUrl);
                } else if (status == AppVersionStatus.UNKNOWN) {
                    messageFailure();
                } else if (status == AppVersionStatus.ERROR) {
                    messageFailure();
                }

                // The run time is recorded after failures too, so a failed check is not retried
                // until 600 seconds have passed.
                editor.putLong(CHECK_APP_VERSION_LAST_RUN, seconds);
                editor.commit();
            }
		}
	}
	
	/**
	 * Returns UNKNOWN when the request or the body read fails, when the HTTP status is not 200, or
	 * when the installed version is above the latest. Returns ERROR when the installed or server
	 * versions are unusable or a required JSON level is missing. Requires the editor field set by
	 * run().
	 */
	public AppVersionStatus checkVersion(HttpClient client, User user, String curVersion) {
        // default to unknown
        AppVersionStatus status = AppVersionStatus.UNKNOWN;

		HttpGet checkVersionRequest = new HttpGet(SlideshowBackendConfig.getCheckVersionEndpoint());

		// add Authorization Header with Bearer Access Token
		if ( (user != null) && (user.accessToken != null) ) {
			// Without a user or token, the request is sent without authorization and only a
			// warning is logged.
			checkVersionRequest.setHeader ("Authorization", "Bearer " + user.accessToken );
		} else {
			ANLog.warn("Authorization: Bearer Not using Access token as not available");
		}
		checkVersionRequest.setHeader("Accept", SlideshowBackendConfig.getContenTypeHeader());

        String installedVersionString = getCurrentVersionString();
        Version installedVersion = new Version(installedVersionString);

        // An unreadable installed versionName becomes "0" in Version, so the check ends as ERROR
        // without any network call.
        if (installedVersion.version == "0")
            status = AppVersionStatus.ERROR;
        else {

            HttpResponse response = null;

            try {
                response = client.execute(checkVersionRequest);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return AppVersionStatus.UNKNOWN;
            } catch (IOException e) {
                e.printStackTrace();
                return AppVersionStatus.UNKNOWN;
            }
            StatusLine status_line = response.getStatusLine();

            if (status_line.getStatusCode() == 200) {
                String responseBody;
                try {
                    responseBody = EntityUtils.toString(response.getEntity());
                } catch (ParseException e) {
                    e.printStackTrace();
                    return AppVersionStatus.UNKNOWN;
                } catch (IOException e) {
                    e.printStackTrace();
                    return AppVersionStatus.UNKNOWN;
                }
                Gson gson = new Gson();
                CheckAppVersionHttpResponse checkVersionResponse;
                try {
                    checkVersionResponse = gson.fromJson(responseBody, CheckAppVersionHttpResponse.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    // A malformed body is an ERROR, whereas transport and read failures above give
                    // UNKNOWN.
                    return AppVersionStatus.ERROR;
                }
                if (checkVersionResponse == null || checkVersionResponse.response == null)
                    return AppVersionStatus.ERROR;

                // The reply must nest as response.status.code and
                // response.payload.client.client_info; each missing level ends the check as ERROR.
                checkVersionResponse.status = checkVersionResponse.response.get("status");
                if (checkVersionResponse.status == null)
                    return AppVersionStatus.ERROR;

                checkVersionResponse.code = checkVersionResponse.status.get("code");
                // Gson reads JSON numbers into the Double-valued map, so a code of 200 is compared
                // as 200.0.
                if (!checkVersionResponse.code.equals(200d))
                    return AppVersionStatus.ERROR;

                checkVersionResponse.payload = checkVersionResponse.response.get("payload");
                if (checkVersionResponse.payload == null)
                    return AppVersionStatus.ERROR;

                checkVersionResponse.client = checkVersionResponse.payload.get("client");
                if (checkVersionResponse.client == null)
                    return AppVersionStatus.ERROR;

                // upgrade url
                checkVersionResponse.links = checkVersionResponse.client.get("links");
                // The links object is optional; a missing one neither fails the check nor clears
                // upgradeUrl.
                if (checkVersionResponse.links != null)
                    upgradeUrl = checkVersionResponse.links.get("upgrade");

                // version comparison stuff
                checkVersionResponse.client_info = checkVersionResponse.client.get("client_info");
                if (checkVersionResponse.client_info == null)
                    return AppVersionStatus.ERROR;

                // Example with installed 1.0, minimum 0.9, latest 1.2 and last prompted 1.0: 1.0
                // is not below 0.9 but is below 1.2, and 1.2 differs from the prompted value, so
                // 1.2 is stored and OUTDATED is returned. The next check finds 1.2 stored and
                // returns OUTDATED_NOTIFIED. Installed 0.8 gives DEPRECATED; installed 1.3 matches
                // no branch and leaves UNKNOWN.
                Version minimumVersion = new Version(checkVersionResponse.client_info.get("minimum_client_version"));
                Version latestVersion = new Version(checkVersionResponse.client_info.get("latest_client_version"));

                // A missing or non-numeric minimum_client_version or latest_client_version becomes
                // "0" and ends the check as ERROR.
                if ((minimumVersion.version == "0") || (latestVersion.version == "0"))
                    return AppVersionStatus.ERROR;


                // if version < minimum, then mark as deprecated and return
                if (installedVersion.compareTo(minimumVersion) == -1)
                    return AppVersionStatus.DEPRECATED;

                // if version < latest, then show  upgrade dialog
                if (installedVersion.compareTo(latestVersion) == -1) {
                    // return an OUTDATED_NOTIFIED unless we have a different version to ask about
                    if (latestVersion.version.equals(curVersion))
                        return AppVersionStatus.OUTDATED_NOTIFIED;

                    // if they have a different version to ask about, tell them!
                    editor.putString(CHECK_APP_VERSION_LAST_PROMPTED_VERSION, latestVersion.version);

                    // not deprecated, but not current
                    return AppVersionStatus.OUTDATED;
                }
                else if (installedVersion.compareTo(latestVersion) == 0)
                    return AppVersionStatus.CURRENT;
            }
            else if (status_line.getStatusCode() == 500) {
                // A 500 reply sends a local REPORT_NETWORK_ERROR broadcast to listeners inside the
                // app, and the method still returns UNKNOWN.
                Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
            }

        }

        return status;
    }

    // should cache this
    public String getCurrentVersionString() {
        // Returns null if the package cannot be found; Version then turns that null into "0".
        String version = null;

        try {
            final PackageManager packageManager = c.getPackageManager();
            version = packageManager.getPackageInfo(c.getApplicationContext().getApplicationInfo().packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Maps the status to its AppServiceOpMessages code, sent as the message's what value via
     * ordinal(), and attaches the upgrade link under CHECK_APP_VERSION_RETURN_NAME_KEY only when
     * one is known.
     */
    public void messageSuccess(AppVersionStatus status, String upgradeLinkOrNull) {
        Message successMessage = null;

        if (status == AppVersionStatus.CURRENT) {
            successMessage = Message.obtain(mHandler, SlideshowBackendUtil.AppServiceOpMessages.CheckAppVersionSucceededCurrent.ordinal());
        }
        else if (status == AppVersionStatus.DEPRECATED) {
            successMessage = Message.obtain(mHandler, SlideshowBackendUtil.AppServiceOpMessages.CheckAppVersionSucceededDeprecated.ordinal());
        }
        else if (status == AppVersionStatus.OUTDATED) {
            successMessage = Message.obtain(mHandler, SlideshowBackendUtil.AppServiceOpMessages.CheckAppVersionSucceededOutdated.ordinal());
        }
        else if (status == AppVersionStatus.OUTDATED_NOTIFIED) {
            successMessage = Message.obtain(mHandler, SlideshowBackendUtil.AppServiceOpMessages.CheckAppVersionSucceededOutdatedNotified.ordinal());
        }

        // add the string to the Bundle
        Bundle retData = new Bundle();

        if (upgradeLinkOrNull != null) {
            retData.putString(CHECK_APP_VERSION_RETURN_NAME_KEY, upgradeLinkOrNull);
            successMessage.setData(retData);
        }

        mHandler.sendMessage(successMessage);
    }

    /**
     * UNKNOWN and ERROR share this one message code, so the handler receives the same message for
     * both.
     */
    public void messageFailure() {
        Message failureMessage = Message.obtain(mHandler, SlideshowBackendUtil.AppServiceOpMessages.CheckAppVersionFailed.ordinal());
        mHandler.sendMessage(failureMessage);
    }

    /**
     * Keys the op by an md5 of class names and the user's email, so two checks for the same email
     * share a key; with no user it logs a warning and returns null.
     */
    @Override
    public String getOpKey() {
        String key = null;

        if (user != null) {
            final String seedString = this.getClass().getPackage().getName()+"."+this.getClass().getName()+".."+user.email;
            key = SlideshowBackendUtil.md5(seedString);
        } else {
            ANLog.warn("user needed by getOpKey is null.");
        }

        return key;

    }

    /**
     * Two checks are equal when they have the same class and their users' emails match by
     * safeEquals, which is the same email that getOpKey hashes.
     */
    @Override
    public boolean equals(Object o) {
        boolean val = false;
        if (o != null) {
            // have the same class names..
            if ( o.getClass().equals(this.getClass()) ) {
                CheckAppVersion oCasted = (CheckAppVersion) o;
                val = this.safeEquals( user.email, oCasted.user.email );
            }

        }

        return val;


    }


    /**
     * Gson fills the response field by name, and checkVersion then sets the other fields itself by
     * walking the nested maps, overwriting anything Gson put there.
     */
    public class CheckAppVersionHttpResponse {
        public HashMap<String, Double> status;
        public Double code;

        public HashMap<String, HashMap> response;

        public HashMap<String, HashMap> payload;
        public HashMap<String, HashMap> client;
        public HashMap<String, String> client_info;
        public HashMap<String, String> links;
    }
}
