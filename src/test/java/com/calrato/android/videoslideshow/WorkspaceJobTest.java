/*
 * Shared steps for workspace tests. createVideo picks the create item on the video list's menu and
 * returns the workspace controller it opens. addText goes through the add-text tool and the text
 * editor and comes back to the workspace. Both use the inherited list controller or a workspace
 * from it, so the app must already be launched.
 */
package com.calrato.android.videoslideshow;

import static org.robolectric.Shadows.shadowOf;

import com.calrato.android.videoslideshow.activities.TextSlideEditingActivity;
import com.calrato.android.videoslideshow.activities.WorkspaceActivity;

import org.robolectric.android.controller.ActivityController;

/** The workspace's job tests: a new video from the video list. */
public abstract class WorkspaceJobTest extends HostedTest {
    /** Creates a new video from the video list's menu. */
    protected ActivityController<WorkspaceActivity> createVideo() {
        shadowOf(list.get()).clickMenuItem(R.id.home_video_list_create_video_menu_item);
        return open(list, WorkspaceActivity.class);
    }

    /** Adds a text slide through the add-text tool and the text slide editor. */
    protected void addText(ActivityController<WorkspaceActivity> ws, String heading) {
        ws.get().findViewById(R.id.video_tools_add_text_button).performClick();
        TextSlideEditingActivity editor = open(ws, TextSlideEditingActivity.class).get();
        type(editor, R.id.text_slide_heading, heading);
        button(editor, "Done").performClick();
        // returnTo follows Done so that the editor's result reaches the workspace before the
        // caller's next step.
        returnTo(ws, editor);
    }
}
