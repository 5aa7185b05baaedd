/*
 * Checks the settings screen opened from the video list's menu: the logged-out and logged-in
 * account views, the contact mail, and the FAQ, terms and privacy pages. openSettings launches the
 * list and opens settings through its menu item. page clicks a settings row, follows to the web
 * view screen and returns the HTML it loaded with a base URL. When a web address was loaded, page
 * first reports a failed host lookup for it.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import com.calrato.android.videoslideshow.activities.LogInOrSignUpActivity;
import com.calrato.android.videoslideshow.activities.SettingsActivity;
import com.calrato.android.videoslideshow.activities.WebViewActivity;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class SettingsTest extends HostedTest {

    @Test
    public void settingsShowTheAccountVersionAndContactUs() {
        ActivityController<SettingsActivity> settings = openSettings();
        SettingsActivity s = settings.get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.logged_out_view).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.logged_in_view).getVisibility());
        assertEquals("Calrato Slideshow 1.14.0", text(s, R.id.version));

        s.findViewById(R.id.sign_up_button).performClick();
        LogInOrSignUpActivity signUp = open(settings, LogInOrSignUpActivity.class).get();
        // A random UUID gives each run an email that hasn't been signed up before.
        String email = "settings." + UUID.randomUUID() + "@example.com";
        submitSignUp(signUp, email);
        host.waitFor("signed up", signUp::isFinishing);
        // Resuming settings after sign-up is when the screen switches to the logged-in view.
        settings.resume();

        assertEquals(View.VISIBLE, s.findViewById(R.id.logged_in_view).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.logged_out_view).getVisibility());
        assertEquals("Ada Lovelace", text(s, R.id.name));
        assertEquals("Lite", text(s, R.id.settings_screen_account_type));
        assertEquals("Account", text(s, R.id.settings_screen_account_expiration));
        // Each log in, log out result reaches the screen once.
        Intent loginSuccess = new Intent("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS");
        // Settings was resumed after the sign-up, so the count would exceed 1 if resuming
        // registered the receiver again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(loginSuccess).stream()
                .filter(r -> r == s.receiver).count());

        s.findViewById(R.id.contact_us).performClick();
        // The started activity is a chooser, and the mail intent rides inside it as EXTRA_INTENT.
        Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@videoapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body names the signed-in user's email.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User: " + email));
    }

    @Test
    public void faqTermsAndPrivacyOpenInTheWebView() {
        SettingsActivity s = openSettings().get();
        // The FAQ loads its page as data, so no URL was loaded and the expected address is null.
        assertTrue(page(s, R.id.frequently_asked_questions, null).contains("<title>Frequently Asked Questions</title>"));
        assertTrue(page(s, R.id.terms_of_service, "https://videoapp.example/legal/terms").contains("<title>Terms of Service</title>"));
        assertTrue(page(s, R.id.privacy_policy, "https://videoapp.example/legal/privacy_policy").contains("<title>Privacy Policy</title>"));
    }

    private ActivityController<SettingsActivity> openSettings() {
        launch();
        shadowOf(list.get()).clickMenuItem(R.id.home_video_list_settings_menu_item);
        return open(list, SettingsActivity.class);
    }

    /**
     * Opens a page from Settings and returns what the WebView shows. An address it loads first
     * doesn't resolve here: the WebView reports that to its client, as Android's would.
     */
    @SuppressWarnings("deprecation")
    private String page(SettingsActivity s, int id, String address) {
        s.findViewById(id).performClick();
        host.follow(s, WebViewActivity.class);
        ShadowWebView web = shadowOf(WebViewActivity.webView);
        // For the FAQ both sides are null, so the assertion still passes.
        assertEquals(address, web.getLastLoadedUrl());
        if (address != null) {
            // This four-argument onReceivedError is deprecated, hence the suppressed warning. The
            // page is expected to answer the failure by loading its own local page.
            web.getWebViewClient().onReceivedError(WebViewActivity.webView, WebViewClient.ERROR_HOST_LOOKUP,
                    "net::ERR_NAME_NOT_RESOLVED", address);
        }
        // Whatever HTML the web view last received through loadDataWithBaseURL.
        return web.getLastLoadDataWithBaseURL().data;
    }
}
