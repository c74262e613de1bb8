/*
 * Checks the settings lookup in two ways: in process, through the keys and string accessors, and
 * through its command-line entry point, run in a child JVM so that a user properties file named by
 * the esec.cfg system property is read as the class loads. The defaults test compares the sorted
 * key list with the three built-in keys. The user-file test expects the user's keys printed first
 * and then the built-in keys the user did not override. The missing-file test expects a non-zero
 * exit with a MissingResourceException in the output.
 */
package com.minozo.esec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EsecConfigTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void defaultsServeEveryKeyOnce()
    {
        // Collections.list copies the enumeration into a list, and sorting it makes the comparison
        // independent of enumeration order.
        List<String> keys = Collections.list(EsecConfig.getKeys());
        Collections.sort(keys);
        assertEquals("[esec.MD.algorithm, esec.crypto.symmetric.provider, esec.crypto.symmetric.transformation]",
                keys.toString());
        assertEquals("SHA-1", EsecConfig.getString("esec.MD.algorithm"));
        // The two-argument form is expected to return the fallback when the key is absent.
        assertEquals("fallback", EsecConfig.getString("no.such.key", "fallback"));
    }

    @Test
    public void userFileKeysComeFirstAndOverride() throws Exception
    {
        File cfg = tmp.newFile("user.properties");
        try (OutputStream os = new FileOutputStream(cfg))
        {
            // The file overrides one built-in key and adds one key of its own.
            os.write("esec.MD.algorithm=SHA-256\nuser.only=yes\n".getBytes("ISO-8859-1"));
        }
        // The "\\R" pattern matches any line break, so the split works with both Unix and Windows
        // separators.
        String[] out = run(cfg.getPath(), true).split("\\R");
        // Four lines means each key is printed once: two user keys plus the two built-in keys the
        // file leaves alone, with esec.MD.algorithm shown only with the user's value.
        assertEquals(4, out.length);
        // Only the user-before-built-in order is asserted, not the order within each group.
        List<String> userPart = Arrays.asList(out[0], out[1]);
        assertTrue(userPart.contains("esec.MD.algorithm=SHA-256"));
        assertTrue(userPart.contains("user.only=yes"));
        assertTrue(out[2].startsWith("esec.crypto.symmetric.") && out[3].startsWith("esec.crypto.symmetric."));
    }

    @Test
    public void unreadableUserFileStopsLoading() throws Exception
    {
        // The file is never created, so loading must fail and the child must exit non-zero.
        String out = run(new File(tmp.getRoot(), "missing.properties").getPath(), false);
        assertTrue(out, out.contains("java.util.MissingResourceException"));
    }

    /** Runs the settings command in its own JVM, which reads esec.cfg when the class loads. */
    private static String run(String cfg, boolean succeeds) throws Exception
    {
        // Uses the running JDK's launcher and the same class path, so the child sees the classes
        // under test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merging stderr into stdout captures the exception text that the missing-file test looks
        // for.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Desec.cfg=" + cfg, "com.minozo.esec.EsecConfig").redirectErrorStream(true).start();
        // The "\\A" delimiter makes the whole stream a single token, and the hasNext guard returns
        // "" when the child prints nothing.
        try (InputStream in = p.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A"))
        {
            String out = s.hasNext() ? s.next().trim() : "";
            // Output is read to the end before waitFor, so the child cannot stall on a full pipe,
            // and it is passed as the message so a failure shows what the child printed.
            assertEquals(out, succeeds, p.waitFor() == 0);
            return out;
        }
    }
}
