/*
 * Walks a signed-up user from Settings to the one-month upgrade twice. On the first try the
 * service has not marked the order paid, so the account stays Lite and the button comes back.
 * After acceptOrder marks the next answer's order paid, the upgrade screen finishes and Settings
 * shows Plus with an expiry and no upgrade button. Each click must be followed by
 * answerPurchaseScreen, which replays the store's result into the activity.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.videoslideshow.activities.SettingsActivity;
import com.calrato.android.videoslideshow.billing.UpgradeAccountActivity;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class UpgradeAccountTest extends HostedTest {

    @Test
    public void oneMonthUpgradeStaysLiteUntilTheStoreAnswersPaidThenSettingsShowPlus() {
        launch();
        // A random address keeps each run's email unique, since the service refuses to register an
        // email already taken.
        signUp("upgrade." + UUID.randomUUID() + "@example.com");
        shadowOf(list.get()).clickMenuItem(R.id.home_video_list_settings_menu_item);
        ActivityController<SettingsActivity> settings = open(list, SettingsActivity.class);
        SettingsActivity s = settings.get();
        assertEquals("Lite", text(s, R.id.settings_screen_account_type));

        s.findViewById(R.id.settings_screen_upgrade_button).performClick();
        UpgradeAccountActivity upgrade = open(settings, UpgradeAccountActivity.class).get();
        View oneMonth = upgrade.findViewById(R.id.one_month_button_container);
        assertEquals("billing set up", View.VISIBLE, oneMonth.getVisibility());

        oneMonth.performClick();
        answerPurchaseScreen(upgrade);
        // The button showing again is the sign that the unpaid purchase has been handled, so the
        // Lite check after it sees the settled state.
        host.waitFor("unpaid purchase ended", () -> oneMonth.getVisibility() == View.VISIBLE);
        assertTrue(ORMHelper.userDao.getCurrentUser().isLiteSubscriptionType());

        // answerNextPurchasePaid yields the order id that the next purchase answer will carry;
        // acceptOrder marks that id paid on the service, whose order call otherwise answers 403.
        appService.acceptOrder(InAppBillingService.answerNextPurchasePaid());
        oneMonth.performClick();
        answerPurchaseScreen(upgrade);
        host.waitFor("upgrade", upgrade::isFinishing);
        returnTo(settings, upgrade);

        assertEquals("Plus", text(s, R.id.settings_screen_account_type));
        // The service sets the expiry one calendar month ahead, and a month's length varies, so
        // the pattern accepts a range of day counts (27 to 30) rather than one number.
        assertTrue(text(s, R.id.settings_screen_account_expiration).matches("Account - Expires in (2[7-9]|30) days"));
        assertEquals(View.GONE, s.findViewById(R.id.settings_screen_upgrade_button_layout).getVisibility());
        // The purchase refreshed Settings without registering its receivers again.
        Intent logout = new Intent("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS");
        // Counting this exact receiver instance among the logout receivers detects a second
        // registration: registering again would make the count 2.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(logout).stream()
                .filter(r -> r == s.receiver).count());
    }

    /** The store's purchase screen hands its answer back to the activity that started it. */
    private void answerPurchaseScreen(UpgradeAccountActivity upgrade) {
        // The last IntentSender request is the purchase screen started by the latest click; its
        // request code is passed back unchanged so the activity's result handler recognises it.
        ShadowActivity.IntentSenderRequest request = shadowOf(upgrade).getLastIntentSenderRequest();
        InAppBillingService.Answer answer = InAppBillingService.answer(request.intentSender);
        shadowOf(upgrade).callOnActivityResult(request.requestCode, answer.resultCode, answer.data);
        host.pump();
    }
}
