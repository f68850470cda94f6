package fun.braronix.app.download_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import fun.braronix.app.R;
import fun.braronix.app.TestApp;
import fun.braronix.app.activitys.MainActivity;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class DownloadListFragmentTest {

    @Test
    public void savedFilesAreListedSharedAndDeleted() throws Exception {
        File photo = TestApp.saved("photo.png");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[1536]);
        photo.setLastModified(LocalDateTime.of(2026, 5, 1, 10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        activity.findViewById(R.id.nav_files_container).performClick();
        assertTrue(AppStart.waitFor(() -> TestApp.rows(activity).equals(List.of("photo.png"))));
        View files = TestApp.page(activity, 2);
        View row = files.<RecyclerView>findViewById(R.id.download_recycler_view).getChildAt(0);
        assertEquals("1.5KB", row.<TextView>findViewById(R.id.file_size).getText().toString());
        assertEquals("2026-05-01 10:30", row.<TextView>findViewById(R.id.file_date).getText().toString());
        assertEquals(View.GONE, files.findViewById(R.id.empty_state).getVisibility());

        // Long press, share: a chooser carrying the file through the FileProvider.
        row.performLongClick();
        choose(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://fun.braronix.app.fileprovider/muban/photo.png", shared.toString());

        // Long press, delete, confirm: the file and its row are gone.
        row.performLongClick();
        choose(1);
        assertTrue(photo.exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.waitFor(() -> !photo.exists() && TestApp.rows(activity).isEmpty()));
        assertEquals(View.VISIBLE, files.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void aTapOnADownloadUnderWayOffersToStopIt() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        View files = TestApp.page(activity, 2);
        assertEquals(View.VISIBLE, files.findViewById(R.id.empty_state).getVisibility());
        activity.findViewById(R.id.nav_files_container).performClick();
        TestApp.download(activity, TestApp.serve("/large.bin", 200, null, new byte[8 << 20]), null, null);
        assertTrue(AppStart.waitFor(() -> TestApp.rows(activity).equals(List.of("large.bin"))));
        assertEquals(View.GONE, files.findViewById(R.id.empty_state).getVisibility());
        RecyclerView list = files.findViewById(R.id.download_recycler_view);
        assertTrue(AppStart.waitFor(() -> list.getChildAt(0).<LinearProgressIndicator>findViewById(R.id.download_progress).getProgress() > 0));

        list.getChildAt(0).performClick();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("停止下载", stop.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.waitFor(() -> TestApp.rows(activity).isEmpty()));
        assertEquals(View.VISIBLE, files.findViewById(R.id.empty_state).getVisibility());
        // The download thread stops at its next read and removes what it wrote.
        assertTrue(AppStart.waitFor(() -> !TestApp.saved("large.bin").exists()));
    }

    private static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(item), item, item);
    }
}
