/*
 * Drives UpdateHandler end to end, both against an HTTP update server on a free local port and
 * against a plain folder store. setUp fills a store folder with a 5-byte a.txt and a 30000-byte
 * sub/b.bin, so a full fetch totals 30005 bytes. Each test submits UpdateRequests to one handler
 * running on its own thread. A Recorder listener turns each final callback into a string such as
 * "success" or "global InvalidStoreException", and the test blocks on that string before checking
 * the recorded sizes, the progress values and the files in the update folder.
 */
package ru.torteza.update.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import updateserver.UpdateServer;

public class UpdateHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File store;
    private File appDir;
    private File updateDir;
    private HttpServer server;
    private String url;
    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets its own handler
     * and its own not-yet-started thread.
     */
    private UpdateHandler handler = new UpdateHandler(null);
    private Thread thread = new Thread(handler);

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder("store");
        appDir = tmp.newFolder("app");
        updateDir = new File(appDir, "update");
        FileUtils.writeStringToFile(new File(store, "a.txt"), "hello", "UTF-8");
        byte[] data = new byte[30000];
        // The fixed seed 1 gives the same bytes on every run; only the length of 30000 enters the
        // size checks.
        new Random(1).nextBytes(data);
        FileUtils.writeByteArrayToFile(new File(store, "sub/b.bin"), data);
        // Port 0 lets the system choose a free port, which is read back from the server address on
        // the next line; requests must carry this login and password.
        server = UpdateServer.start(store, 0, "login", "password");
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        thread.interrupt();
        // stop(0) closes the server without waiting for exchanges that are still open.
        server.stop(0);
    }

    @Test
    public void httpJobDownloadsChangedFilesThenSkips() throws Exception {
        Recorder rec = new Recorder();
        UpdateStore us = new HttpUpdateStore(url, "login", "password", 1, null);
        // The first request is accepted and the same request offered again is refused; the thread
        // starts only after both offers, so the first cannot have finished in between.
        assertTrue(handler.addUpdateRequest(new UpdateRequest(us, new AutoUpdateControl(3), appDir, updateDir, rec)));
        assertFalse(handler.addUpdateRequest(new UpdateRequest(us, new AutoUpdateControl(3), appDir, updateDir, rec)));
        thread.start();

        assertEquals("success", rec.await());
        assertTrue(rec.started);
        // Count 2 and size 30005 are the two store files at 5 + 30000 bytes, and the last progress
        // value reaches that same total.
        assertEquals(2, rec.size.getCount());
        assertEquals(30005, rec.size.getSize());
        assertEquals(30005, (int) rec.progress.get(rec.progress.size() - 1));
        assertTrue(FileUtils.contentEquals(new File(store, "a.txt"), new File(updateDir, "a.txt")));
        assertTrue(FileUtils.contentEquals(new File(store, "sub/b.bin"), new File(updateDir, "sub/b.bin")));

        // A second run, after the first has filled the update folder, is expected to report skip
        // rather than success.
        assertEquals("skip", update(us, new AutoUpdateControl(3), appDir, rec));
    }

    @Test
    public void httpResumesBrokenDownload() throws Exception {
        File storeFile = new File(store, "sub/b.bin");
        File part = new File(updateDir, "sub/b.bin");
        // The first 10000 of the 30000 bytes are left in the update folder with the store file's
        // modification time, standing for an interrupted earlier download.
        FileUtils.writeByteArrayToFile(part, FileUtils.readFileToByteArray(storeFile), 0, 10000);
        part.setLastModified(storeFile.lastModified());

        Recorder rec = new Recorder();
        // The 5 is the whole of a.txt; the 10000 bytes already in the partial file are not counted
        // again.
        assertEquals("success", update(new HttpUpdateStore(url, "login", "password", 1, null), new AutoUpdateControl(3), appDir, rec));
        assertTrue(FileUtils.contentEquals(storeFile, part));
        // the download itself brought only the missing 20000 bytes
        assertEquals(5 + 20000, (int) rec.progress.get(rec.progress.size() - 2));
    }

    @Test
    public void httpErrors() throws Exception {
        Recorder rec = new Recorder();
        // No file exists under nothere/, so the server answers 404, and this is expected to end as
        // a global error.
        assertEquals("global RemoteFileNotFoundException",
                update(new HttpUpdateStore(url + "nothere/", "login", "password", 1, null), new AutoUpdateControl(1), appDir, rec));
        // A wrong password gets a 401 from the server, and this is expected to end as a local
        // IOException.
        assertEquals("local IOException",
                update(new HttpUpdateStore(url, "login", "wrong", 1, null), new AutoUpdateControl(1), appDir, rec));
    }

    @Test
    public void folderJobSkipsFilesAlreadyInAppDir() throws Exception {
        // a.txt in the app folder already matches the store, so only sub/b.bin counts (1 file) and
        // a.txt is not placed in update.
        FileUtils.copyFile(new File(store, "a.txt"), new File(appDir, "a.txt"));
        Recorder rec = new Recorder();
        assertEquals("success", update(new FileUpdateStore(store), new AutoUpdateControl(3), appDir, rec));
        assertEquals(1, rec.size.getCount());
        assertFalse(new File(updateDir, "a.txt").exists());
        assertTrue(FileUtils.contentEquals(new File(store, "sub/b.bin"), new File(updateDir, "sub/b.bin")));
    }

    @Test
    public void folderErrors() throws Exception {
        Recorder rec = new Recorder();
        // the handler goes on with the next requests after a store that fails at run time
        assertEquals("local UnsupportedOperationException", update(new FtpUpdateStore(), new AutoUpdateControl(3), appDir, rec));
        UpdateStore us = new FileUpdateStore(store);
        // The app folder named none does not exist, and this is expected to give a global
        // InvalidStoreException.
        assertEquals("global InvalidStoreException", update(us, new AutoUpdateControl(3), new File(appDir, "none"), rec));

        // The update is refused at the confirmation step, so the handler is expected to report
        // cancel and to write nothing to update.
        UpdateControl refuse = new AutoUpdateControl(3) {
            @Override
            public boolean confirmUpdate(int size) {
                return false;
            }
        };
        assertEquals("cancel", update(us, refuse, appDir, rec));
        assertFalse(new File(updateDir, "a.txt").exists());

        // The store's list.xml was written by UpdateServer.start in setUp and still records a.txt
        // as the 5 bytes of "hello" with their CRC. The 7-byte "changed" no longer matches, so the
        // run is expected to fail with CorruptedFileException.
        FileUtils.writeStringToFile(new File(store, "a.txt"), "changed", "UTF-8");
        assertEquals("global CorruptedFileException", update(us, new AutoUpdateControl(3), appDir, rec));
    }

    /**
     * Sends one request and returns the listener's next result, so each call consumes exactly one
     * entry of the shared Recorder queue.
     */
    private String update(UpdateStore us, UpdateControl control, File app, Recorder rec) throws Exception {
        UpdateRequest request = new UpdateRequest(us, control, app, new File(app, "update"), rec);
        // the handler frees itself just after it has told the listener
        for (int i = 0; !handler.addUpdateRequest(request); i++) {
            // The handler refuses new requests while it still holds the previous one. Retrying up
            // to 500 times at 10 ms apart gives it about 5 seconds before the test fails.
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        // A Thread can be started only once, so later calls reuse the handler thread that is
        // already running.
        if (!thread.isAlive()) {
            thread.start();
        }
        return rec.await();
    }

    /**
     * The callbacks run on the handler thread while the test thread reads the fields. For this
     * reason progress is a CopyOnWriteArrayList, results is a blocking queue, and size and started
     * are volatile.
     */
    private static class Recorder implements StateListener {

        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        volatile UpdateSize size;
        volatile boolean started;

        String await() throws InterruptedException {
            // Waits up to 60 seconds; on timeout poll returns null, so the caller's assertEquals
            // fails instead of hanging.
            return results.poll(60, TimeUnit.SECONDS);
        }

        public void onStart() {
            started = true;
        }

        public void onSkip() {
            results.add("skip");
        }

        public void onConfirm(UpdateSize size) {
            // Keeps only the latest size, which the tests read after the matching result has
            // arrived.
            this.size = size;
        }

        public void onProgress(String title, int total, int progress) {
            // Only the progress value is kept; title and total are ignored.
            this.progress.add(progress);
        }

        public void onSuccess(UpdateMetric metric) {
            results.add("success");
        }

        public void onCancel() {
            results.add("cancel");
        }

        public void onLocalError(Exception ex, UpdateMetric metric) {
            // The exception's simple class name follows "local" or "global", giving the exact
            // strings that the tests compare.
            results.add("local " + ex.getClass().getSimpleName());
        }

        public void onGlobalError(Exception ex) {
            results.add("global " + ex.getClass().getSimpleName());
        }
    }
}
