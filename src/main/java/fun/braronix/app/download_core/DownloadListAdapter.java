/*
 * Shows download entries in a RecyclerView list, each row with name, date, size, a type icon or
 * image thumbnail and, while unfinished, live progress figures. Binding a row runs setFileIcon and
 * then updateDownloadProgress, and the second call settles the final visibility of the progress
 * overlay. Row taps and the send and delete buttons go to an OnDownloadClickListener supplied by
 * the owner, which does the downloading, sending and deleting. Image thumbnails are decoded off
 * the main thread into a shared cache keyed by file path, and a tag on the thumbnail view keeps
 * late results off recycled rows.
 */
package fun.braronix.app.download_core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import fun.braronix.app.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.DownloadViewHolder> {
    /**
     * The caller's list is kept by reference, so the owner changes it and notifies the adapter
     * itself; getItemCount and binding read it directly.
     */
    private List<DownloadManager.DownloadItem> downloadList;
    /**
     * May be null; every handler checks it before calling, so rows then ignore taps and button
     * presses.
     */
    private OnDownloadClickListener listener;
    private Context context;
    /**
     * Read on the main thread during binding and written from AsyncTask background threads after a
     * decode, hence the concurrent map; keys are file paths.
     */
    private Map<String, Bitmap> thumbnailCache;

    // 定义回调接口
    public interface OnDownloadClickListener {
        /**
         * Called for a tap on a row whose item is not completed; the adapter starts nothing
         * itself.
         */
        void onDownloadClick(DownloadManager.DownloadItem item);
        void onCancelDownloadClick(DownloadManager.DownloadItem item);
        /**
         * Fired only for completed items, because the long-click handler passes on other rows.
         */
        void onItemLongClick(DownloadManager.DownloadItem item); 
        void onDeleteFileClick(DownloadManager.DownloadItem item);
        void onSendFileClick(DownloadManager.DownloadItem item);
    }

    public DownloadListAdapter(List<DownloadManager.DownloadItem> downloadList, OnDownloadClickListener listener) {
        this.downloadList = downloadList;
        this.listener = listener;
        this.thumbnailCache = new ConcurrentHashMap<>();
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Saved from the parent each time a row view is created.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_file, parent, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        // The item is captured by the lambdas below; each bind replaces all four listeners, so a
        // recycled row never fires for the item it showed before.
        DownloadManager.DownloadItem item = downloadList.get(position);
        holder.fileName.setText(item.getFileName());
        holder.fileDate.setText(item.getDate());
        holder.fileSize.setText(formatFileSize(item.getFileSize()));
        
        // 设置文件图标和下载进度
        setFileIcon(holder, item.getFileExtension(), item);
        updateDownloadProgress(holder, item);
        
        holder.itemView.setOnClickListener(v -> {
            // 如果文件已下载完成，点击文件发送文件，否则开始下载
            if (listener != null) {
                if (item.isCompleted()) {
                    listener.onSendFileClick(item);
                } else {
                    listener.onDownloadClick(item);
                }
            }
        });
        
        // 添加长按监听器
        holder.itemView.setOnLongClickListener(v -> {
            // Returning false for incomplete items leaves the long press unconsumed, so the view's
            // default handling goes on.
            if (listener != null && item.isCompleted()) {
                listener.onItemLongClick(item);
                return true;
            }
            return false;
        });
        
        // 添加发送按钮事件
        holder.btnSend.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSendFileClick(item);
            }
        });
        
        // 添加删除按钮事件
        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteFileClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    /**
     * The extension must be non-null since it is lowercased. Thumbnails are loaded only for
     * completed items with a non-empty path, so a partly written file is never decoded.
     */
    private void setFileIcon(DownloadViewHolder holder, String extension, DownloadManager.DownloadItem item) {
        // 隐藏进度覆盖层
        holder.downloadProgressOverlay.setVisibility(View.GONE);
        // The thumbnail remembers the file of the row that it shows, so that a decode that ends
        // after the holder was bound to another row is dropped.
        holder.fileThumbnail.setTag(item.getFilePath());
        
        // 根据文件类型设置图标或缩略图
        switch (extension.toLowerCase(Locale.ROOT)) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
                if (item.isCompleted() && item.getFilePath() != null && !item.getFilePath().isEmpty()) {
                    holder.fileThumbnail.setVisibility(View.VISIBLE);
                    holder.fileIcon.setVisibility(View.GONE);
                    loadImageThumbnail(holder.fileThumbnail, item.getFilePath());
                } else {
                    holder.fileThumbnail.setVisibility(View.GONE);
                    holder.fileIcon.setVisibility(View.VISIBLE);
                    holder.fileIcon.setImageResource(R.drawable.ic_file_image);
                }
                break;
            case "mp4":
            case "avi":
            case "mov":
                if (item.isCompleted() && item.getFilePath() != null && !item.getFilePath().isEmpty()) {
                    holder.fileThumbnail.setVisibility(View.VISIBLE);
                    holder.fileIcon.setVisibility(View.GONE);
                    loadVideoThumbnail(holder.fileThumbnail, item.getFilePath());
                } else {
                    holder.fileThumbnail.setVisibility(View.GONE);
                    holder.fileIcon.setVisibility(View.VISIBLE);
                    holder.fileIcon.setImageResource(R.drawable.ic_file_video);
                }
                break;
            case "psd":
                if (item.isCompleted() && item.getFilePath() != null && !item.getFilePath().isEmpty()) {
                    holder.fileThumbnail.setVisibility(View.VISIBLE);
                    holder.fileIcon.setVisibility(View.GONE);
                    loadPSDThumbnail(holder.fileThumbnail, item.getFilePath());
                } else {
                    holder.fileThumbnail.setVisibility(View.GONE);
                    holder.fileIcon.setVisibility(View.VISIBLE);
                    holder.fileIcon.setImageResource(R.drawable.ic_func_psd);
                }
                break;
            case "zip":
            case "rar":
            case "7z":
                holder.fileThumbnail.setVisibility(View.GONE);
                holder.fileIcon.setVisibility(View.VISIBLE);
                holder.fileIcon.setImageResource(R.drawable.ic_file_zip);
                break;
            default:
                holder.fileThumbnail.setVisibility(View.GONE);
                holder.fileIcon.setVisibility(View.VISIBLE);
                holder.fileIcon.setImageResource(R.drawable.ic_file_unknown);
        }
        
        // 如果文件未下载完成，显示下载进度
        if (!item.isCompleted() && item.getProgress() > 0) {
            holder.downloadProgressOverlay.setVisibility(View.VISIBLE);
            holder.progressPercentage.setText(item.getProgress() + "%");
            holder.downloadPercentage.setText(item.getProgress() + "%");
        }
    }
    
    // 加载图片缩略图
    private void loadImageThumbnail(ImageView imageView, String path) {
        // A cache hit is set synchronously, right after the tag was set, so no tag check is
        // needed; a path whose decode failed has no entry and is decoded again.
        if (thumbnailCache.containsKey(path)) {
            imageView.setImageBitmap(thumbnailCache.get(path));
            return;
        }
        
        // Each bind of an uncached image starts its own task; two binds of the same path before
        // the first finishes decode it twice, and the later put overwrites the entry.
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... strings) {
                String path = strings[0];
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first pass fills only outWidth and outHeight and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    
                    // 计算缩放比例
                    int thumbSize = 80;
                    int scale = 1;
                    // Example: a 4000x3000 photo gives heightRatio round(37.5)=38 and widthRatio
                    // 50; the smaller, 38, is used, so the shorter side lands near 80 pixels
                    // (3000/38 is about 79). Images with both sides at most 80 keep scale 1.
                    if (options.outHeight > thumbSize || options.outWidth > thumbSize) {
                        final int heightRatio = Math.round((float) options.outHeight / (float) thumbSize);
                        final int widthRatio = Math.round((float) options.outWidth / (float) thumbSize);
                        scale = Math.min(heightRatio, widthRatio);
                    }
                    
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;
                    
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    // 缓存缩略图; a file that fails to decode is tried again on its next bind
                    if (bitmap != null) {
                        thumbnailCache.put(path, bitmap);
                    }
                    return bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The view holder may have been recycled for another row while decoding, so the
                // bitmap is shown only if the ImageView is still tagged with the requested path.
                if (bitmap != null && imageView != null && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute(path);
    }
    
    // 加载视频缩略图
    private void loadVideoThumbnail(ImageView imageView, String path) {

        // The path is not read; completed videos show the same video drawable in the thumbnail
        // view that incomplete ones show in the icon view.
        imageView.setImageResource(R.drawable.ic_file_video);
    }
    
    // 加载PSD缩略图
    private void loadPSDThumbnail(ImageView imageView, String path) {

        // The path is not read; the generic PSD drawable is placed in the thumbnail view.
        imageView.setImageResource(R.drawable.ic_func_psd);
    }

    /**
     * Switches the row between the finished layout, with the info container and overlay hidden,
     * and the in-progress layout, which fills the bar, speed, bytes read over total, remaining
     * time and both percentage labels from the item. Both branches hide the send and delete
     * buttons.
     */
    private void updateDownloadProgress(DownloadViewHolder holder, DownloadManager.DownloadItem item) {
        if (item.isCompleted()) {
            holder.downloadInfoContainer.setVisibility(View.GONE);
            holder.btnSend.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
            holder.downloadProgressOverlay.setVisibility(View.GONE);
        } else {
            holder.downloadInfoContainer.setVisibility(View.VISIBLE);
            holder.btnSend.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
            
            // 更新下载速度和进度
            holder.downloadProgress.setProgress(item.getProgress());
            holder.downloadSpeed.setText(item.getDownloadSpeed());
            // For example, 1536 bytes read of 5242880 shows "1.5KB / 5.0MB".
            holder.downloadedSize.setText(formatFileSize(item.getBytesRead()) + " / " + formatFileSize(item.getFileSize()));
            holder.remainingTime.setText(item.getRemainingTime());
            
            // 更新下载进度覆盖层
            holder.downloadProgressOverlay.setVisibility(View.VISIBLE);
            holder.progressPercentage.setText(item.getProgress() + "%");
            holder.downloadPercentage.setText(item.getProgress() + "%");
        }
    }

    /**
     * Uses 1024-based units with one decimal: 1023 gives "1023B" and 1024 gives "1.0KB".
     * String.format without a Locale follows the device default, so the decimal separator can be a
     * comma. Negative sizes fall into the first branch.
     */
    private String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1fMB", size / (1024.0 * 1024));
        } else {
            return String.format("%.1fGB", size / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * Looks up the child views of R.layout.item_file once per inflated row, so binding only sets
     * values on the stored references.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        ImageView fileThumbnail;
        TextView fileName;
        ImageView fileIcon;
        TextView fileDate;
        TextView fileSize;
        View downloadInfoContainer;
        LinearProgressIndicator downloadProgress;
        TextView downloadSpeed;
        TextView downloadedSize;
        TextView remainingTime;
        TextView downloadPercentage;
        ImageView btnSend;
        ImageView btnDelete;
        ImageView btnMore;
        
        View downloadProgressOverlay;
        TextView progressPercentage;

        public DownloadViewHolder(@NonNull View itemView) {
            super(itemView);
            fileThumbnail = itemView.findViewById(R.id.file_thumbnail);
            fileName = itemView.findViewById(R.id.file_name);
            fileIcon = itemView.findViewById(R.id.file_icon);
            fileDate = itemView.findViewById(R.id.file_date);
            fileSize = itemView.findViewById(R.id.file_size);
            downloadInfoContainer = itemView.findViewById(R.id.download_info_container);
            downloadProgress = itemView.findViewById(R.id.download_progress);
            downloadSpeed = itemView.findViewById(R.id.download_speed);
            downloadedSize = itemView.findViewById(R.id.downloaded_size);
            remainingTime = itemView.findViewById(R.id.download_time_remaining);
            downloadPercentage = itemView.findViewById(R.id.download_percentage);
            downloadProgressOverlay = itemView.findViewById(R.id.download_progress_overlay);
            progressPercentage = itemView.findViewById(R.id.download_progress_text);
            btnSend = itemView.findViewById(R.id.btn_send_file);
            btnDelete = itemView.findViewById(R.id.btn_delete_file);
        }
    }
}
