/*
 * Checks three post-processing steps against real files in a JUnit temporary folder: Decompressor
 * unpacking archives in place, Maintenance applying a rules file, and Mover copying an update
 * tree. Each test builds its input with Commons Compress and Commons IO, runs the step, then
 * asserts which files exist afterwards and what they hold. The Mover test runs the copy in a
 * second JVM through this class's main, so the test JVM survives and only reads the child's exit
 * code and the copied files.
 */
package ru.torteza.update.postproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplyUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The child JVM of the Mover test: Mover.copy ends the JVM. */
    public static void main(String[] args) {
        // args[0] is the source tree and args[1] the target, the order in which the Mover test
        // passes them on the command line.
        Mover.copy(new File(args[0]), new File(args[1]));
    }

    @Test
    public void decompressorUnpacksGzBz2ThenTar() throws Exception {
        // The temporary root itself serves as the application folder, so the update subfolder made
        // below lies inside it.
        File app = tmp.getRoot();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(app, "x.txt.gz")))) {
            out.write("gz".getBytes(StandardCharsets.UTF_8));
        }
        // FileOutputStream does not create parent folders, so sub must exist before the .bz2 file
        // is opened.
        new File(app, "sub").mkdir();
        try (OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(new File(app, "sub/y.txt.bz2")))) {
            out.write("bz".getBytes(StandardCharsets.UTF_8));
        }
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GZIPOutputStream(new FileOutputStream(new File(app, "a.tar.gz"))))) {
            // The trailing slash makes this a directory entry, so d is expected to come out as a
            // folder.
            tar.putArchiveEntry(new TarArchiveEntry("d/"));
            tar.closeArchiveEntry();
            // The size stays at its default of 0 and nothing is written, giving an empty file in
            // the archive.
            tar.putArchiveEntry(new TarArchiveEntry("d/empty.txt"));
            tar.closeArchiveEntry();
            TarArchiveEntry entry = new TarArchiveEntry("d/f.txt");
            // This must equal the three bytes of "tar" written next, because commons-compress
            // fails closeArchiveEntry when the bytes written differ from the declared size.
            entry.setSize(3);
            tar.putArchiveEntry(entry);
            tar.write("tar".getBytes(StandardCharsets.UTF_8));
            tar.closeArchiveEntry();
        }
        // copyFile creates the update folder on the way, and the last two assertions expect files
        // under update to stay compressed.
        FileUtils.copyFile(new File(app, "x.txt.gz"), new File(app, "update/x.txt.gz"));

        Decompressor.process(app);

        assertEquals("gz", FileUtils.readFileToString(new File(app, "x.txt"), "UTF-8"));
        assertEquals("bz", FileUtils.readFileToString(new File(app, "sub/y.txt"), "UTF-8"));
        assertEquals("tar", FileUtils.readFileToString(new File(app, "d/f.txt"), "UTF-8"));
        assertTrue(new File(app, "d/empty.txt").isFile());
        // Each source archive is expected to be gone after unpacking, and a.tar.gz is expected to
        // leave neither itself nor an intermediate a.tar behind.
        assertFalse(new File(app, "x.txt.gz").exists());
        assertFalse(new File(app, "sub/y.txt.bz2").exists());
        assertFalse(new File(app, "a.tar.gz").exists());
        assertFalse(new File(app, "a.tar").exists());
        assertTrue(new File(app, "update/x.txt.gz").exists());
        assertFalse(new File(app, "update/x.txt").exists());
    }

    @Test
    public void maintenanceRunsRules() throws Exception {
        // The app and update folders each hold the same four empty files, so the effect of each
        // rule on either side can be seen.
        File app = tmp.newFolder("app");
        File update = tmp.newFolder("update");
        for (String name : new String[] {"a.txt", "b.txt", "c.txt", "e.txt"}) {
            FileUtils.touch(new File(app, name));
            FileUtils.touch(new File(update, name));
        }
        // With no maintenance.rules file in update yet, serve is still expected to return true.
        assertTrue(new Maintenance().serve(app, update));

        // The unknown line "bad" sits before "rm e.txt", and e.txt is still expected to be removed
        // with serve returning true, so a bad line does not stop the lines after it; rm clears
        // only app while rmu clears both folders.
        FileUtils.writeStringToFile(new File(update, "maintenance.rules"),
                "rm a.txt\nrmu b.txt\ncp c.txt\nbad\nrm e.txt\n", "UTF-8");
        assertTrue(new Maintenance().serve(app, update));

        assertFalse(new File(app, "a.txt").exists());
        assertTrue(new File(update, "a.txt").exists());
        assertFalse(new File(app, "b.txt").exists());
        assertFalse(new File(update, "b.txt").exists());
        assertTrue(new File(app, "c.txt").exists());
        assertFalse(new File(app, "e.txt").exists());
    }

    @Test
    public void moverCopiesUpdateButListXmlThenExits() throws Exception {
        File src = tmp.newFolder("update");
        File dst = tmp.newFolder("app");
        FileUtils.writeStringToFile(new File(src, "a.txt"), "a", "UTF-8");
        FileUtils.writeStringToFile(new File(src, "sub/b.txt"), "b", "UTF-8");
        FileUtils.writeStringToFile(new File(src, "list.xml"), "<list/>", "UTF-8");

        // The child uses the same java binary and class path as the test JVM, with this class as
        // main class and the source and target paths as arguments.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), ApplyUpdateTest.class.getName(),
                src.getPath(), dst.getPath())
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "mover.log")).start();

        // waitFor blocks until the child JVM ends, and 0 is the status the test expects after a
        // complete copy.
        assertEquals(0, child.waitFor());
        assertEquals("a", FileUtils.readFileToString(new File(dst, "a.txt"), "UTF-8"));
        assertEquals("b", FileUtils.readFileToString(new File(dst, "sub/b.txt"), "UTF-8"));
        // list.xml is expected to be left out of the copy, while the rest of the tree, the sub
        // folder included, arrives.
        assertFalse(new File(dst, "list.xml").exists());
    }
}
