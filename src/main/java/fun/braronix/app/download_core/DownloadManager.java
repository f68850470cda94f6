/*
 * Turns WebView download requests into files under the public Downloads/muban folder. A file name
 * is taken from the Content-Disposition header, the URL or a dialog, and each request becomes a
 * DownloadItem in an in-memory list. Storage permission is requested through PermissionX when the
 * context is a FragmentActivity, and the response body is then streamed on a background thread.
 * Progress, completion and failure from that thread are posted to the UI thread for one listener
 * and mirrored to a bound DownloadService. getInstance shares one manager, so the list, listener
 * and service binding persist while later callers only swap the context.
 */
package fun.braronix.app.download_core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the WebView DownloadListener; callers can also enter through onDownloadStartWithCookie
 * or the public startDownload overload to pass a cookie along.
 */
public class DownloadManager implements DownloadListener {

    /**
     * Assigned only inside getInstance, on its first call; every later call returns this same
     * object.
     */
    private static DownloadManager instance;
    /**
     * Used for toasts, dialogs and permission requests, and cast to Activity whenever the download
     * thread posts to the UI thread, so it must be an Activity by the time a download finishes.
     */
    private Context context;
    /**
     * Holds every item started through startDownload, including completed and cancelled ones,
     * because nothing removes items; the duplicate-URL and duplicate-name checks therefore scan
     * the whole history.
     */
    private List<DownloadItem> downloadList;
    /**
     * Only one listener is kept; setting a new one replaces the previous one, and null turns
     * callbacks off.
     */
    private OnDownloadUpdateListener updateListener;
    /**
     * Filled in once the asynchronous bind completes, so downloads started before that moment are
     * never added to the service; every use checks isServiceBound as well.
     */
    private DownloadService downloadService;
    private boolean isServiceBound = false;

    /**
     * Receives the result of the bind made in the constructor and the later disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is DownloadService's own binder class, so the service object is reached
            // directly rather than through IPC.
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            downloadService = binder.getService();
            isServiceBound = true;
            Log.d("DownloadManager", "DownloadService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, and every service call tests this flag before using
            // downloadService.
            isServiceBound = false;
            Log.d("DownloadManager", "DownloadService disconnected");
        }
    };

    /**
     * Added and early cancellations come from the thread that started the download; progress,
     * completion and cancellations or failures found by the download thread arrive on the UI
     * thread.
     */
    public interface OnDownloadUpdateListener {
        void onDownloadAdded(DownloadItem downloadItem);
        void onDownloadProgressUpdated(DownloadItem downloadItem);
        void onDownloadCompleted(DownloadItem downloadItem);
        void onDownloadCancelled(DownloadItem downloadItem);
    }

    /**
     * Mutable record shared by the UI thread and the download thread; only isCancelled is
     * volatile, so a cancel set on the UI thread is seen by the read loop without other locking.
     */
    public static class DownloadItem {
        private String fileName;
        private String url;
        private String mimeType;
        private String fileExtension;
        private String cookie; // Cookie
        private boolean isCompleted;
        /**
         * Also serves as the failure state: permission denial, HTTP errors and exceptions all set
         * this flag.
         */
        private volatile boolean isCancelled;
        private int progress;
        private String filePath; // 文件路径
        private long fileSize; // 总文件大小
        private long bytesRead; // 已读取字节数
        /**
         * Byte count at the last speed update; the speed is the bytes read since this value
         * divided by the time since that update.
         */
        private long lastBytesRead; // 上次更新时的字节数，用于计算速度
        private String downloadSpeed; // 下载速度
        private String remainingTime; // 剩余时间
        /**
         * Start time formatted as yyyy-MM-dd HH:mm in the device locale, set by startDownload.
         */
        private String date; // 下载日期

        /**
         * The extension is derived once from the initial name; setFileName does not update it.
         */
        public DownloadItem(String fileName, String url, String mimeType) {
            this.fileName = fileName;
            this.url = url;
            this.mimeType = mimeType;
            this.fileExtension = DownloadManager.getFileExtension(fileName);
            this.isCompleted = false;
            this.isCancelled = false;
            this.progress = 0;
            this.fileSize = 0;
            this.bytesRead = 0;
            this.lastBytesRead = 0;
            this.downloadSpeed = "";
            this.remainingTime = "";
            this.date = "";
        }

        public String getFileName() {
            return fileName;
        }
        
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }
        
        public void setUrl(String url) {
            this.url = url;
        }

        public String getMimeType() {
            return mimeType;
        }
        
        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getFileExtension() {
            return fileExtension;
        }
        
        public void setFileExtension(String fileExtension) {
            this.fileExtension = fileExtension;
        }

        public String getCookie() {
            return cookie;
        }
        
        public void setCookie(String cookie) {
            this.cookie = cookie;
        }

        public boolean isCompleted() {
            return isCompleted;
        }

        public void setCompleted(boolean completed) {
            isCompleted = completed;
        }

        public boolean isCancelled() {
            return isCancelled;
        }

        public void setCancelled(boolean cancelled) {
            isCancelled = cancelled;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
        
        public String getFilePath() {
            return filePath;
        }
        
        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
        
        public long getFileSize() {
            return fileSize;
        }
        
        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }
        
        public long getBytesRead() {
            return bytesRead;
        }
        
        public void setBytesRead(long bytesRead) {
            this.bytesRead = bytesRead;
        }
        
        public long getLastBytesRead() {
            return lastBytesRead;
        }
        
        public void setLastBytesRead(long lastBytesRead) {
            this.lastBytesRead = lastBytesRead;
        }
        
        public String getDownloadSpeed() {
            return downloadSpeed;
        }
        
        public void setDownloadSpeed(String downloadSpeed) {
            this.downloadSpeed = downloadSpeed;
        }
        
        public String getRemainingTime() {
            return remainingTime;
        }
        
        public void setRemainingTime(String remainingTime) {
            this.remainingTime = remainingTime;
        }
        
        public String getDate() {
            return date;
        }
        
        public void setDate(String date) {
            this.date = date;
        }

        // 只根据URL判断是否为相同下载项
        @Override
        public boolean equals(Object obj) {
            // Identity rests on the URL alone, so two items for the same URL compare equal even
            // when one is completed; url must not be null for equals or hashCode.
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DownloadItem that = (DownloadItem) obj;
            return url.equals(that.url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }
    }

    /**
     * Binding through the application context ties the service connection to the process rather
     * than to the activity passed in, which may be finished later.
     */
    public DownloadManager(Context context) {
        this.context = context;
        downloadList = new ArrayList<>();
        
        // 绑定DownloadService
        Intent serviceIntent = new Intent(context, DownloadService.class);
        context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The first call creates the manager and binds the service through the application, so that the
     * binding outlives that context. Later calls only replace the context used for dialogs, toasts
     * and permission requests.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        } else {
            // 更新Context以确保使用当前活动的Context
            instance.updateContext(context);
        }
        return instance;
    }

    /**
     * Only the stored reference changes; the service binding made at construction is kept.
     */
    public void updateContext(Context context) {
        this.context = context;
    }

    public void setOnDownloadUpdateListener(OnDownloadUpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * WebView supplies no cookie here, so an empty string is passed, which
     * onDownloadStartWithCookie treats like null and routes to the cookie-less startDownload.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // 调用带cookie的方法，但不传递cookie
        onDownloadStartWithCookie(url, userAgent, contentDisposition, mimeType, contentLength, "");
    }
    
    /**
     * Name resolution runs in order: URLUtil.guessFileName, then any name from Content-Disposition
     * overrides it, then the URL fallback when the result is empty, equals downloadfile or ends in
     * .php.
     */
    public void onDownloadStartWithCookie(String url, String userAgent, String contentDisposition, String mimeType, long contentLength, String cookie) {
        // 调试日志
        Log.d("DownloadManager", "onDownloadStart called with url: " + url);
        Log.d("DownloadManager", "Content-Disposition: " + contentDisposition);
        Log.d("DownloadManager", "MIME type: " + mimeType);
        // Logs only whether a cookie exists so that its value stays out of the log.
        Log.d("DownloadManager", "Cookie: " + (cookie != null && !cookie.isEmpty() ? "[present]" : "[none]"));
        
        // 获取文件名
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        Log.d("DownloadManager", "Guessed filename: " + fileName);
        
        // 优先使用从Content-Disposition中提取的文件名
        String extractedFileName = extractFileNameFromContentDisposition(contentDisposition);
        if (extractedFileName != null && !extractedFileName.isEmpty()) {
            Log.d("DownloadManager", "Extracted filename from Content-Disposition: " + extractedFileName);
            fileName = extractedFileName;
        }
        
        // 如果还是没有好的文件名，尝试从URL中提取
        if (fileName == null || fileName.isEmpty() || fileName.equals("downloadfile") || fileName.endsWith(".php")) {
            fileName = getFileNameFromUrl(url);
            Log.d("DownloadManager", "Fallback to extracted filename: " + fileName);
        }
        
        // 确保文件名不为空
        if (fileName == null || fileName.isEmpty()) {
            // 显示输入框让用户输入文件名
            showFileNameDialogWithCookie(fileName, url, mimeType, cookie);
        } else {
            // A non-empty cookie goes to the public overload, which stores it on the item so the
            // download thread sends it as a Cookie header.
            if (cookie != null && !cookie.isEmpty()) {
                startDownload(fileName, url, mimeType, cookie);
            } else {
                startDownload(fileName, url, mimeType);
            }
        }
    }
    
    // 从URL中提取文件名
    private String getFileNameFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "unknown_file";
        }
        
        // 提取最后一个斜杠后的部分
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        
        // 如果文件名包含查询参数，则只取问号前的部分
        if (fileName.contains("?")) {
            // Continuing the example, report.pdf?x=1 becomes report.pdf; a query holding its own
            // slash has already been cut at that slash.
            fileName = fileName.substring(0, fileName.indexOf('?'));
        }
        
        // 如果文件名是php等脚本文件，则使用其他方式
        if (fileName.endsWith(".php") || fileName.endsWith(".asp") || fileName.endsWith(".jsp")) {
            // 根据时间戳生成文件名
            fileName = "downloaded_file_" + System.currentTimeMillis();
        }
        
        // 如果文件名仍然为空，使用默认名称
        if (fileName.isEmpty()) {
            // Reached when the URL ends in a slash or the segment starts with a question mark.
            fileName = "downloadfile";
        }
        
        return fileName;
    }
    
    /**
     * Cookie-less entry point; the empty cookie makes the positive button use the three-argument
     * startDownload.
     */
    private void showFileNameDialog(String fileName, String url, String mimeType) {
        showFileNameDialogWithCookie(fileName, url, mimeType, "");
    }
    
    /**
     * Shows an editable name prompt and starts the download from its positive button; fileName
     * must not be null because contains is called on it.
     */
    private void showFileNameDialogWithCookie(String fileName, String url, String mimeType, String cookie) {
        // 检查context是否为FragmentActivity
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            // 检查Activity是否已经finished或者正在被销毁
            if (activity.isFinishing() || activity.isDestroyed()) {
                Log.e("DownloadManager", "Activity is finishing or destroyed, cannot show dialog");
                Toast.makeText(context, "活动已关闭，无法下载文件", Toast.LENGTH_LONG).show();
                return;
            }
        }
        
        // 获取MIME类型对应的文件后缀名
        String mimeExtension = getFileExtensionFromMimeType(mimeType);
        
        // 如果从MIME类型获取到后缀名且fileName原本没有后缀名，则添加后缀名
        String finalFileName = fileName;
        // For example, fileName report with mimeType application/pdf becomes report.pdf, while a
        // name that already has a dot is left as it is.
        if (!fileName.contains(".") && !mimeExtension.isEmpty()) {
            finalFileName = fileName + "." + mimeExtension;
        }
        
        // Kept as a final copy so the button lambda can recover the suggested extension.
        final String defaultName = finalFileName; // 保存原始名称以便后续处理
        
        // 创建对话框让用户输入文件名
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("保存文件");
        
        final EditText input = new EditText(context);
        input.setText(finalFileName);
        builder.setView(input);
        
        builder.setPositiveButton("确定", (dialog, which) -> {
            String fileNameInput = input.getText().toString().trim();
            
            // 如果用户没有输入后缀名但原始名称有后缀名，则自动添加
            if (!fileNameInput.contains(".") && defaultName.contains(".")) {
                String defaultExtension = defaultName.substring(defaultName.lastIndexOf("."));
                if (!fileNameInput.endsWith(defaultExtension)) {
                    fileNameInput += defaultExtension;
                }
            }
            
            if (fileNameInput != null && !fileNameInput.isEmpty()) {
                if (cookie != null && !cookie.isEmpty()) {
                    startDownload(fileNameInput, url, mimeType, cookie);
                } else {
                    startDownload(fileNameInput, url, mimeType);
                }
            } else {
                Toast.makeText(context, "文件名不能为空", Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> dialog.cancel());
        
        AlertDialog dialog = builder.create();
        dialog.show();
        
        // 将对话框的焦点设置到输入框上，以便软键盘能够正常显示
        input.requestFocus();
        // The window exists only after show, and this mode keeps the soft keyboard open for the
        // focused field.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    
    /**
     * Cookie-less twin of the public overload: rejects a URL already in flight, makes the name
     * unique among listed items, records the item, then hands it to performDownload.
     */
    private void startDownload(String fileName, String url, String mimeType) {
        Log.d("DownloadManager", "startDownload called with fileName: " + fileName + ", url: " + url);
        
        // 检查是否已存在相同URL且未完成的下载项
        for (DownloadItem item : downloadList) {
            // Completed or cancelled items with the same URL do not block, so a finished or failed
            // download can be started again.
            if (item.getUrl().equals(url) && !item.isCompleted() && !item.isCancelled()) {
                Log.d("DownloadManager", "Download with URL already in progress: " + url);
                Toast.makeText(context, "该文件正在下载中", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        
        // 检查是否有相同文件名的下载项，如果有则自动重命名
        String uniqueFileName = getUniqueFileName(fileName);
        
        DownloadItem item = new DownloadItem(uniqueFileName, url, mimeType);
        // 设置当前日期
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        item.setDate(currentDate);
        // The item joins the list before performDownload, so a second request for the same URL
        // during the permission prompt is rejected by the loop above.
        downloadList.add(item);
        
        Toast.makeText(context, "开始下载: " + uniqueFileName, Toast.LENGTH_SHORT).show();
        
        if (updateListener != null) {
            updateListener.onDownloadAdded(item);
        }
        
        performDownload(item);
    }
    
    // 包含cookie参数的重载方法
    public void startDownload(String fileName, String url, String mimeType, String cookie) {
        Log.d("DownloadManager", "startDownload called with fileName: " + fileName + ", url: " + url + ", cookie: " + (cookie != null && !cookie.isEmpty() ? "[present]" : "[none]"));
        
        // 检查是否已存在相同URL且未完成的下载项
        for (DownloadItem item : downloadList) {
            if (item.getUrl().equals(url) && !item.isCompleted() && !item.isCancelled()) {
                Log.d("DownloadManager", "Download with URL already in progress: " + url);
                Toast.makeText(context, "该文件正在下载中", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        
        // 检查是否有相同文件名的下载项，如果有则自动重命名
        String uniqueFileName = getUniqueFileName(fileName);
        
        DownloadItem item = new DownloadItem(uniqueFileName, url, mimeType);
        item.setCookie(cookie);
        // 设置当前日期
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        item.setDate(currentDate);
        downloadList.add(item);
        
        Toast.makeText(context, "开始下载: " + uniqueFileName, Toast.LENGTH_SHORT).show();
        
        if (updateListener != null) {
            updateListener.onDownloadAdded(item);
        }
        
        performDownload(item);
    }
    
    // 从Content-Disposition头中提取文件名
    private String extractFileNameFromContentDisposition(String contentDisposition) {
        if (contentDisposition == null || contentDisposition.isEmpty()) {
            return null;
        }
        
        try {
            // 查找filename*=UTF-8''的模式（支持UTF-8编码的文件名）
            String filenameStarPattern = "filename*=UTF-8''";
            // The match is case-sensitive and requires the UTF-8 charset; for example attachment;
            // filename*=UTF-8''my%20file.txt; size=3 gives my%20file.txt, cut at the semicolon.
            int startIndex = contentDisposition.indexOf(filenameStarPattern);
            if (startIndex != -1) {
                startIndex += filenameStarPattern.length();
                String encodedFilename = contentDisposition.substring(startIndex);
                int endIndex = encodedFilename.indexOf(';');
                if (endIndex != -1) {
                    encodedFilename = encodedFilename.substring(0, endIndex);
                }
                // URL解码
                return stripPathComponents(URLDecoder.decode(encodedFilename, "UTF-8"));
            }
            
            // 查找filename="xxx"的模式，只取引号中的内容
            String filenamePattern = "filename=";
            // Only a quoted value is taken: filename="a b.zip" gives a b.zip, while an unquoted
            // filename=a.zip leaves the method returning null.
            startIndex = contentDisposition.indexOf(filenamePattern);
            if (startIndex != -1) {
                startIndex += filenamePattern.length();
                String encodedFilename = contentDisposition.substring(startIndex);
                int quoteIndex = encodedFilename.indexOf('"');
                if (quoteIndex != -1) {
                    int endIndex = encodedFilename.indexOf('"', quoteIndex + 1);
                    if (endIndex != -1) {
                        return stripPathComponents(encodedFilename.substring(quoteIndex + 1, endIndex));
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing error falls through to null, so the caller keeps the name guessed
            // earlier.
            Log.e("DownloadManager", "Error extracting filename from Content-Disposition", e);
        }
        
        return null;
    }
    
    // 只保留文件名部分，去掉目录部分
    private static String stripPathComponents(String name) {
        if (name == null) {
            return null;
        }
        String baseName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (baseName.equals(".") || baseName.equals("..")) {
            return "";
        }
        return baseName;
    }
    
    // 确保文件位于下载目录之内
    private static void ensureInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }
    
    /**
     * Matching is exact after lowercasing, so a value carrying parameters, like text/plain;
     * charset=utf-8, maps to an empty extension; only the file name dialog uses this.
     */
    private String getFileExtensionFromMimeType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return "";
        }
        
        // 常见MIME类型和对应的文件后缀名映射
        switch (mimeType.toLowerCase()) {
            case "application/pdf":
                return "pdf";
            case "application/msword":
                return "doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                return "docx";
            case "application/vnd.ms-excel":
                return "xls";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                return "xlsx";
            case "application/vnd.ms-powerpoint":
                return "ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                return "pptx";
            case "image/jpeg":
            case "image/jpg":
                return "jpg";
            case "image/png":
                return "png";
            case "image/gif":
                return "gif";
            case "image/bmp":
                return "bmp";
            case "image/webp":
                return "webp";
            case "text/plain":
                return "txt";
            case "text/html":
                return "html";
            case "application/zip":
                return "zip";
            case "application/photoshop":
            case "image/vnd.adobe.photoshop":
                return "psd";
            default:
                return "";
        }
    }

    /**
     * Starts and registers with the service, then chooses the permission set by API level. The
     * download thread begins only after all permissions are granted, or at once on API 34 and
     * above; a context that is not a live FragmentActivity cancels the item.
     */
    private void performDownload(DownloadItem downloadItem) {
        Log.d("DownloadManager", "Starting download for: " + downloadItem.getFileName());
        
        // 启动下载服务
        Intent serviceIntent = new Intent(context, DownloadService.class);
        // Starting the service as well as binding it lets it keep running when the binding's
        // connection ends.
        context.startService(serviceIntent);
        
        // 将下载任务添加到服务中
        if (isServiceBound && downloadService != null) {
            // Skipped when the bind has not completed yet, as with a download requested right
            // after the first getInstance call.
            downloadService.addDownload(downloadItem);
        }
        
        // 使用PermissionX请求存储权限
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            
            // 检查Activity是否已经finished或者正在被销毁
            if (activity.isFinishing() || activity.isDestroyed()) {
                Log.e("DownloadManager", "Activity is finishing or destroyed, cannot request permission");
                Toast.makeText(context, "活动已关闭，无法下载文件", Toast.LENGTH_LONG).show();
                downloadItem.setCancelled(true);
                if (updateListener != null) {
                    updateListener.onDownloadCancelled(downloadItem);
                }
                return;
            }
            
            List<String> permissionsToRequest = new ArrayList<>();
            
            // Below API 33 the legacy write permission is asked for, on API 33 the three media
            // read permissions, and from API 34 the list stays empty.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Android 12及以下版本，需要WRITE_EXTERNAL_STORAGE权限
                permissionsToRequest.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 13，需要具体的媒体权限
                permissionsToRequest.add(android.Manifest.permission.READ_MEDIA_IMAGES);
                permissionsToRequest.add(android.Manifest.permission.READ_MEDIA_VIDEO);
                permissionsToRequest.add(android.Manifest.permission.READ_MEDIA_AUDIO);
            }
            // Android 14及以上版本不申请权限
            
            if (!permissionsToRequest.isEmpty()) {
                // explainReasonBeforeRequest shows the rationale dialog before the system prompt;
                // onForwardToSettings covers permissions denied permanently.
                PermissionX.init(activity)
                    .permissions(permissionsToRequest)
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason((scope, deniedList) -> {
                        Log.d("DownloadManager", "Need to explain why we need storage permission");
                        scope.showRequestReasonDialog(deniedList, "需要存储权限才能下载和保存文件", "确定", "取消");
                    })
                    .onForwardToSettings((scope, deniedList) -> {
                        Log.e("DownloadManager", "User denied permission and selected 'never ask again'");
                        scope.showForwardToSettingsDialog(deniedList, "存储权限被拒绝且选择了'不再询问'，请在设置中手动开启权限", "去设置", "取消");
                    })
                    .request((allGranted, grantedList, deniedList) -> {
                        // A partial grant counts as denial: the item is cancelled, reported and
                        // removed from the service.
                        if (allGranted) {
                            Log.d("DownloadManager", "Storage permission granted, starting download");
                            // 开始下载任务
                            startDownloadTask(downloadItem);
                        } else {
                            Log.e("DownloadManager", "Storage permission denied");
                            Toast.makeText(context, "存储权限被拒绝，无法下载文件", Toast.LENGTH_LONG).show();
                            downloadItem.setCancelled(true);
                            if (updateListener != null) {
                                updateListener.onDownloadCancelled(downloadItem);
                            }
                            if (isServiceBound && downloadService != null) {
                                downloadService.removeDownload(downloadItem);
                            }
                            
                            // 如果是Android 11及以上版本且没有MANAGE_EXTERNAL_STORAGE权限，引导用户去设置页面
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                                // 引导用户去设置页面开启"管理所有文件"权限
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                if (context instanceof Activity) {
                                    ((Activity) context).startActivityForResult(intent, 1001);
                                }
                            }
                        }
                    });
            } else {
                // 对于Android 14及以上版本，直接尝试下载
                startDownloadTask(downloadItem);
            }
        } else {
            Log.e("DownloadManager", "Context is not a FragmentActivity, cannot request permission");
            Toast.makeText(context, "存储权限未授予，无法保存文件", Toast.LENGTH_LONG).show();
            downloadItem.setCancelled(true);
            if (updateListener != null) {
                updateListener.onDownloadCancelled(downloadItem);
            }
        }
    }
    
    /**
     * Each item gets its own thread. It sends a GET with fixed timeouts, a browser User-Agent and
     * the optional cookie, writes the body to a unique file, and posts every result to the UI
     * thread through the context cast to Activity.
     */
    private void startDownloadTask(DownloadItem downloadItem) {
        Log.d("DownloadManager", "Starting download task for: " + downloadItem.getFileName());
        new Thread(() -> {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            HttpURLConnection connection = null;
            
            try {
                // 实际下载逻辑
                URL url = new URL(downloadItem.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // 15 s to connect and 30 s between reads; hitting either throws a timeout
                // exception, which the catch block turns into a cancellation.
                connection.setConnectTimeout(15000); // 15秒连接超时
                connection.setReadTimeout(30000);    // 30秒读取超时
                
                // 设置User-Agent以避免某些服务器拒绝请求
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36");
                
                // 如果有Cookie，则添加到请求头中
                if (downloadItem.getCookie() != null && !downloadItem.getCookie().isEmpty()) {
                    connection.setRequestProperty("Cookie", downloadItem.getCookie());
                    Log.d("DownloadManager", "Added cookie to request");
                }
                
                // 先检查HTTP响应码
                int responseCode = connection.getResponseCode();
                Log.d("DownloadManager", "HTTP response code: " + responseCode);
                
                // Any status other than 200, including 206 or a redirect the connection did not
                // follow, ends the download as cancelled before any file is created.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e("DownloadManager", "HTTP request failed with code: " + responseCode);
                    ((Activity) context).runOnUiThread(() -> {
                        Toast.makeText(context, "下载失败，服务器返回错误代码: " + responseCode, Toast.LENGTH_LONG).show();
                        downloadItem.setCancelled(true);
                        if (updateListener != null) {
                            updateListener.onDownloadCancelled(downloadItem);
                        }
                        if (isServiceBound && downloadService != null) {
                            downloadService.removeDownload(downloadItem);
                        }
                    });
                    return;
                }
                
                // 尝试获取文件大小，单位为字节
                long fileSize = connection.getContentLengthLong();
                Log.d("DownloadManager", "File size from header: " + fileSize + " bytes");
                
                downloadItem.setFileSize(fileSize);
                
                // 如果服务器未返回文件大小信息，则禁用进度跟踪
                boolean hasSizeInfo = fileSize > 0;
                if (!hasSizeInfo) {
                    Log.d("DownloadManager", "File size not available in headers, will download without progress tracking");
                }
                
                inputStream = connection.getInputStream();
                
                // 保存文件到公共Downloads目录下的muban文件夹
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                directory.mkdirs();
                
                // 获取存储目录
                String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                // 在Downloads目录下创建muban文件夹
                String subFolder = "/muban";
                // The name is appended raw and checked below, so a name that resolves outside
                // Downloads/muban fails before any directory or file is made.
                String filePath = directoryPath + subFolder + "/" + downloadItem.getFileName();
                File file = new File(filePath);
                File baseDir = new File(directoryPath + subFolder);
                ensureInsideDirectory(baseDir, file);
                // 确保目录存在
                file.getParentFile().mkdirs();
                
                // 检查文件是否已存在，如果存在则添加后缀并从1开始编号
                int suffix = 1;
                String fileNameWithoutExt = getFileNameWithoutExtension(downloadItem.getFileName());
                String fileExtension = getFileExtension(downloadItem.getFileName());
                
                // Finds the first free name on disk: if report.pdf exists, report(1).pdf is tried,
                // then report(2).pdf; a name without an extension such as README becomes
                // README(1).
                while (file.exists()) {
                    if (fileExtension.isEmpty()) {
                        // 如果没有后缀名，直接拼接数字
                        filePath = directoryPath + subFolder + "/" + fileNameWithoutExt + "(" + suffix + ")";
                    } else {
                        // 如果有后缀名，在后缀名前添加数字
                        filePath = directoryPath + subFolder + "/" + fileNameWithoutExt + "(" + suffix + ")." + fileExtension;
                    }
                    // Only the path changes; the item's fileName keeps the requested name, and the
                    // real path is stored through setFilePath on completion.
                    file = new File(filePath);
                    suffix++;
                }
                
                // Checked again because the numbered path was built from new strings.
                ensureInsideDirectory(baseDir, file);
                fileOutputStream = new FileOutputStream(file);
                
                byte[] buffer = new byte[4096];
                long totalBytesRead = 0;
                int bytesRead;
                long startTime = System.currentTimeMillis();
                int progress = 0;
                boolean wasCancelled = false;
                
                // The flag is tested after each read but before writing, so the chunk read when
                // the cancel is seen is dropped.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // 检查是否被取消
                    if (downloadItem.isCancelled()) {
                        Log.d("DownloadManager", "Download cancelled, stopping download for: " + downloadItem.getFileName());
                        wasCancelled = true;
                        break;
                    }
                    
                    fileOutputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    
                    // 更新下载进度相关信息
                    downloadItem.setBytesRead(totalBytesRead);
                    
                    if (hasSizeInfo) {
                        // Whole percent computed in long arithmetic to avoid overflow: 250,000 of
                        // 1,000,000 bytes gives 25.
                        int newProgress = (int) ((totalBytesRead * 100L) / fileSize);
                        if (newProgress != progress) {
                            progress = newProgress;
                            downloadItem.setProgress(progress);
                            
                            // 计算下载速度
                            long currentTime = System.currentTimeMillis();
                            long timeDiff = currentTime - startTime;
                            // The speed and UI post happen only when the percent has changed and
                            // over 500 ms have passed since the last update. For example, 600,000
                            // new bytes in 1,200 ms give 500,000 B/s, shown as 488.3KB/s.
                            if (timeDiff > 500) { // 每0.5秒更新一次速度
                                long bytesPerSecond = ((totalBytesRead - downloadItem.getLastBytesRead()) * 1000) / timeDiff;
                                String speedStr = formatFileSize(bytesPerSecond) + "/s";
                                downloadItem.setDownloadSpeed(speedStr);
                                
                                // 更新最后读取的字节数
                                downloadItem.setLastBytesRead(totalBytesRead);
                                
                                // 计算剩余时间
                                if (bytesPerSecond > 0) {
                                    long remainingBytes = fileSize - totalBytesRead;
                                    // Continuing the example, 8,000,000 bytes left at 500,000 B/s
                                    // give 16 seconds, formatted as 16s.
                                    long remainingSeconds = remainingBytes / bytesPerSecond;
                                    String remainingTimeStr = formatTime(remainingSeconds);
                                    downloadItem.setRemainingTime(remainingTimeStr);
                                }
                                
                                // The timer is reset only when an update is made, so the next
                                // interval is measured from this update rather than from the last
                                // read.
                                startTime = currentTime;
                                
                                // 更新UI
                                if (updateListener != null) {
                                    ((Activity) context).runOnUiThread(() -> {
                                        updateListener.onDownloadProgressUpdated(downloadItem);
                                        // 同步更新到Service
                                        if (isServiceBound && downloadService != null) {
                                            downloadService.updateDownloadProgress(downloadItem);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                
                // The stream is closed before deleting so the partial file is not held open; if
                // the flag came from cancelDownload, the listener was already told there and
                // receives onDownloadCancelled a second time.
                if (wasCancelled) {
                    // 下载被取消，删除已创建的文件
                    fileOutputStream.close();
                    if (file.exists()) {
                        file.delete();
                    }
                    
                    ((Activity) context).runOnUiThread(() -> {
                        if (updateListener != null) {
                            updateListener.onDownloadCancelled(downloadItem);
                        }
                        // 从Service中移除下载任务
                        if (isServiceBound && downloadService != null) {
                            downloadService.removeDownload(downloadItem);
                        }
                    });
                } else {
                    // 下载完成处理
                    final String finalFilePath = filePath;
                    final File finalFile = file;
                    
                    ((Activity) context).runOnUiThread(() -> {
                        downloadItem.setCompleted(true);
                        downloadItem.setFilePath(finalFilePath); // 设置文件路径
                        Log.d("DownloadManager", "Setting file path: " + finalFilePath);
                        if (updateListener != null) {
                            updateListener.onDownloadCompleted(downloadItem);
                        }
                        
                        // 扫描文件以便媒体库能够立即识别
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri fileUri = Uri.fromFile(finalFile);
                        mediaScanIntent.setData(fileUri);
                        context.sendBroadcast(mediaScanIntent);
                        
                        Toast.makeText(context, "文件已下载到: " + finalFilePath, Toast.LENGTH_LONG).show();
                        
                        // 从Service中移除下载任务
                        if (isServiceBound && downloadService != null) {
                            downloadService.removeDownload(downloadItem);
                        }
                    });
                    
                    Log.d("DownloadManager", "Download completed successfully. File saved to: " + filePath);
                }
            } catch (Exception e) {
                Log.e("DownloadManager", "Error during download", e);
                ((Activity) context).runOnUiThread(() -> {
                    Toast.makeText(context, "下载过程中发生错误: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    downloadItem.setCancelled(true);
                    if (updateListener != null) {
                        updateListener.onDownloadCancelled(downloadItem);
                    }
                    // 从Service中移除下载任务
                    if (isServiceBound && downloadService != null) {
                        downloadService.removeDownload(downloadItem);
                    }
                });
            } finally {
                // 确保连接被关闭
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.e("DownloadManager", "Error closing streams", e);
                }
            }
        }).start();
    }
    
    // 获取文件名（不含扩展名）
    private String getFileNameWithoutExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            return fileName.substring(0, dotIndex);
        }
        return fileName;
    }
    
    // 获取文件扩展名
    public static String getFileExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            return fileName.substring(dotIndex + 1);
        }
        return "";
    }
    
    // 格式化文件大小
    private String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1fKB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1fMB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
        }
    }
    
    // 格式化时间
    private String formatTime(long seconds) {
        if (seconds < 60) {
            return seconds + "s";
        } else if (seconds < 3600) {
            return (seconds / 60) + "m" + (seconds % 60) + "s";
        } else {
            return (seconds / 3600) + "h" + ((seconds % 3600) / 60) + "m";
        }
    }

    /**
     * Only the first item with this URL that is neither completed nor cancelled is cancelled. The
     * download thread notices the flag on its next read.
     */
    public void cancelDownload(String url) {
        // The item stays in downloadList with its cancelled flag, so the same URL can be started
        // again afterwards.
        for (DownloadItem item : downloadList) {
            if (item.getUrl().equals(url) && !item.isCompleted() && !item.isCancelled()) {
                item.setCancelled(true);
                if (updateListener != null) {
                    updateListener.onDownloadCancelled(item);
                }
                // 从Service中移除下载任务
                if (isServiceBound && downloadService != null) {
                    downloadService.removeDownload(item);
                }
                break;
            }
        }
    }
    
    // 获取唯一的文件名，避免重复
    private String getUniqueFileName(String fileName) {
        boolean isDuplicate = false;
        
        // 检查是否有相同的文件名
        for (DownloadItem existingItem : downloadList) {
            if (existingItem.getFileName().equals(fileName) && !existingItem.isCancelled()) {
                isDuplicate = true;
                break;
            }
        }
        
        // 如果没有重复，直接返回原文件名
        if (!isDuplicate) {
            return fileName;
        }
        
        // 分离文件名和扩展名
        int lastDotIndex = fileName.lastIndexOf('.');
        // Splitting at the last dot keeps multi-part names readable: a.tar.gz becomes a.tar(1).gz;
        // a leading dot gives no extension, so .env becomes .env(1).
        String nameWithoutExt = lastDotIndex > 0 ? fileName.substring(0, lastDotIndex) : fileName;
        String extension = lastDotIndex > 0 ? fileName.substring(lastDotIndex) : "";
        
        // 生成新的文件名，直到找到一个不重复的
        int suffix = 1;
        String newFileName;
        do {
            newFileName = nameWithoutExt + "(" + suffix + ")" + extension;
            suffix++;
        } while (isFileNameExists(newFileName));
        
        return newFileName;
    }
    
    // 检查文件名是否已存在
    private boolean isFileNameExists(String fileName) {
        for (DownloadItem item : downloadList) {
            if (item.getFileName().equals(fileName) && !item.isCancelled()) {
                return true;
            }
        }
        return false;
    }
}
