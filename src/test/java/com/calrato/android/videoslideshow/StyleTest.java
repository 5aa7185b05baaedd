/*
 * Drives the style picker for a user without entitlements. It creates a project from the video
 * list and opens StyleSelectionActivity from the workspace's change-style button. It then checks
 * that the screen registered a receiver for the covers report and waits for two tiles and the
 * second tile's cover bitmap. Finally it picks that tile and confirms the project's styleId in the
 * database. The steps must run in order (launch, createVideo, open, pick, returnTo), because each
 * inherited helper works on the controller the previous one produced.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.videoslideshow.activities.WorkspaceActivity;
import com.calrato.android.videoslideshow.styleselector.StyleListTile;
import com.calrato.android.videoslideshow.styleselector.StyleSelectionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StyleTest extends WorkspaceJobTest {

    @Test
    public void liteUserPicksAnOpenStyle() throws Exception {
        // The controller is stored in the inherited list field because createVideo reads
        // list.get() to reach the video list's menu.
        list = host.launch();
        ActivityController<WorkspaceActivity> ws = createVideo();
        WorkspaceActivity workspace = ws.get();
        workspace.findViewById(R.id.video_tools_change_style_button).performClick();
        StyleSelectionActivity screen = open(ws, StyleSelectionActivity.class).get();

        // The screen listens for the covers' report, which follows every styles update, to show the
        // styles and covers that arrive while it is open.
        boolean listens = false;
        for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(BackendManager.REPORT_FETCH_STYLE_COVER_IMAGES_SUCCESS))) {
            // getEnclosingClass matches receivers declared as inner or anonymous classes of
            // StyleSelectionActivity; the |= keeps the flag true once any registered receiver
            // matches, whatever the order.
            listens |= r.getClass().getEnclosingClass() == StyleSelectionActivity.class;
        }
        assertTrue(listens);

        // A lite user sees the two open styles, with their covers; midnight_gala and pro_showcase need an entitlement.
        host.waitFor("an anonymous user", () -> ORMHelper.userDao.getCurrentUser() != null);
        ListView tiles = (ListView) screen.findViewById(R.id.choose_style_view);
        // The reference bitmap comes from the bundled drawable, and sameAs compares pixels, so the
        // wait only passes once the tile shows exactly that cover.
        Bitmap breezeCover = BitmapFactory.decodeResource(screen.getResources(), R.drawable.style_summer_breeze);
        // Count and cover are polled together because the list can already hold two tiles before
        // the second tile's cover has been set.
        host.waitFor("two tiles with covers", () -> tiles.getChildCount() == 2 && ((BitmapDrawable)
                ((StyleListTile) tiles.getChildAt(1)).getCoverImageView().getDrawable()).getBitmap().sameAs(breezeCover));
        assertEquals("Original Creme", ((StyleListTile) tiles.getChildAt(0)).getTitleView().getText().toString());
        StyleListTile breeze = (StyleListTile) tiles.getChildAt(1);
        assertEquals("Summer Breeze", breeze.getTitleView().getText().toString());
        // The list's items are the styles that the tiles show.
        assertEquals("Summer Breeze", ((Style) tiles.getItemAtPosition(1)).displayName);

        // Tapping a tile and closing the action mode chooses it for the project.
        breeze.performClick();
        // Closing the action mode must finish the screen, which the next assertion checks before
        // control goes back to the workspace.
        closeActionMode(screen);
        assertTrue(screen.isFinishing());
        returnTo(ws, screen);
        // refresh reloads currentProject from the database, so the assertion reads the styleId the
        // picker stored rather than the workspace's in-memory copy.
        ORMHelper.projectDao.refresh(workspace.currentProject);
        assertEquals(ORMHelper.styleDao.getStyleByName("summer-breeze").id, workspace.currentProject.styleId);
    }
}
