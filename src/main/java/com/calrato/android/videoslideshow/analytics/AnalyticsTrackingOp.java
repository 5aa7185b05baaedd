package com.calrato.android.videoslideshow.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.DirectedVideo;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.VideoRender;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents an operation to track analytics.  An instance of this op will
 * be created for each event that a user can potentially cause (to be encapsulated
 * in the eventCode).  Similarly, instances of this op should be queued up with the
 * slideshow-backend-lib concurrency control mechanism.
 *
 */
public class AnalyticsTrackingOp extends AbstractControllableOp {
    /**
     * Enum for the tracking event codes that could apply to this op.
     *
     */
    public static enum TrackingEventCodes {
        START_VIDEO_PLAYBACK,
        END_VIDEO_PLAYBACK
    };
    
    /**
     * eventCode must be non-null for getOpKey and equals, which dereference it.
     */
    protected TrackingEventCodes eventCode = null;
    /**
     * Starts as an empty map and is only replaced by a non-null argument, so payload is never null
     * after construction.
     */
    protected HashMap<String, Object> payload = new HashMap<String, Object>();
    protected Context context = null;
    
    /**
     * These short names are the query keys sent to the analytics URL. Renaming one changes what
     * the endpoint receives.
     */
    public static final String PARAMETER_NAME_SCOPE = "s";
    public static final String PARAMETER_NAME_PLAYER_TYPE = "pt";
    public static final String PARAMETER_NAME_SOURCE = "src";
    public static final String PARAMETER_NAME_VIDEO_ID = "ri";
    public static final String PARAMETER_NAME_OWNER_ID = "oi";
    public static final String PARAMETER_NAME_VIEWER_ID = "ui";
    public static final String PARAMETER_NAME_VIDEO_CREATED = "rc";
    public static final String PARAMETER_NAME_VIDEO_TITLE = "rt";
    public static final String PARAMETER_NAME_OWNER_CREATED = "oc";
    public static final String PARAMETER_NAME_APP_VERSION = "v";
    public static final String PARAMETER_NAME_OWNER_SUBSCRIPTION_TYPE = "os";
    public static final String PARAMETER_NAME_VIEWER_SUBSCRIPTION_TYPE = "us";

    public static final String PARAMETER_NAME_TIMESTAMP = "t";
    public static final String PARAMETER_NAME_HARDWARE_VERSION = "hv";
    public static final String PARAMETER_NAME_OS_VERSION = "osv";
    public static final String PARAMETER_NAME_PLAYER_EVENT = "e";
    public static final String PARAMETER_NAME_RESOLUTION = "res";
    public static final String PARAMETER_NAME_ARCHITECTURE = "arc";
    public static final String PARAMETER_NAME_VIDEO_LENGTH = "rl";
    public static final String PARAMETER_NAME_VIDEO_STYLE = "rs";
    
    
    
    /**
     * All instances must have their eventCode set.  It's up to the caller
     * to make sure that the payload contains the correct data.
     */
    public AnalyticsTrackingOp(Context aContext, TrackingEventCodes aEventCode, HashMap<String, Object> aPayload) {
        super();
        eventCode = aEventCode;
        context = aContext;
        
        if (aPayload != null) {
            // The caller's map is kept, not copied. Later changes to it alter this op's key and
            // equality.
            payload = aPayload;
        }
    }
    
    /**
     * This method runs the op.
     */
    @Override
    public void run() {
        ANLog.info("Now tracking with the following event code: " + eventCode);
        
        if (eventCode != null && payload != null) {
            switch (eventCode) {
                case START_VIDEO_PLAYBACK: {
                    // Do whatever it takes to track start of playback.
                    trackStartVideoPlayback(context, payload);
                    break;
                }
                case END_VIDEO_PLAYBACK: {
                    trackEndVideoPlayback(context, payload);
                    break;
                }
            }
        } 
    }
   
    
    /**
     * Helper method that builds the player tracking parameters for the given video render.
     * 
     * @param ctx Android context.  May be null if parameters requiring it are not needed.
     * @param vidRenderId The id of the video render being played.
     * @return An object that can hold multiple NameValuePairs, or null if tracking is not possible.
     */
    public static List<NameValuePair> setUpPlayerTrackingParameters(Context ctx, int vidRenderId) {
        List<NameValuePair> params = null;
        
        // A negative id returns null without any lookup. Id 0 is still queried.
        if (vidRenderId >= 0) {
            // Need to get a handle on a bunch of objects before we can track.
            VideoRender vidRenderObj = null;
            User currUser = null;
            DirectedVideo dv = null;
            Project p = null;

            currUser = ORMHelper.userDao.getCurrentUser();
            try {
                vidRenderObj= ORMHelper.videoRenderDao.queryForId(vidRenderId);
            } catch (SQLException e) {
                ANLog.warn("Cannot track player events. Got the following exception while gettign video render: " + e.getClass().getName() + " -- " + e.getMessage());
                vidRenderObj = null;
            }
            
            if (vidRenderObj != null) {
                dv = vidRenderObj.getDirectedVideo();
            } else {
                dv = null;
            }

            if (dv != null) {
                p = dv.getProject();
            } else {
                p = null;
            }
            
            // All four objects must be present. Otherwise the result is null and the callers send
            // nothing.
            if (vidRenderObj != null && currUser != null && p != null && dv != null) {
                dv.getOkey();
                params = new LinkedList<NameValuePair>();
                params.add(new BasicNameValuePair(PARAMETER_NAME_SCOPE, "player"));
                params.add(new BasicNameValuePair(PARAMETER_NAME_PLAYER_TYPE, "android"));
                params.add(new BasicNameValuePair(PARAMETER_NAME_SOURCE, "android"));
                params.add(new BasicNameValuePair(PARAMETER_NAME_VIDEO_ID, dv.getOkey()));
                
                if (vidRenderObj.renderCreated != null) {
                    // Milliseconds are truncated to whole seconds, e.g. 1300000000123 becomes
                    // "1300000000".
                    params.add(new BasicNameValuePair(PARAMETER_NAME_VIDEO_CREATED, String.valueOf(vidRenderObj.renderCreated.getTime() / 1000)));
                }
                
                // Somewhat of an evil hack to try to get just the number out of 720p, 1080p, etc.
                if (vidRenderObj.resolution != null) {
                    // Matches leading digits followed only by non-digits. For example, "720p"
                    // gives "720" and "1080p" gives "1080". "HD720", "720p60" and "" do not match,
                    // and res is omitted.
                    Pattern p2 = Pattern.compile("^([0-9]+)[^0-9]*$");
                    Matcher m = p2.matcher(vidRenderObj.resolution);
                    if (m.matches()) {
                        int startIdx = m.start(1);
                        int endIdx = m.end(1);
                        
                        String resolutionNumber = null;
                        if (startIdx >= 0 && endIdx >= startIdx) {
                            resolutionNumber = vidRenderObj.resolution.substring(startIdx, endIdx);
                        }
                        
                        if (resolutionNumber != null) {
                            params.add(new BasicNameValuePair(PARAMETER_NAME_RESOLUTION, resolutionNumber));
                        }
                    }
                }
                
                if (p.title != null) {
                    params.add(new BasicNameValuePair(PARAMETER_NAME_VIDEO_TITLE, p.title));
                }

                // Uses okey if set, otherwise appServiceId as a number, e.g. a null okey with
                // appServiceId 42 gives "42". Owner and viewer both come from the current user.
                final BasicNameValuePair ownerIdPair = new BasicNameValuePair(PARAMETER_NAME_OWNER_ID, String.valueOf((currUser.okey != null) ? (Object) currUser.okey : (Object) Integer.valueOf(currUser.appServiceId)));
                params.add(ownerIdPair);
                
                // A missing subscription type is reported as "lite".
                final BasicNameValuePair ownerSubscriptionPair  = new BasicNameValuePair(PARAMETER_NAME_OWNER_SUBSCRIPTION_TYPE, (currUser.subscriptionType != null) ? currUser.subscriptionType : "lite");
                params.add(ownerSubscriptionPair);
                
                // FIXME: If we ever allow an owner to view his own video (as viewer), this will need to change.
                final BasicNameValuePair viewerIdPair = new BasicNameValuePair(PARAMETER_NAME_VIEWER_ID, String.valueOf((currUser.okey != null) ? (Object) currUser.okey : (Object) Integer.valueOf(currUser.appServiceId)));
                params.add(viewerIdPair);
                
                // FIXME: If we ever allow an owner to view his own video (as viewer), this will need to change.
                final BasicNameValuePair viewerSubscriptionPair  = new BasicNameValuePair(PARAMETER_NAME_VIEWER_SUBSCRIPTION_TYPE, (currUser.subscriptionType != null) ? currUser.subscriptionType : "lite");
                params.add(viewerSubscriptionPair);
                
                // The numeric API level, e.g. "16".
                params.add(new BasicNameValuePair(PARAMETER_NAME_OS_VERSION, String.valueOf(android.os.Build.VERSION.SDK_INT)));
                params.add(new BasicNameValuePair(PARAMETER_NAME_HARDWARE_VERSION, String.valueOf(android.os.Build.MODEL)));
                
                // PARAMETER_NAME_TIMESTAMP.  Analytics is really looking for when this event was created.
                // Since fractions of a second aren't really important to analytics, we're going to just
                // say that the PARAMETER_NAME_TIMESTAMP is equal to when this playback started.
                final Date currDate = new Date(System.currentTimeMillis());
                // Seconds since the epoch, taken when the parameters are built, which is when the
                // op runs.
                params.add(new BasicNameValuePair(PARAMETER_NAME_TIMESTAMP, String.valueOf(currDate.getTime() / 1000)));
                
                // PARAMETER_NAME_APP_VERSION
                if (ctx != null) {
                    PackageManager packageManager;
                    try {
                        packageManager = ctx.getPackageManager();
                        PackageInfo pInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                        if (pInfo != null && pInfo.versionName != null) {
                            String version = pInfo.versionName;
                            params.add(new BasicNameValuePair(PARAMETER_NAME_APP_VERSION, version));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        ANLog.warn("Cannot add app version info to tracking payload ... got exception: " + e.getClass().getName()+ " -- " + e.getMessage());
                    }
                }
             } else {
                 ANLog.warn("Cannot track player events. Got null when querying for video render / project / directedVideo / User");
                 params = null;
            }
        } 

        return params;
    }
    
    
    /**
     * Tracks START_VIDEO_PLAYBACK event.
     * @param ctx The Android context.
     * @param payload Might not have keys for all the parameterNames we're looking for.
     */

    public static void trackStartVideoPlayback(Context ctx, HashMap<String, Object> payload) {
        // The render id must be a boxed Integer under "kVIDEORENDER_ID". Any other type, or a
        // missing key, skips tracking with no log.
        final Object vidRenderIdObj = payload.get("kVIDEORENDER_ID");
        if (vidRenderIdObj instanceof Integer) {
            final int vidRenderId = (Integer)vidRenderIdObj;
            
            List<NameValuePair> params = setUpPlayerTrackingParameters(ctx, vidRenderId);
            // Final event-specific parameters:
            if (params != null) {
                params.add(new BasicNameValuePair(PARAMETER_NAME_PLAYER_EVENT, "started"));
                
                String trackingBaseUrl = AnalyticsConfig.getCalratoAnalyticsUrl();
                String trackingUrl = trackingBaseUrl;
                // A base URL already ending in "?" is used as is. Otherwise ".../trail.gif"
                // becomes ".../trail.gif?s=player&pt=android&...".
                if (!trackingUrl.endsWith("?")) {
                    trackingUrl = trackingUrl + "?";
                }
                // Percent-encodes each name and value as UTF-8 and joins the pairs with "&", so
                // titles containing spaces or "&" still form one value.
                String paramString = URLEncodedUtils.format(params, "utf-8");
                trackingUrl = trackingUrl + paramString;
                
                ANLog.info("Will now track START with the following tracking url: " + trackingUrl);
    
                // TODO: Test for sure whether 2 getThreadSafeClient() calls result in 2 instances of DefaultHttpClient, or just
                // one instance.
                HttpClient client = getThreadSafeClient();
                HttpGet request = new HttpGet(trackingUrl);
                StatusLine statusLine = null;
                // Failures are only printed. There is no retry and no rethrow, so the event is not
                // sent again.
                try {
                    HttpResponse response = client.execute(request);
                    statusLine = response.getStatusLine();
                    ANLog.info("Got following status when tracking playback start: " + statusLine);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
            }
            
            
        }
    }
    
    
    /**
     * Same flow as trackStartVideoPlayback, but with e=ended. The status line is read and then
     * discarded.
     */
    public static void trackEndVideoPlayback(Context ctx, HashMap<String, Object> payload) {
        final Object vidRenderIdObj = payload.get("kVIDEORENDER_ID");
        if (vidRenderIdObj instanceof Integer) {
            final int vidRenderId = (Integer)vidRenderIdObj;
            
            List<NameValuePair> params = setUpPlayerTrackingParameters(ctx, vidRenderId);
            // Final event-specific parameters:
            if (params != null) {
                params.add(new BasicNameValuePair(PARAMETER_NAME_PLAYER_EVENT, "ended"));
                
                String trackingBaseUrl = AnalyticsConfig.getCalratoAnalyticsUrl();
                String trackingUrl = trackingBaseUrl;
                if (!trackingUrl.endsWith("?")) {
                    trackingUrl = trackingUrl + "?";
                }
                String paramString = URLEncodedUtils.format(params, "utf-8");
                trackingUrl = trackingUrl + paramString;
                
                ANLog.info("Will now track END with the following tracking url: " + trackingUrl);
    
                // TODO: Test for sure whether 2 getThreadSafeClient() calls result in 2 instances of DefaultHttpClient, or just
                // one instance.
                HttpClient client = getThreadSafeClient();
                HttpGet request = new HttpGet(trackingUrl);
                try {
                    client.execute(request).getStatusLine();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    @Override
    public String getOpKey() {
        // The seed combines the class name, the event ordinal and the payload's toString. A null
        // eventCode throws here.
        final String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() + "." + eventCode.ordinal() + "." + payload;
        return SlideshowBackendUtil.md5(seedString);
    }

    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Requires the exact same class, so a subclass instance never equals a base-class
        // instance.
        if (o != null && o.getClass().equals(this.getClass())) {
            AnalyticsTrackingOp oCasted = (AnalyticsTrackingOp)o;
            // Event codes are compared by ordinal, so reordering the enum changes which ops count
            // as equal only within a single run.
            if (safeEquals(this.payload, oCasted.payload) && this.eventCode.ordinal() == oCasted.eventCode.ordinal()) {
                result = true;
            }
        }
        return result;
    }

}
