/*
 * Exercises the workspace on a new project. It covers saving the project to the service and
 * reading back its metadata, leaving and continuing it from the in-progress tile, and discarding
 * it. It also covers adding, editing and deleting a text slide within its length limits, dragging
 * a slide after a long press, and the project information summary. Each test launches, calls
 * createVideo, acts through views, and then checks the local database through ORMHelper's DAOs,
 * using headings and project for the reads.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.calrato.android.dgv.DraggableGridView;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.TextVisual;
import com.calrato.android.slideshowbackend.model.Visual;
import com.calrato.android.videoslideshow.activities.ProjectInformationActivity;
import com.calrato.android.videoslideshow.activities.TextSlideEditingActivity;
import com.calrato.android.videoslideshow.activities.WorkspaceActivity;
import com.calrato.android.videoslideshow.videolist.InProgressVideoListTile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WorkspaceTest extends WorkspaceJobTest {

    @Test
    public void createContinueAndDiscardAVideo() throws Exception {
        launch();
        ActivityController<WorkspaceActivity> ws = createVideo();
        int id = ws.get().currentProject.id;
        // The project's uri is only set once the remote create has answered, so polling the local
        // row for it waits for the save.
        host.waitFor("project saved remotely", () -> project(id).uri != null);
        Project p = project(id);
        // The service starts every new project at edit number 1, so one upload with no later
        // update leaves both the local remote count and the stored edit_number at 1.
        assertEquals(1, p.editCountRemote);
        // The project document is fetched directly from the service and unwrapped through its
        // response, payload, project and metadata objects.
        JsonObject metadata = JsonParser.parseReader(new InputStreamReader(request(p.uri).getInputStream())).getAsJsonObject()
                .getAsJsonObject("response").getAsJsonObject("payload").getAsJsonObject("project").getAsJsonObject("metadata");
        assertEquals(1, metadata.get("edit_number").getAsInt());
        assertEquals(p.title, metadata.get("title").getAsString());

        addText(ws, "Hello");
        // Back brings up a dialog whose positive button keeps the project and returns to the list,
        // which then shows it as an in-progress tile.
        ws.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnTo(list, ws.get());
        tile(InProgressVideoListTile.class).performClick();
        WorkspaceActivity continued = open(list, WorkspaceActivity.class).get();
        assertEquals(id, continued.currentProject.id);
        // No dialog is showing after continuing, so reopening a saved project asks nothing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        continued.onBackPressed();
        // The negative button on the same back dialog discards the project: the local row goes,
        // and the service then answers 410 for its URL.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.waitFor("project deleted", () -> project(id) == null);
        assertEquals(410, request(p.uri).getResponseCode());
    }

    @Test
    public void addEditAndDeleteATextSlide() {
        launch();
        ActivityController<WorkspaceActivity> ws = createVideo();
        ws.get().findViewById(R.id.video_tools_add_text_button).performClick();
        TextSlideEditingActivity editor = open(ws, TextSlideEditingActivity.class).get();
        // A heading of only spaces counts as empty, so Done keeps the editor open and shows a
        // toast.
        TextView heading = type(editor, R.id.text_slide_heading, "  ");
        button(editor, "Done").performClick();
        assertFalse(editor.isFinishing());
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());

        // "Summer " repeated 7 times is 49 characters, and the heading field keeps only the first
        // 40.
        assertEquals(40, type(editor, R.id.text_slide_heading, "Summer ".repeat(7)).length());
        heading.setText("Summer");
        type(editor, R.id.text_slide_subheading, "At the lake");
        // The counters show length over limit: "Summer" is 6 of 40, and "At the lake" is 11 of 50.
        assertEquals("6/40", text(editor, R.id.heading_character_count));
        assertEquals("11/50", text(editor, R.id.subheading_character_count));
        button(editor, "Done").performClick();
        returnTo(ws, editor);
        DraggableGridView grid = (DraggableGridView) ws.get().findViewById(R.id.workspace_grid_view);
        assertEquals("Summer", text(grid.getChildAt(0), R.id.text_visual_heading));

        // Tapping the first grid cell reopens the editor on that slide, with its saved subheading
        // filled in.
        tap(grid, 0);
        editor = open(ws, TextSlideEditingActivity.class).get();
        assertEquals("At the lake", text(editor, R.id.text_slide_subheading));
        type(editor, R.id.text_slide_heading, "Winter");
        button(editor, "Done").performClick();
        returnTo(ws, editor);
        // headings reads the database, so a single "Winter" shows the slide was updated in place
        // rather than a second slide added.
        assertEquals(List.of("Winter"), headings(ws));

        tap(grid, 0);
        editor = open(ws, TextSlideEditingActivity.class).get();
        button(editor, "Delete").performClick();
        returnTo(ws, editor);
        assertEquals(List.of(), headings(ws));
        // With no visuals left, the workspace shows its empty view.
        assertEquals(View.VISIBLE, ws.get().findViewById(R.id.workspace_no_visuals).getVisibility());
    }

    @Test
    public void dragASlideToAnotherPlace() {
        launch();
        ActivityController<WorkspaceActivity> ws = createVideo();
        for (String heading : new String[] { "A", "B", "C" }) {
            addText(ws, heading);
        }
        DraggableGridView grid = (DraggableGridView) ws.get().findViewById(R.id.workspace_grid_view);
        // All three touch events share this down time, as the MotionEvents of one gesture do.
        long down = SystemClock.uptimeMillis();
        touch(grid, MotionEvent.ACTION_DOWN, 0, down);
        // Idling 50 ms past the long-press timeout makes the move arrive only after a long press
        // is recognised, which is what starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(grid, MotionEvent.ACTION_MOVE, 2, down);
        touch(grid, MotionEvent.ACTION_UP, 2, down);
        // Dropping the first slide on the third cell moves A to the end and shifts B and C
        // forward, both in the stored order and among the grid's children.
        assertEquals(List.of("B", "C", "A"), headings(ws));
        assertEquals("A", text(grid.getChildAt(2), R.id.text_visual_heading));
    }

    @Test
    public void projectInformationSummarisesTheVideo() {
        launch();
        ActivityController<WorkspaceActivity> ws = createVideo();
        addText(ws, "Title");
        shadowOf(ws.get()).clickMenuItem(R.id.project_information);
        ProjectInformationActivity info = open(ws, ProjectInformationActivity.class).get();
        Project p = ws.get().currentProject;
        assertEquals(ORMHelper.styleDao.getStyleById(p.styleId).displayName, text(info, R.id.project_information_style_name));
        assertEquals(p.getSong().getTitle(), text(info, R.id.project_information_song_title));
        // One text slide and no photos give this summary, and the media checkmark stays invisible
        // for it.
        assertEquals("No photos, 1 text slide", text(info, R.id.project_information_media));
        assertEquals(View.INVISIBLE, info.findViewById(R.id.project_information_media_checkmark).getVisibility());
    }

    private static List<String> headings(ActivityController<WorkspaceActivity> ws) {
        List<String> headings = new ArrayList<String>();
        for (Visual v : ORMHelper.visualDao.queryForVisuals(ws.get().currentProject)) {
            // The cast assumes every visual is a TextVisual, which holds here because these tests
            // add only text slides.
            headings.add(((TextVisual) v).heading);
        }
        return headings;
    }

    private static Project project(int id) {
        try {
            // The checked SQLException is rethrown unchecked so this can be called inside the wait
            // lambdas; the delete wait expects a null result once the row is gone.
            return ORMHelper.projectDao.queryForId(id);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
