/*
 * Runs a foreground service that shows one ongoing notification while downloads are active, and
 * clients reach it directly through a local Binder. onCreate registers the notification channel,
 * and onStartCommand promotes the service to the foreground with that channel's notification.
 * addDownload and removeDownload keep a URL-keyed map of active items and rewrite the notification
 * with a count. updateDownloadProgress overwrites the same notification with one item's speed and
 * percentage. Removing the last item stops the service.
 */
package fun.braronix.app.download_core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fun.braronix.app.R;

import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final String CHANNEL_ID = "DOWNLOAD_SERVICE_CHANNEL";
    private static final int NOTIFICATION_ID = 1001;
    
    // 绑定器，用于客户端与服务通信
    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
    
    private final IBinder binder = new DownloadBinder();
    /**
     * Keyed by URL, so adding a second item with the same URL replaces the first, and the
     * notification counts distinct URLs; the concurrent map allows calls from several threads.
     */
    private final ConcurrentHashMap<String, DownloadManager.DownloadItem> activeDownloads = new ConcurrentHashMap<>();
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "DownloadService created");
        createNotificationChannel();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "DownloadService started");
        // 启动前台服务
        startForeground(NOTIFICATION_ID, createNotification());
        return START_NOT_STICKY; // 服务被杀死后不重新创建
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "DownloadService bound");
        return binder;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DownloadService destroyed");
        // 停止前台服务
        stopForeground(true);
    }
    
    /**
     * 创建通知渠道（适用于 Android 8.0+）
     */
    private void createNotificationChannel() {
        // Creating a channel with an ID that already exists only updates it, so calling onCreate
        // again does not create a duplicate channel.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "下载服务",
            NotificationManager.IMPORTANCE_LOW // 低于可视警报的优先级
        );
        channel.setDescription("用于在后台下载文件");
        
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
    
    /**
     * 创建前台服务通知
     */
    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("文件下载")
            .setContentText("正在后台下载文件...")
            .setSmallIcon(R.drawable.ic_download_empty)
            .setOngoing(true) // 用户不能滑动移除
            .build();
    }
    
    /**
     * 添加下载项到活动列表
     */
    public void addDownload(DownloadManager.DownloadItem item) {
        activeDownloads.put(item.getUrl(), item);
        updateNotification();
    }
    
    /**
     * 从活动列表移除下载项
     */
    public void removeDownload(DownloadManager.DownloadItem item) {
        // The notification is refreshed before the stop check, so it briefly shows the waiting
        // text when the map empties.
        activeDownloads.remove(item.getUrl());
        updateNotification();
        
        // 如果没有活动下载，停止服务
        if (activeDownloads.isEmpty()) {
            stopSelf();
        }
    }
    
    /**
     * 更新下载进度
     */
    public void updateDownloadProgress(DownloadManager.DownloadItem item) {
        // 更新通知
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在下载: " + item.getFileName())
            .setContentText(item.getDownloadSpeed() + " - " + item.getProgress() + "%")
            .setSmallIcon(R.drawable.ic_download_empty)
            .setOngoing(true)
            .setProgress(100, item.getProgress(), false)
            .build();
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
    
    /**
     * 更新通知信息
     */
    private void updateNotification() {
        String title = "文件下载服务";
        String content = activeDownloads.size() + " 个文件正在下载";
        
        // With 3 active items, the content reads "3 个文件正在下载"; an empty map shows the waiting text
        // instead of "0".
        if (activeDownloads.isEmpty()) {
            content = "等待下载任务";
        }
        
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_download_empty)
            .setOngoing(true)
            .build();
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
