/*
 * Checks how downloads started from the market page are named, saved and reported. A name is taken
 * from Content-Disposition, else from the URL, with query strings and directory parts dropped. A
 * name already taken gets a number, and a script address with no name gets a made-up one. An HTTP
 * error leaves no file and no row, and the same link can be tried again. Each file is served by
 * TestApp.serve on a local port, and results are polled with AppStart.waitFor.
 */
package fun.braronix.app.download_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import fun.braronix.app.TestApp;
import fun.braronix.app.activitys.MainActivity;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Test
    public void downloadsAreSavedUnderTheirNameAndATakenNameGetsANumber() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        // The served path ends in get.php, so the saved name plan.txt can only come from the
        // header.
        TestApp.download(activity, TestApp.serve("/get.php", 200, "attachment; filename=\"plan.txt\"", bytes("first")),
                "attachment; filename=\"plan.txt\"", "text/plain");
        // Done means a row for the file, the file on disk and the completion toast.
        assertTrue(AppStart.waitFor(() -> TestApp.rows(activity).equals(List.of("plan.txt"))
                && TestApp.saved("plan.txt").exists() && ShadowToast.getTextOfLatestToast().startsWith("文件已下载到")));
        // No header this time: the name comes from the URL's last segment, plan.txt, which is
        // taken, so it is saved as plan(1).txt.
        TestApp.download(activity, TestApp.serve("/second/plan.txt", 200, null, bytes("second")), null, "text/plain");
        assertTrue(AppStart.waitFor(() -> TestApp.saved("plan(1).txt").exists()
                && ShadowToast.getTextOfLatestToast().endsWith("plan(1).txt")));
        // The newer download is expected first in the list.
        assertEquals(List.of("plan(1).txt", "plan.txt"), TestApp.rows(activity));
        assertEquals("first", Files.readString(TestApp.saved("plan.txt").toPath()));
        // Different contents show that the second download did not overwrite the first.
        assertEquals("second", Files.readString(TestApp.saved("plan(1).txt").toPath()));
    }

    @Test
    public void anHttpErrorEndsTheDownloadWithAMessageAndNoRowAndTheLinkCanBeTriedAgain() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        // An empty body makes serve send no body length, so the 404 carries nothing to save.
        String url = TestApp.serve("/missing.zip", 404, null, new byte[0]);
        TestApp.download(activity, url, null, "application/zip");
        assertTrue(AppStart.waitFor(() -> "下载失败，服务器返回错误代码: 404".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(AppStart.waitFor(() -> TestApp.rows(activity).isEmpty()));
        // The failed download leaves no file behind.
        assertFalse(TestApp.saved("missing.zip").exists());

        // The ended download neither blocks the same link nor keeps its name.
        TestApp.download(activity, url, null, "application/zip");
        // The retry is accepted and keeps the plain name, not missing(1).zip, since the ended
        // download freed it.
        assertEquals("开始下载: missing.zip", ShadowToast.getTextOfLatestToast());
        assertTrue(AppStart.waitFor(() -> "下载失败，服务器返回错误代码: 404".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void namesComeFromTheHeaderElseTheUrlAndStayInsideTheFolder() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        // The three rows cover a percent-encoded UTF-8 filename*, a quoted name with
        // parent-directory steps, and a name taken only from the URL.
        String[][] cases = {
                // Content-Disposition, path served, name saved
                {"attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.pdf", "/a/file.php", "报告.pdf"},
                {"attachment; filename=\"../../escape.txt\"", "/b/file.php", "escape.txt"},
                {null, "/c/archive.zip?token=1", "archive.zip"},
        };
        for (String[] c : cases) {
            // The server context gets the path without the query, while the URL handed to the page
            // keeps "?token=1", so the app must drop the query to reach archive.zip.
            TestApp.download(activity, TestApp.serve(c[1].split("\\?")[0], 200, c[0], bytes(c[2])) + (c[1].contains("?") ? "?token=1" : ""), c[0], null);
            // The expected name doubles as the failure message, so a failing case says which one
            // it was.
            assertTrue(c[2], AppStart.waitFor(() -> TestApp.saved(c[2]).exists()));
        }
        // A name that a file on disk already has is saved with a number.
        Files.writeString(TestApp.saved("taken.txt").toPath(), "kept");
        TestApp.download(activity, TestApp.serve("/e/taken.txt", 200, null, bytes("new")), null, null);
        assertTrue(AppStart.waitFor(() -> TestApp.saved("taken(1).txt").exists()));
        assertEquals("kept", Files.readString(TestApp.saved("taken.txt").toPath()));
        // A script address with no name in the header gets a made-up one.
        TestApp.download(activity, TestApp.serve("/d/export.php", 200, null, bytes("export")), null, null);
        // saved("") is the folder itself; exactly one file in it has the made-up prefix.
        assertTrue(AppStart.waitFor(() -> TestApp.saved("").list((dir, name) -> name.startsWith("downloaded_file_")).length == 1));
    }

    /**
     * Gives the UTF-8 bytes of the text, used both as a body and as the expected file content.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
