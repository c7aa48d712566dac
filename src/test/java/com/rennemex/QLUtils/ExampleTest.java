/*
 * Runs examples/ValidateFlash.java in a child JVM against a generated image for chip 2532 and
 * board 1077/015D, then checks its last three output lines. The example prints validity, image
 * version and last error in that order. So the expected lines are "true", then a version of null,
 * then the error text "validateImage: valid". The relative classpath needs the project root as the
 * working directory and compiled classes in target/classes.
 */
package com.rennemex.QLUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleTest
{
    @Test
    void exampleValidatesAnImageFile(@TempDir Path dir) throws Exception
    {
        Path image = dir.resolve("flash.bin");
        Files.write(image, Images.fcImage("2532"));
        // Uses the launcher of the JVM running the test, so the child uses the same Java; passing
        // a .java file starts it in single-file source mode.
        String launcher = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The error stream is merged into the output, so a usage message or stack trace shows up
        // in the assertion messages.
        Process run = new ProcessBuilder(launcher, "-cp", "target/classes", "examples/ValidateFlash.java",
                                         image.toString(), "0x1077", "0x015D")
            .redirectErrorStream(true).start();
        String out = new String(readAll(run), StandardCharsets.UTF_8);
        assertEquals(0, run.waitFor(), out);
        // \R splits on any line-break style. The lines are counted from the end, so any earlier
        // output does not shift the checks.
        List<String> lines = Arrays.asList(out.trim().split("\\R"));
        int n = lines.size();
        assertEquals("true", lines.get(n - 3), out);
        assertEquals("null", lines.get(n - 2));
        assertEquals("validateImage: valid", lines.get(n - 1).trim());
    }

    static byte[] readAll(Process p) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at end of stream. Draining the output before waitFor keeps
        // the child from blocking on a full pipe.
        for (int n; (n = p.getInputStream().read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
