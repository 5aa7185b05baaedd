/*
 * Writes a multipart body holding one 50 000-byte file and checks that the progress listener
 * receives a strictly rising running total. That total must end at the body's full size, which in
 * turn must equal the entity's declared content length.
 */
package com.calrato.android.slideshowbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.content.FileBody;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomMultipartEntityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsRunningTotalUpToTheWholeBody() throws Exception {
        // A zero-filled file large enough to be copied out in many separate writes.
        File file = tmp.newFile("photo.png");
        FileOutputStream fileOut = new FileOutputStream(file);
        fileOut.write(new byte[50000]);
        fileOut.close();

        final List<Long> reported = new ArrayList<Long>();
        // Collects each total the entity reports, in order.
        CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
            @Override
            public void transferred(long num) {
                reported.add(num);
            }
        });
        entity.addPart("Filedata", new FileBody(file, "image/png"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);

        // the file goes out in several writes, each reported with the total so far
        assertTrue(reported.size() > 10);
        // Each report must exceed the one before, so totals never repeat or fall back.
        for (int i = 1; i < reported.size(); i++) {
            assertTrue(reported.get(i) > reported.get(i - 1));
        }
        // The last total counts every byte written, headers and boundaries included, not only the
        // file's 50 000.
        assertEquals(out.size(), (long) reported.get(reported.size() - 1));
        assertEquals(entity.getContentLength(), out.size());
    }
}
