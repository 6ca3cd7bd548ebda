/*
 * Tests ServerHelper under Robolectric against a stub script server started per test on a free
 * loopback port over a fresh temp folder. A POST reply echoes each multipart part body on its own
 * line, so a reply shows what was sent, and a GET serves the folder's file or 404. Checks cover
 * upload parts, reply codes, client failures, queue clearing and saved downloads.
 */
package com.gartavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ScriptServer;

@RunWith(RobolectricTestRunner.class)
public class ServerHelperTest {

    private Path folder;
    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        folder = Files.createTempDirectory("stub");
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        server = ScriptServer.start(0, folder);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void textUtf8TextAndFileReachTheScript() throws Exception {
        Path file = Files.write(folder.resolve("photo.jpg"), "file bytes".getBytes());
        ServerHelper helper = new ServerHelper();
        // The third flag sends the value as the path of a file whose bytes are uploaded, and the
        // fourth marks text needing UTF-8.
        helper.AddParameterForDataUpdate("name", "plain", false, false);
        helper.AddParameterForDataUpdate("rus", "Привет", false, true);
        helper.AddParameterForDataUpdate("photo", file.toString(), true, false);
        MessageReturnFromServer msg = helper.GetStringResultWithParams(url + "save.php", true, true);
        assertEquals(MessType.ResultOK, msg._Type);
        // Parts come back in the order added, so this checks order, Cyrillic bytes and file
        // contents together.
        assertEquals("plain\nПривет\nfile bytes", msg._Message);
    }

    @Test
    public void replyCodesGiveTheirTypes() {
        // Rows are reply, expected type and expected message; the stub echoes the lone part, so
        // each value becomes the whole reply, and only unlisted text such as abc is kept as the
        // message.
        String[][] table = {{"055", "ResultOK", null}, {"001", "UnknownErrorOnServer", null},
                {"015", "EmptyResult", null}, {"010", "InsertError", null}, {"020", "LogError", null},
                {"abc", "ResultOK", "abc"}};
        for (String[] row : table) {
            ServerHelper helper = new ServerHelper();
            helper.AddParameterForDataUpdate("reply", row[0], false, false);
            MessageReturnFromServer msg = helper.GetStringResultWithParams(url + "code.php", true, true);
            assertEquals(row[0], MessType.valueOf(row[1]), msg._Type);
            assertEquals(row[0], row[2], msg._Message);
        }
    }

    @Test
    public void noParameterOrNoServerFailsOnClient() throws Exception {
        assertEquals(MessType.UnknownErrorOnClient, new ServerHelper().GetStringResultWithParams(url, true, true)._Type);
        int port;
        // A port bound and then released is very likely unused, so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServerHelper helper = new ServerHelper();
        helper.AddParameterForDataUpdate("name", "plain", false, false);
        assertEquals(MessType.UnknownErrorOnClient,
                helper.GetStringResultWithParams("http://127.0.0.1:" + port + "/", true, true)._Type);
    }

    @Test
    public void toClearEntityDropsOrKeepsParameters() {
        ServerHelper helper = new ServerHelper();
        helper.AddParameterForDataUpdate("a", "1", false, false);
        // Passing true clears the queue after sending, so a is gone when b is added.
        assertEquals("1", helper.GetStringResultWithParams(url, true, true)._Message);
        helper.AddParameterForDataUpdate("b", "2", false, false);
        assertEquals("2", helper.GetStringResultWithParams(url, false, true)._Message);
        helper.AddParameterForDataUpdate("c", "3", false, false);
        // Passing false kept b queued, so c is sent with it.
        assertEquals("2\n3", helper.GetStringResultWithParams(url, false, true)._Message);
        // A missing file fails on the client, yet true still clears the queue, as the lone 5
        // shows.
        helper.AddParameterForDataUpdate("d", folder.resolve("none").toString(), true, false);
        assertEquals(MessType.UnknownErrorOnClient, helper.GetStringResultWithParams(url, true, true)._Type);
        helper.AddParameterForDataUpdate("e", "5", false, false);
        assertEquals("5", helper.GetStringResultWithParams(url, true, true)._Message);
    }

    @Test
    public void downloadSavesIntoDownloadsGartavel() throws Exception {
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(folder.resolve("pic.png"), bytes);
        // Id 7 becomes the file name under Downloads/gartavel, and the message holds its absolute
        // path.
        MessageReturnFromServer msg = ServerHelper.DownloadFromUrl(RuntimeEnvironment.getApplication(), url + "pic.png", 7);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "gartavel/7");
        assertEquals(MessType.ResultOK, msg._Type);
        assertEquals(saved.getAbsolutePath(), msg._Message);
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        // The stub's 404 for an absent file comes back as InsertError.
        assertEquals(MessType.InsertError,
                ServerHelper.DownloadFromUrl(RuntimeEnvironment.getApplication(), url + "none.png", 8)._Type);
    }
}
