/*
 * Bridges Flutter to a file-download library. A method channel starts, pauses and clears batches
 * of URL downloads into one cache folder, and an event channel streams JSON progress back to Dart.
 * onStartDownLoad builds one DownloadItem per URL plus a DownloadProgress. A single shared
 * listener then updates those items and a point counter as tasks report, and each update goes
 * through downloadNotify, which posts the JSON on the UI thread. Events reach Dart only while it
 * listens and an activity is attached; onAttachedToActivity also sets up and binds the download
 * library that start uses.
 */
package com.selratix.wz_downloader;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.dreamtobe.filedownloader.OkHttp3Connection;

import com.alibaba.fastjson.JSON;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class WzDownloaderPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Static, so every plugin instance and the download library's OkHttp connection creator share
     * one configuration, set once in the static block below.
     */
    static final OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private static final String DOWNLOADERCHANNELNAME = "wzDownloaderMethod";
    private static final String DOWNLOADEREVENTNAME = "wzDownloaderEvent";


    /**
     * Keeps up to 6 idle connections for 10 minutes; onDetachedFromEngine evicts them.
     */
    private static ConnectionPool pool
            = new ConnectionPool(6, 10, TimeUnit.MINUTES);

    static {
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.followRedirects(true);
        builder.connectionPool(pool);
    }

    /**
     * Set and cleared by the stream handler in init and read on the UI thread inside
     * downloadNotify.
     */
    private EventChannel.EventSink mEventSink;
    private MethodChannel mChannel;
    private Activity activity;
    private ActivityPluginBinding binding;
    /**
     * Replaced at each start; its status is 0 when built, 1 once tasks start, and 2 when every
     * item has finished or failed.
     */
    private DownloadProgress downloadProgress;
    /**
     * Keyed by URL; listener callbacks use it to find the item of a task and to ignore tasks not
     * in the current batch.
     */
    private Map<String, DownloadItem> downloadItemMapByUrl;
    /**
     * Counts progress points in the same units as totalSize: 100 for pending, 100 for connected,
     * and up to 100 for percent done, per file.
     */
    private AtomicInteger downloadedSize;
    private FileDownloadListener downloadListener = null;
    private String TAG = "DDDDDDDDDDDD";


    /**
     * Registers the event stream whose sink downloadNotify and sendMessageToStream write to.
     */
    private void init(BinaryMessenger messenger) {
        EventChannel downloaderEventChannel = new EventChannel(messenger, DOWNLOADEREVENTNAME);
        downloaderEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // The sink is set only while Dart listens. Without it downloadNotify sends nothing
                // and sendMessageToStream answers false.
                mEventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                mEventSink = null;
            }
        });
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Handles method calls on the channel name that the Dart side must use.
        mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), DOWNLOADERCHANNELNAME);
        mChannel.setMethodCallHandler(this);
        init(flutterPluginBinding.getBinaryMessenger());
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Dispatches on the method name; initialize does nothing but answer null.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("initialize")) {
            result.success(null);
        } else if (call.method.equals("start")) {
            Object urlStr = call.argument("urls");
            // The argument is one comma-separated string. A missing argument becomes the single
            // string "null", and split drops trailing empty pieces, so "a,b," gives two URLs.
            List<String> urls = new ArrayList<>(Arrays.asList(String.valueOf(urlStr).split(",")));
            onStartDownLoad(urls, result);
        } else if (call.method.equals("pauseAll")) {
            pauseAll(result);
        } else if (call.method.equals("readCacheDirectory")) {
            // Returns the folder that start writes into and clearAll empties.
            result.success(getCachePath());
        } else if (call.method.equals("clearAll")) {
            clearAll(result);
            Log.i("DDDDDDDD", "clear ALL");
        } else if (call.method.equals("sendMessageToStream")) {
            Object msg = call.argument("msg");
            // mEventSink is null before onListen and after onCancel; the answer tells whether a
            // listener got the message.
            if (mEventSink != null) {
                mEventSink.success(msg);
            }
            result.success(mEventSink != null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Resets all batch state, builds the tasks, and answers at once; progress then arrives only
     * through events.
     */
    private void onStartDownLoad(List<String> urls, Result result) {
        if (null != downloadItemMapByUrl) {
            downloadItemMapByUrl.clear();
        }
        // The field now points to a new map, so later callbacks look up URLs in this batch only.
        downloadItemMapByUrl = new HashMap<>();
        downloadProgress = new DownloadProgress();
        downloadProgress.totalSize = 0.0;
        downloadProgress.status = 0;
        // Speed is set to -1.0 here and is not updated anywhere in this class.
        downloadProgress.speed = -1.0;
        List<DownloadItem> downloadItems = new ArrayList<>();
        downloadProgress.downloadItemList = downloadItems;
        downloadedSize = new AtomicInteger(0);


        // Built once and reused for every batch, so the identity check task.getListener() !=
        // downloadListener keeps matching the tasks of each new batch.
        if (downloadListener == null) {
            downloadListener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // Callbacks from tasks bound to any other listener, or left from an earlier
                    // batch, are ignored.
                    if (task.getListener() != downloadListener || !downloadItemMapByUrl.containsKey(task.getUrl())) {
                        return;
                    }
                    DownloadItem downloadItem = downloadItemMapByUrl.get(task.getUrl());
                    downloadItem.downloadStatus = 1;
                    // Each item's first 100 points.
                    downloadedSize.addAndGet(100);
                    downloadNotify();
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    if (task.getListener() != downloadListener || !downloadItemMapByUrl.containsKey(task.getUrl())) {
                        return;
                    }
                    DownloadItem downloadItem = downloadItemMapByUrl.get(task.getUrl());
                    downloadItem.downloadStatus = 2;
                    // Each item's second 100 points.
                    downloadedSize.addAndGet(100);
                    downloadNotify();
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    if (task.getListener() != downloadListener || !downloadItemMapByUrl.containsKey(task.getUrl())) {
                        return;
                    }
                    DownloadItem downloadItem = downloadItemMapByUrl.get(task.getUrl());
                    downloadItem.downloadStatus = 3;
                    // Uses the large-file getters, which return long sizes, so files over 2 GB
                    // keep correct totals.
                    downloadItem.totalSize = task.getLargeFileTotalBytes();
                    downloadItem.downloadedSize = task.getLargeFileSoFarBytes();
                    // Truncates the reported speed to an int.
                    downloadItem.speed = (int) task.getSpeed();
                    Double lastProgress = downloadItem.progress;
                    // percentage of this file, kept unchanged while the total size is unknown
                    downloadItem.progress = task.getLargeFileTotalBytes() > 0
                            ? task.getLargeFileSoFarBytes() * 100.0 / task.getLargeFileTotalBytes()
                            : lastProgress;
                    // Adds the change in whole percent, so no fraction is lost on the way to 100:
                    // going from 12.0 to 37.6 adds 25, and from 37.6 to 50.0 adds 13.
                    downloadedSize.addAndGet(downloadItem.progress.intValue() - lastProgress.intValue());
                    downloadNotify();
                }

                @Override
                protected void blockComplete(BaseDownloadTask task) {
                }

                @Override
                protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                    if (task.getListener() != downloadListener || !downloadItemMapByUrl.containsKey(task.getUrl())) {
                        return;
                    }
                    DownloadItem downloadItem = downloadItemMapByUrl.get(task.getUrl());
                    downloadItem.downloadStatus = 3;
                    // Removes the whole-percent points this file had earned so the rerun counts
                    // from 0 again. No notify is sent here, so Dart sees the drop with the next
                    // callback.
                    downloadedSize.addAndGet(-downloadItem.progress.intValue());
                    downloadItem.progress = 0.0;
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    if (task.getListener() != downloadListener || !downloadItemMapByUrl.containsKey(task.getUrl())) {
                        return;
                    }
                    DownloadItem downloadItem = downloadItemMapByUrl.get(task.getUrl());
                    downloadItem.downloadStatus = 4;
                    downloadItem.localPath = task.getTargetFilePath();
                    if (task.isReusedOldFile()) {
                        // Adds the 200 points that pending and connected would add together, so
                        // this file can still reach its full 300.
                        downloadedSize.addAndGet(200);
                    }
                    Double lastProgress = downloadItem.progress;
                    downloadItem.progress = 100.0;
                    // Tops the file up to 100 percent; from a last progress of 87.5 this adds 100
                    // - 87 = 13.
                    downloadedSize.addAndGet(downloadItem.progress.intValue() - lastProgress.intValue());
                    downloadNotify();
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    if (task.getListener() != downloadListener || !downloadItemMapByUrl.containsKey(task.getUrl())) {
                        return;
                    }
                    DownloadItem downloadItem = downloadItemMapByUrl.get(task.getUrl());
                    downloadItem.downloadStatus = 5;
                    Double lastProgress = downloadItem.progress;
                    // A failed file is counted as fully done, so downloadedSize can still reach
                    // totalSize when some files fail.
                    downloadItem.progress = 100.0;
                    downloadedSize.addAndGet(downloadItem.progress.intValue() - lastProgress.intValue());
                    downloadItem.errorMsg = e.getMessage();
                    downloadNotify();
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                }
            };
        }
        // Every task in this queue reports to the shared listener.
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);

        final List<BaseDownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            String file_name = URI.create(url).getPath();
            file_name = file_name.substring(file_name.lastIndexOf("/") + 1);
            // Progress callbacks come at least 100 ms apart and run on the download thread, not
            // the main thread, which is why downloadNotify is synchronized and posts to the UI
            // thread.
            BaseDownloadTask runningTask = FileDownloader.getImpl().create(urls.get(i)).setCallbackProgressMinInterval(100).setSyncCallback(true).setPath(getCachePath() + file_name);
            // The tag is the 1-based position of the URL in the batch.
            tasks.add(runningTask.setTag(i + 1));

            DownloadItem downloadItem = new DownloadItem();
            downloadItem.url = urls.get(i);
            downloadItem.downloadStatus = 0;
            downloadItem.progress = 0.0;
            // A duplicate URL overwrites the map entry, so only the later item gets updates while
            // the list still holds both.
            downloadItemMapByUrl.put(downloadItem.url, downloadItem);
            downloadItems.add(downloadItem);
            // Each file is worth 300 points: with 2 URLs totalSize is 600, and after both connect
            // and one reaches 50 percent downloadedSize is 450.
            downloadProgress.totalSize += 300;
        }


        // Each task is retried once after a failure, which fires the retry callback.
        queueSet.setAutoRetryTimes(1);
        // Runs the tasks in parallel rather than one after another.
        queueSet.downloadTogether(tasks);
        downloadProgress.status = 1;
        // Sends the item list at status 1 before any task starts, so Dart sees every item at 0.
        downloadNotify();
        queueSet.start();
        result.success(null);


    }

    /**
     * Synchronized because several tasks report concurrently. Sends nothing without an attached
     * activity and an active listener. Sets status 2 once every item is 4 or 5, failed ones included.
     */
    private synchronized void downloadNotify() {
        // Adding 0.0 turns the int count into the Double field.
        downloadProgress.downloadedSize = downloadedSize.get() + 0.0;
        boolean success = true;
        for (DownloadItem downloadItem : downloadProgress.downloadItemList) {
            // An empty item list leaves success true, so an empty batch is reported as status 2 at
            // once.
            if (!downloadItem.downloadStatus.equals(4) && !downloadItem.downloadStatus.equals(5)) {
                success = false;
                break;
            }
        }
        if (success) {
            downloadProgress.status = 2;
        }
        log();
        // Copies the field to a local so that a detach between the check and the call cannot null
        // it.
        Activity current = activity;
        if (current == null) {
            return;
        }
        current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEventSink != null) {
                    mEventSink.success(downloadProgress.toJson());
                }
            }
        });
    }

    /**
     * Writes the overall status and points, then one line per item status, with the error message
     * for failed items.
     */
    private void log() {
        StringBuffer sb = new StringBuffer();
        sb.append("下载回调信息\n");
        sb.append("下载状态:").append(downloadProgress.status).append(", @ ").append(downloadProgress.downloadedSize).append(" / ").append(downloadProgress.totalSize).append("\n");
        for (DownloadItem item : downloadProgress.downloadItemList) {
            sb.append(">>> " + item.downloadStatus);
            if (item.downloadStatus.equals(5)) {
                sb.append(" , ERROR: ").append(item.errorMsg);
            }
            sb.append("\n");
        }
        Log.i(TAG, sb.toString());
        Log.i(TAG, "-----------------------------");
    }

    private void pauseAll(Result result) {
        // Pauses every task the library runs, not only this batch, and answers "ok" without
        // waiting.
        FileDownloader.getImpl().pauseAll();
        result.success("ok");
    }

    /**
     * Deletes the top-level entries of the cache folder and answers how many were listed, whether
     * or not each delete succeeded. Non-empty subfolders stay, since File.delete removes only
     * files and empty folders.
     */
    private void clearAll(Result result) {
        File file = new File(getCachePath());
        int count = 0;
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    count += 1;
                    f.delete();
                }
            }
        }
        // Also drops the library's stored task records for every task.
        FileDownloader.getImpl().clearAllTaskData();
        result.success(count);
    }

    private String getCachePath() {
        // Ends in a slash so that a file name can be appended directly.
        return FileDownloadUtils.getDefaultSaveRootPath() + "/wz_sport_video/";
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        mChannel.setMethodCallHandler(null);
        // The pool is static, so this evicts idle connections for every instance.
        pool.evictAll();
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.binding = binding;
        // Kept for runOnUiThread in downloadNotify.
        activity = binding.getActivity();
        // Sets up the library with the application of the activity and OkHttp connections from the
        // shared builder, then binds its service. A reattach after a configuration change repeats
        // both steps.
        FileDownloader.setupOnApplicationOnCreate(activity.getApplication())
                .connectionCreator(new OkHttp3Connection.Creator(builder));
        FileDownloader.getImpl().bindService();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // With no activity, downloadNotify still updates and logs state but sends nothing.
        binding = null;
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        onDetachedFromActivityForConfigChanges();
    }


    /**
     * Per-URL state, serialized with its public fields into the event JSON; downloadStatus is 0
     * created, 1 pending, 2 connected, 3 downloading or retrying, 4 completed, and 5 failed.
     */
    public static class DownloadItem {
        public String url;
        public long totalSize;
        public long downloadedSize;
        public Double progress;
        public int speed;
        public Integer downloadStatus;
        public String errorMsg; // 下载状态 5时
        public String localPath; // 下载状态 4时

        @Override
        public String toString() {
            return "DownloadItem{" +
                    "url='" + url + '\'' +
                    ", totalSize=" + totalSize +
                    ", downloadedSize=" + downloadedSize +
                    ", progress=" + progress +
                    ", speed=" + speed +
                    ", downloadStatus=" + downloadStatus +
                    ", errorMsg='" + errorMsg + '\'' +
                    ", localPath='" + localPath + '\'' +
                    '}';
        }

        public String toJson() {
            return JSON.toJSONString(this);
        }
    }

    /**
     * Whole-batch state sent to Dart as JSON; totalSize and downloadedSize hold points, 300 per
     * file, not bytes.
     */
    public static class DownloadProgress {
        // 下载总进度 0~全部下载完成完成
        public Integer status;
        public Double totalSize;
        public Double downloadedSize;
        public Double progress;
        public Double speed;
        public List<DownloadItem> downloadItemList;

        @Override
        public String toString() {
            return "DownloadProgress{" +
                    "status=" + status +
                    ", totalSize=" + totalSize +
                    ", downloadedSize=" + downloadedSize +
                    ", progress=" + progress +
                    ", speed=" + speed +
                    ", downloadItemList=" + downloadItemList +
                    '}';
        }

        public String toJson() {
            return JSON.toJSONString(this);
        }
    }
}
