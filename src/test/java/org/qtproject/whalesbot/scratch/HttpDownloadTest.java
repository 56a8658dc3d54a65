/*
 * Checks HttpDownload against a local HTTP server that serves a 20000-byte body at /firmware.bin
 * and 404 elsewhere. Each test starts one download, then waits up to 10 seconds on a latch counted
 * down in finished. The listener records the last progress values and reads the output and error
 * at finish. stopAtFirstChunk makes the listener call stop from inside the first progress report.
 */
package org.qtproject.whalesbot.scratch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
    /**
     * Marker set as the native object; both callbacks assert that it is handed back unchanged.
     */
    private static final long NATIVE_OBJECT = 0x5EED;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] body = new byte[20000];
    private HttpServer server;
    private final HttpDownload download = new HttpDownload();
    private final CountDownLatch finished = new CountDownLatch(1);
    private long progressed;
    private long total;
    private boolean stopAtFirstChunk;
    private byte[] outputAtFinish;
    private int errorAtFinish;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // i * 31 cast to a byte gives a varied pattern, so misplaced or missing chunks change
            // the bytes compared.
            body[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/firmware.bin");
            // A length of -1 tells HttpServer there is no body, so a 404 closes with nothing to
            // read.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();

        // mNativeObject is set directly, as no native side creates the object in these tests.
        download.mNativeObject = NATIVE_OBJECT;
        download.setListener(new HttpDownload.HttpListener() {
            @Override
            public void finished(long cppObject) {
                assertEquals(NATIVE_OBJECT, cppObject);
                // Output and error are read inside finished, so the tests see their values at that
                // moment.
                outputAtFinish = download.getOutput();
                errorAtFinish = download.getError();
                finished.countDown();
            }

            @Override
            public void progress(long cppObject, long curlen, long toatllen) {
                assertEquals(NATIVE_OBJECT, cppObject);
                progressed = curlen;
                total = toatllen;
                if (stopAtFirstChunk) {
                    download.stop();
                }
            }
        });
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private byte[] downloadTo(String path) throws Exception {
        File file = new File(folder.getRoot(), "download.bin");
        download.download(url(path), file.getPath());
        // Fails if finished is not called within 10 seconds; the file is read only after that.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadWritesTheBodyAndReportsProgress() throws Exception {
        assertArrayEquals(body, downloadTo("/firmware.bin"));
        // The last progress report must give the full length both as bytes so far and as the
        // total.
        assertEquals(body.length, progressed);
        assertEquals(body.length, total);
        assertEquals(0, errorAtFinish);
    }

    @Test
    public void missingFileEndsWithAnEmptyFileAndAnError() throws Exception {
        // The file is still created, but empty, and the error read at finish is -2.
        assertEquals(0, downloadTo("/missing.bin").length);
        assertEquals(-2, errorAtFinish);
    }

    @Test
    public void stopEndsTheCopyAfterTheCurrentChunk() throws Exception {
        stopAtFirstChunk = true;
        byte[] file = downloadTo("/firmware.bin");

        // The bytes on disk equal the last progress reported and are fewer than the body's, so the
        // copy ended after the chunk that was reported.
        assertEquals(progressed, file.length);
        assertTrue(file.length < body.length);
    }

    @Test
    public void httpRequestHoldsTheBodyWhenFinished() throws Exception {
        // httpRequest takes no file path; the body is checked through getOutput as read in
        // finished.
        download.httpRequest(url("/firmware.bin"));

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertArrayEquals(body, outputAtFinish);
    }
}
