/*
 * Tests that HttpHelper.download copies a file URL into a save folder, and that it throws when the
 * source file does not exist.
 */
package kd.bos.ops.tools.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadCopiesFileWithBackslashFileUrl() throws Exception {
        File source = tmp.newFile("app.zip");
        FileUtils.writeStringToFile(source, "zip", StandardCharsets.UTF_8);
        File saveDir = new File(tmp.getRoot(), "lib");

        // The URL uses backslashes after "file:", and the lib folder does not exist yet, so
        // download must accept that form and create the folder.
        HttpHelper.download("file:\\\\" + source.getAbsolutePath(), saveDir.getAbsolutePath(), "app.zip", true);

        assertEquals("zip", FileUtils.readFileToString(new File(saveDir, "app.zip"), StandardCharsets.UTF_8));
        String missing = "file://" + new File(tmp.getRoot(), "missing.zip").getAbsolutePath();
        // A URL to a file that does not exist must throw instead of leaving an empty file.
        assertThrows(Exception.class, () -> HttpHelper.download(missing, saveDir.getAbsolutePath(), "b.zip", true));
    }
}
