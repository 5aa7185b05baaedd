/*
 * Starts the app and records its first screen. After launch and host.run(500), start prints the
 * activity's title, its options menu titles and the text of every shown TextView to standard
 * output. It then draws the window's decor view into a bitmap and saves it as
 * target/first-screen.png. describe walks the view tree depth-first, so the printed text follows
 * the layout's order.
 */
package com.calrato.android.videoslideshow;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrato.android.videoslideshow.videolist.VideoSlideshowActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program (README: mvn -q test -Dtest=ProgramStart): the replacement app service, the
 * Application and the launcher under Robolectric; once the start-up work has settled it prints
 * what the first screen shows and saves target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart extends HostedTest {

    @Test
    public void start() throws Exception {
        launch();
        host.run(500);
        VideoSlideshowActivity activity = list.get();

        StringBuilder out = new StringBuilder("\n== " + activity.getTitle() + " ==\n");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The options menu may be null, and the loop condition then prints no menu lines.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            out.append("[menu] ").append(menu.getItem(i).getTitle()).append('\n');
        }
        View root = activity.getWindow().getDecorView();
        describe(root, out);
        System.out.println(out);

        // createBitmap rejects a zero width or height, so this needs the decor view to have been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void describe(View view, StringBuilder out) {
        // A view that isn't shown is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        // TextViews with empty text add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
