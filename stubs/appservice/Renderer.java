/*
 * Stand-in for the app service's renderer, which can't be had here. It composes nothing: every
 * preview or rendering job it is given completes at once with the same two-second blue clip and
 * its cover image, made once per process with the machine's ffmpeg (unless a test's call to
 * AppService.failNextRendering makes the next rendering job fail).
 */
package appservice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

class Renderer {

    private static byte[] video;
    private static byte[] cover;

    private final Set<String> renders = new HashSet<String>();

    Renderer() throws IOException {
        make();
    }

    private static synchronized void make() throws IOException {
        if (video != null) {
            return;
        }
        File dir = Files.createTempDirectory("renderer").toFile();
        File mp4 = new File(dir, "render.mp4");
        File png = new File(dir, "cover.png");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "color=c=blue:s=320x240:d=2", "-pix_fmt", "yuv420p", mp4.getPath(),
                "-frames:v", "1", png.getPath()).inheritIO().start();
        try {
            if (ffmpeg.waitFor() != 0) {
                throw new IOException("ffmpeg could not make the render");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        video = Files.readAllBytes(mp4.toPath());
        cover = Files.readAllBytes(png.toPath());
        mp4.delete();
        png.delete();
        dir.delete();
    }

    /** Renders a job and returns the key of its files: key + ".mp4" and key + ".png". */
    String render() {
        String key = UUID.randomUUID().toString().replace("-", "");
        renders.add(key);
        return key;
    }

    /** The bytes of a rendered file, or null for a name it never made. */
    byte[] file(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || !renders.contains(name.substring(0, dot))) {
            return null;
        }
        String extension = name.substring(dot);
        return extension.equals(".mp4") ? video : extension.equals(".png") ? cover : null;
    }
}
