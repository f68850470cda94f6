/*
 * Exercises the Files page and its list adapter. The first test lists a file already in the
 * download folder, then shares it and deletes it. The second stops a slow download from its row,
 * and the download thread then removes the partial file. The third binds one adapter's rows
 * directly, to check that a thumbnail decode finishing late does not overwrite a row already
 * rebound. Rows are polled through AppStart.waitFor because the list and the downloads update
 * asynchronously.
 */
package fun.braronix.app.download_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import fun.braronix.app.R;
import fun.braronix.app.TestApp;
import fun.braronix.app.activitys.MainActivity;
import fun.braronix.app.download_core.DownloadManager.DownloadItem;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class DownloadListFragmentTest {

    @Test
    public void savedFilesAreListedSharedAndDeleted() throws Exception {
        // The file is written into the download folder before the app starts, so the Files page
        // must find it on disk.
        File photo = TestApp.saved("photo.png");
        photo.getParentFile().mkdirs();
        // 1536 bytes is 1536 / 1024 = 1.5, expected as "1.5KB".
        Files.write(photo.toPath(), new byte[1536]);
        // A fixed local modification time lets the row's date text be compared exactly in the
        // "yyyy-MM-dd HH:mm" form.
        photo.setLastModified(LocalDateTime.of(2026, 5, 1, 10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        activity.findViewById(R.id.nav_files_container).performClick();
        assertTrue(AppStart.waitFor(() -> TestApp.rows(activity).equals(List.of("photo.png"))));
        View files = TestApp.page(activity, 2);
        // The only row, used for the size, date and long-press checks.
        View row = files.<RecyclerView>findViewById(R.id.download_recycler_view).getChildAt(0);
        assertEquals("1.5KB", row.<TextView>findViewById(R.id.file_size).getText().toString());
        assertEquals("2026-05-01 10:30", row.<TextView>findViewById(R.id.file_date).getText().toString());
        assertEquals(View.GONE, files.findViewById(R.id.empty_state).getVisibility());

        // Long press, share: a chooser carrying the file through the FileProvider.
        row.performLongClick();
        // Item 0 of the long-press menu is share.
        choose(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI names the file through the FileProvider authority and its "muban" path.
        assertEquals("content://fun.braronix.app.fileprovider/muban/photo.png", shared.toString());

        // Long press, delete, confirm: the file and its row are gone.
        row.performLongClick();
        // Item 1 is delete; it only asks, and the file stays until the confirm button.
        choose(1);
        assertTrue(photo.exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last row brings back the empty state.
        assertTrue(AppStart.waitFor(() -> !photo.exists() && TestApp.rows(activity).isEmpty()));
        assertEquals(View.VISIBLE, files.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void aTapOnADownloadUnderWayOffersToStopIt() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        View files = TestApp.page(activity, 2);
        // With nothing downloaded yet, the page already shows its empty state.
        assertEquals(View.VISIBLE, files.findViewById(R.id.empty_state).getVisibility());
        activity.findViewById(R.id.nav_files_container).performClick();
        TestApp.download(activity, TestApp.serve("/large.bin", 200, null, new byte[8 << 20]), null, null);
        assertTrue(AppStart.waitFor(() -> TestApp.rows(activity).equals(List.of("large.bin"))));
        assertEquals(View.GONE, files.findViewById(R.id.empty_state).getVisibility());
        RecyclerView list = files.findViewById(R.id.download_recycler_view);
        // Waiting for progress above zero makes sure data has been written before the download is
        // stopped.
        assertTrue(AppStart.waitFor(() -> list.getChildAt(0).<LinearProgressIndicator>findViewById(R.id.download_progress).getProgress() > 0));

        // A tap on a running row opens a dialog whose positive button stops the download.
        list.getChildAt(0).performClick();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("停止下载", stop.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row goes at once, before the file itself is removed.
        assertTrue(AppStart.waitFor(() -> TestApp.rows(activity).isEmpty()));
        assertEquals(View.VISIBLE, files.findViewById(R.id.empty_state).getVisibility());
        // The download thread stops at its next read and removes what it wrote.
        assertTrue(AppStart.waitFor(() -> !TestApp.saved("large.bin").exists()));
    }

    /**
     * Native graphics mode makes the PNGs decode to their real sizes, so a thumbnail's width tells
     * which image it shows.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRecycledRowKeepsItsOwnThumbnailWhenAnEarlierDecodeEndsLate() throws Exception {
        List<DownloadItem> items = new ArrayList<>();
        // Widths 60, 20 and 30 are all different, so each image is known by its width alone.
        int[][] sizes = {{60, 20}, {20, 60}, {30, 30}};
        for (int[] size : sizes) {
            File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), size[0] + "x" + size[1] + ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Each item is marked completed and given the image's path, so the adapter treats it
            // as a finished file with a thumbnail.
            DownloadItem item = new DownloadItem(image.getName(), "", "");
            item.setCompleted(true);
            item.setFilePath(image.getPath());
            items.add(item);
        }
        // The adapter is used without a RecyclerView; the rows are created and bound by hand.
        DownloadListAdapter adapter = new DownloadListAdapter(items, null);
        ViewGroup parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_App));
        DownloadListAdapter.DownloadViewHolder first = adapter.onCreateViewHolder(parent, 0);
        DownloadListAdapter.DownloadViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(second, 1);
        // Confirms the second row shows the 20-wide image before the race is set up.
        assertTrue(AppStart.waitFor(() -> thumbnailWidth(second) == 20));
        // The first row starts decoding 60x20, then is bound to the decoded 20x60 before that ends;
        // the decodes run in order, so once 30x30 shows, the 60x20 decode has ended too.
        adapter.onBindViewHolder(first, 0);
        adapter.onBindViewHolder(first, 1);
        adapter.onBindViewHolder(second, 2);
        assertTrue(AppStart.waitFor(() -> thumbnailWidth(second) == 30));
        // The first row keeps the 20-wide image even though the earlier 60-wide decode ended after
        // it was rebound.
        assertEquals(20, thumbnailWidth(first));
    }

    /**
     * Returns 0 when no bitmap is shown yet, so the waits keep polling.
     */
    private static int thumbnailWidth(DownloadListAdapter.DownloadViewHolder holder) {
        Drawable drawable = holder.fileThumbnail.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    /**
     * Clicks the list item at this index of the latest dialog, as a tap on it would.
     */
    private static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(item), item, item);
    }
}
