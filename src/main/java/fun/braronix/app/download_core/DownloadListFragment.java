/*
 * Shows download items in a RecyclerView, merging files already on disk with live downloads
 * reported by the DownloadManager singleton. onViewCreated builds the adapter over one shared
 * downloadList, registers an update listener on the manager, and then scans a fixed subfolder of
 * the public Downloads directory, adding each file as a completed item. Adapter clicks and manager
 * callbacks both change that same list, then notify the adapter and refresh the empty-state view.
 * Because of this, the list must be created in setupRecyclerView before the listener is registered
 * and before the scan runs. Completed items can be shared through a FileProvider URI or deleted
 * after confirmation, and unfinished ones can be cancelled.
 */
package fun.braronix.app.download_core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fun.braronix.app.R;
import fun.braronix.app.download_core.DownloadManager.DownloadItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The download list is rebuilt from scratch each time the view is created, so nothing in it
 * survives view recreation.
 */
public class DownloadListFragment extends Fragment {

    private Toolbar toolbar;
    private View emptyState;
    private RecyclerView recyclerView;

    /**
     * Set only when a context is available and null otherwise; each use below checks for null
     * first.
     */
    private DownloadManager downloadManager;
    private DownloadListAdapter adapter;
    /**
     * The adapter is built over this list, and the code here changes it in place and then calls
     * the adapter's notify methods itself.
     */
    private List<DownloadItem> downloadList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_download_list, container, false);
        
        // Must run before setupToolbar, which reads the toolbar field that initViews assigns.
        initViews(view);
        setupToolbar();
        
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        if (getContext() != null) {
            downloadManager = DownloadManager.getInstance(getContext());
        }
        // The order matters: setupRecyclerView creates downloadList and the adapter, which the
        // listener callbacks and loadFiles both write to.
        setupRecyclerView();
        setupDownloadManager();
        
        // Load downloaded files
        loadFiles();
        // Runs after the scan so the empty view reflects whatever files were found.
        updateEmptyState();
    }

    private void initViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        emptyState = view.findViewById(R.id.empty_state);
        recyclerView = view.findViewById(R.id.download_recycler_view);
    }

    private void setupToolbar() {
        // Only AppCompatActivity hosts get the toolbar as their action bar; with any other host
        // the toolbar stays unattached, but the menu is still requested.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.files_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Returning true for search and sort marks them as handled, so they are not passed on to
        // the host.
        if (id == R.id.action_search) {
            return true;
        } else if (id == R.id.action_sort) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView() {
        downloadList = new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new DownloadListAdapter(downloadList, new DownloadListAdapter.OnDownloadClickListener() {
            @Override
            public void onDownloadClick(DownloadItem download) {
                // Tapping a completed item does nothing here; only unfinished items open the stop
                // confirmation.
                if (getContext() != null && !download.isCompleted()) {
                    // 点击下载中的项目时显示取消确认对话框
                    showCancelDownloadDialog(download);
                }
            }

            @Override
            public void onSendFileClick(DownloadItem download) {
                shareFile(download);
            }

            @Override
            public void onDeleteFileClick(DownloadItem download) {
                deleteFile(download);
            }

            @Override
            public void onCancelDownloadClick(DownloadItem download) {
                // 取消下载操作
                if (downloadManager != null && getContext() != null) {
                    // The item is removed locally right away; if the manager later reports
                    // onDownloadCancelled for it, that callback's remove returns false and it
                    // skips its own notification.
                    downloadManager.cancelDownload(download.getUrl());
                    // 从列表中移除该下载项
                    downloadList.remove(download);
                    // A full refresh is used because the removed item's position is not looked up.
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                }
            }
            
            @Override
            public void onItemLongClick(DownloadItem download) {
                // 长按显示操作菜单
                showShareOptionsDialog(download);
            }
        });

        recyclerView.setAdapter(adapter);

        // 隐藏TabLayout
        if (getView() != null) {
            View tabLayout = getView().findViewById(R.id.tab_layout);
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showShareOptionsDialog(DownloadItem download) {
        if (getContext() == null) return;
        
        new AlertDialog.Builder(getContext())
            .setTitle("选择操作")
            .setItems(new CharSequence[]{"分享文件", "删除文件"}, 
                (dialog, which) -> {
                    // which is the index in the item array: 0 shares and 1 deletes, and any other
                    // value is ignored.
                    switch (which) {
                        case 0: // 分享文件
                            shareFile(download);
                            break;
                        case 1: // 删除文件
                            deleteFile(download);
                            break;
                    }
                })
            .setNegativeButton("取消", null)
            .show();
    }

    private void loadFiles() {
        // Clearing first means a repeated call does not duplicate entries.
        downloadList.clear();

        // Load downloaded files from storage directory
        loadDownloadedFiles();

        adapter.notifyDataSetChanged();
    }

    private void loadDownloadedFiles() {
        // Scan the download directory for files and add them to the download list
        File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "muban");
        if (downloadDir.exists() && downloadDir.isDirectory()) {
            // listFiles returns null on an I/O error, and in that case nothing is added.
            File[] files = downloadDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // 检查文件是否已经在下载列表中（通过文件名匹配）
                    boolean alreadyExists = false;
                    // Duplicates are matched by name only against items already in the list, so
                    // the scan does up to n·(n−1)/2 comparisons for n files.
                    for (DownloadItem item : downloadList) {
                        if (item.getFileName().equals(file.getName())) {
                            alreadyExists = true;
                            break;
                        }
                    }
                    
                    // Subdirectories are skipped, so only plain files become items.
                    if (!alreadyExists && !file.isDirectory()) {
                        String fileName = file.getName();
                        String fileExtension = getFileExtension(fileName);
                        long fileSize = file.length();
                        String lastModificationDate = formatDate(file.lastModified());
                        
                        // Disk items are marked completed, so tapping them never opens the cancel
                        // dialog, and both share and delete accept them.
                        DownloadItem downloadItem = new DownloadItem(fileName, "", ""); // No URL for local files
                        downloadItem.setCompleted(true); // Mark as completed since file is already downloaded
                        downloadItem.setFilePath(file.getAbsolutePath());
                        downloadItem.setFileExtension(fileExtension);
                        downloadItem.setFileSize(fileSize);
                        // The date is kept as a minute-precision string, and deleteFile compares
                        // this string when it locates the row.
                        downloadItem.setDate(lastModificationDate);
                        
                        downloadList.add(downloadItem);
                    }
                }
            }
        }
    }

    private String formatDate(long timestamp) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // uses the default locale and drops the seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new Date(timestamp));
    }

    private String getFileExtension(String fileName) {
        // For "report.PDF" lastDot is 6, giving "pdf", and "archive.tar.gz" gives "gz". ".bashrc"
        // (dot at index 0), "file." (dot at the end) and "noext" (−1) all give "".
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0 && lastDot < fileName.length() - 1) {
            return fileName.substring(lastDot + 1).toLowerCase(Locale.ROOT);
        }
        return "";
    }

    private void updateEmptyState() {
        // The null check covers layouts that have no empty-state view.
        if (emptyState != null) {
            if (downloadList.isEmpty()) {
                emptyState.setVisibility(View.VISIBLE);
            } else {
                emptyState.setVisibility(View.GONE);
            }
        }
    }


    private void shareFile(DownloadItem download) {
        try {
            // 检查文件是否已下载完成
            if (download.isCompleted()) {
                // A null file path throws here, and the catch block below reports it as a toast.
                File file = new File(download.getFilePath());
                if (file.exists()) {
                    // 使用FileProvider创建安全的URI
                    Uri fileUri = FileProvider.getUriForFile(getContext(), 
                            getContext().getPackageName() + ".fileprovider", file);
                    
                    // The generic binary MIME type lets any app that accepts streams appear in the
                    // chooser.
                    Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                            .setType("application/octet-stream")
                            .setStream(fileUri)
                            .setSubject(download.getFileName())
                            .setText("分享文件: " + download.getFileName())
                            .createChooserIntent();

                    // 为可处理分享意图的应用授予读取权限
                    for (ResolveInfo resolveInfo : getContext().getPackageManager()
                            .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, fileUri, 
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    startActivity(shareIntent);
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "文件尚未下载完成", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            if (getContext() != null) {
                Toast.makeText(getContext(), "无法分享文件: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            android.util.Log.e("DownloadListFragment", "Error sharing file", e);
        }
    }

    private void deleteFile(DownloadItem download) {
        // In-progress items are refused before any dialog is shown.
        if (!download.isCompleted()) {
            if (getContext() != null) {
                Toast.makeText(getContext(), "文件正在下载中，无法删除", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle("确认删除")
                    .setMessage("确定要删除文件 \"" + download.getFileName() + "\" 吗？此操作不可撤销。")
                    .setPositiveButton("删除", (dialog, which) -> {
                        try {
                            // 在删除文件前，先确定要在适配器中定位的元素位置
                            int positionToDelete = -1;
                            for (int i = 0; i < downloadList.size(); i++) {
                                DownloadItem item = downloadList.get(i);
                                if (item.getFileName().equals(download.getFileName()) && 
                                    item.getFileSize() == download.getFileSize() && 
                                    item.getDate().equals(download.getDate())) {
                                    positionToDelete = i;
                                    break;
                                }
                            }
                            
                            File file = new File(download.getFilePath());
                            if (file.exists()) {
                                // The row is dropped only when the delete succeeds; if the delete
                                // fails, the item stays visible.
                                if (file.delete()) {
                                    // 在列表中找到元素并移除
                                    if (positionToDelete != -1) {
                                        downloadList.remove(positionToDelete);
                                        // Uses the position found before the delete, so only that
                                        // row is animated out.
                                        adapter.notifyItemRemoved(positionToDelete);
                                    }
                                    updateEmptyState();

                                    Toast.makeText(getContext(), "文件已删除", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), "无法删除文件", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A file that is already gone is still removed from the list, so
                                // stale rows can be cleared.
                                Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
                                // Remove from list anyway since file doesn't exist
                                if (positionToDelete != -1) {
                                    downloadList.remove(positionToDelete);
                                    adapter.notifyItemRemoved(positionToDelete);
                                }
                                updateEmptyState();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "删除文件时出错: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            android.util.Log.e("DownloadListFragment", "Error deleting file", e);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    private void setupDownloadManager() {
        android.util.Log.d("DownloadListFragment", "Setting up DownloadManager listener");
        if (downloadManager != null) {
            // Callbacks change downloadList on the thread that calls them, while adapter
            // notifications are posted through runOnUiThread and skipped when there is no
            // activity.
            downloadManager.setOnDownloadUpdateListener(new DownloadManager.OnDownloadUpdateListener() {
                @Override
                public void onDownloadAdded(DownloadItem item) {
                    android.util.Log.d("DownloadListFragment", "onDownloadAdded called with item: " + item.getFileName());
                    
                    // 添加到列表开头（最新添加的在最上面）
                    downloadList.add(0, item);
                    android.util.Log.d("DownloadListFragment", "Added download item to list, new size: " + downloadList.size());
                    // 确保在主线程中更新UI
                    if (adapter != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                            android.util.Log.d("DownloadListFragment", "Notified adapter of item insertion");
                        });
                    }
                    android.util.Log.d("DownloadListFragment", "onDownloadAdded completed");
                }

                @Override
                public void onDownloadProgressUpdated(DownloadItem item) {
                    android.util.Log.d("DownloadListFragment", "onDownloadProgressUpdated called with item: " + item.getFileName() + ", progress: " + item.getProgress());
                    // 查找并更新特定项
                    int position = downloadList.indexOf(item);
                    if (position != -1) {
                        downloadList.set(position, item);
                        // 确保在主线程中更新UI
                        if (adapter != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                adapter.notifyItemChanged(position);
                                android.util.Log.d("DownloadListFragment", "Notified adapter of progress update at position: " + position);
                            });
                        }
                    }
                }

                @Override
                public void onDownloadCompleted(DownloadItem item) {
                    android.util.Log.d("DownloadListFragment", "onDownloadCompleted called with item: " + item.getFileName());
                    android.util.Log.d("DownloadListFragment", "DownloadItem filePath: " + (item.getFilePath() != null ? item.getFilePath() : "null"));
                    // 查找并更新特定项
                    int position = downloadList.indexOf(item);
                    if (position != -1) {
                        // 找到项，更新它
                        downloadList.set(position, item);
                        // 确保在主线程中更新UI
                        if (adapter != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                adapter.notifyItemChanged(position);
                                android.util.Log.d("DownloadListFragment", "Notified adapter of item change at position: " + position);
                            });
                        }
                    } else {
                        // 如果找不到项，添加到列表开头
                        android.util.Log.d("DownloadListFragment", "File not found in list: " + item.getFileName());
                        // A completion for an item that was never added here, for example one
                        // added before this listener was set, still shows up in the list.
                        downloadList.add(0, item);

                        if (adapter != null && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                adapter.notifyDataSetChanged();
                                updateEmptyState();
                                android.util.Log.d("DownloadListFragment", "Added completed download to list at position 0");
                            });
                        }
                    }
                    android.util.Log.d("DownloadListFragment", "onDownloadCompleted completed, downloadList size: " + downloadList.size());
                }

                @Override
                public void onDownloadCancelled(DownloadItem item) {
                    android.util.Log.d("DownloadListFragment", "onDownloadCancelled called with item: " + item.getFileName());
                    
                    // 从列表中移除被取消的下载项
                    boolean removed = downloadList.remove(item);
                    if (removed && adapter != null && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                            android.util.Log.d("DownloadListFragment", "Notified adapter of item removal");
                        });
                    }
                }
            });
        }
    }

    /**
     * Unlike onCancelDownloadClick, this path leaves downloadList alone; the row disappears only
     * if the manager reports onDownloadCancelled.
     */
    private void showCancelDownloadDialog(DownloadItem download) {
        if (getContext() == null) return;
        
        new AlertDialog.Builder(getContext())
            .setTitle("停止下载")
            .setMessage("确定要停止下载 \"" + download.getFileName() + "\" 吗？")
            .setPositiveButton("停止下载", (dialog, which) -> {
                // 用户确认停止下载
                if (downloadManager != null) {
                    downloadManager.cancelDownload(download.getUrl());
                }
            })
            .setNegativeButton("继续下载", null) // 用户选择不停止下载
            .show();
    }

    /**
     * 处理返回按钮事件，将应用退到后台
     */
    public boolean onBackPressed() {
        // 创建Intent，指向主屏幕
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        // Fragment has no back callback of its own, so this runs only when the host calls it. It
        // launches the home screen instead of finishing the activity, and returning true tells the
        // caller the event was consumed.
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        
        // 消耗事件
        return true;
    }
}
