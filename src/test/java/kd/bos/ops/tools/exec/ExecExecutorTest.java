/*
 * Tests ExecExecutor and BuildDockerImage by running small shell scripts written into temporary
 * folders. The tests check the exit value, the captured output, the exception on failure, and the
 * order of the arguments passed to a script.
 */
package kd.bos.ops.tools.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.exec.ExecuteException;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.ops.devops.docker.builder.BuildDockerImage;

public class ExecExecutorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File script(File dir, String body) throws IOException {
        File script = new File(dir, "run.sh");
        FileUtils.writeStringToFile(script, "#!/bin/sh\n" + body + "\n", StandardCharsets.UTF_8);
        // The script is started as a program, so it needs the execute bit on top of the shebang
        // line.
        script.setExecutable(true);
        return script;
    }

    @Test
    public void execReturnsExitValueAndOutput() throws Exception {
        File ok = script(tmp.newFolder(), "echo \"$1-$2\"; exit 0");
        ExecInfo info = new ExecExecutor().exec(ok.getAbsolutePath(), "a", "b");
        assertEquals(0, info.getExitValue());
        // The script prints "a-b" and a newline, and the result is expected without that newline.
        assertEquals("a-b", info.getResult());

        File failing = script(tmp.newFolder(), "exit 3");
        // A nonzero exit throws ExecuteException instead of returning an ExecInfo.
        assertThrows(ExecuteException.class, () -> new ExecExecutor().exec(failing.getAbsolutePath()));
    }

    @Test
    public void buildRunsScriptWithArguments() throws Exception {
        File dir = tmp.newFolder();
        // The script writes its two arguments to a file named "built" next to itself, so the test
        // can check what build passed in.
        File build = script(dir, "echo \"$1 $2\" > \"$(dirname \"$0\")/built\"");

        new BuildDockerImage().build(build.getAbsolutePath(), "image", "1.0");

        // "image 1.0" shows the image name and the version reached the script in that order.
        assertEquals("image 1.0\n", FileUtils.readFileToString(new File(dir, "built"), StandardCharsets.UTF_8));
    }
}
