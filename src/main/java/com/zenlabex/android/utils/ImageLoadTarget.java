/*
 * Loads a bitmap sized for a target from a URL, sharing one background download among all targets
 * that ask for the same URL and keeping the raw bytes in a process-wide cache. loadBitmap checks
 * the cache first, then either reports null or joins or starts a DownloadTask recorded in
 * downloadTasks by URL. The task downloads and decodes per target off the main thread, and
 * onDownloadComplete caches the bytes and calls onBitmapLoaded then onLoadFinished on each target.
 * detachFromDownload lets a target leave, cancelling the download when none remain, and
 * cancellation calls only onLoadFinished.
 */
package com.zenlabex.android.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.zenlabex.android.SkinIconMap;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public abstract class ImageLoadTarget {
    private static final String TAG = LogUtils.tagFor(ImageLoadTarget.class);

    /**
     * One task per URL: entries are added by loadBitmap and removed on completion, on
     * cancellation, or when the last target detaches.
     */
    private static HashMap<String, DownloadTask> downloadTasks = new HashMap<>();
    /**
     * Shared by every instance, so bytes fetched for one target serve later loads of the same URL
     * at any size, since decoding is redone per target.
     */
    private static final ByteCache cache = new ByteCache();

    private final int width;
    private final int height;
    private final String url;

    /**
     * Inner class, so its callbacks run on the instance that created it; because tasks are keyed
     * by URL, that instance's url matches every attached target's.
     */
    private class DownloadTask extends AsyncTask<Void, Void, DownloadResult> {

        private final HashSet<ImageLoadTarget> targets = new HashSet<>();

        public DownloadTask(ImageLoadTarget target) {
            addTarget(target);

            // Execution starts as soon as the task is built; on Honeycomb and later the thread
            // pool executor lets several URLs download in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }

        public int getTargetCount() {
            synchronized (targets) {
                return targets.size();
            }
        }

        @Override
        protected DownloadResult doInBackground(Void... voids) {
            return downloadBitmap(this);
        }

        @Override
        protected void onPostExecute(DownloadResult out) {
            super.onPostExecute(out);
            onDownloadComplete(this, out);
        }

        public void addTarget(ImageLoadTarget target) {
            synchronized (targets) {
                targets.add(target);
            }
        }

        public Collection<ImageLoadTarget> getTargets() {
            synchronized (targets) {
                // Returns a copy so callers can iterate while other threads add or remove targets.
                return new HashSet<>(targets);
            }
        }

        public void removeTarget(ImageLoadTarget target) {
            synchronized (targets) {
                targets.remove(target);
            }
        }

        @Override
        protected void onCancelled() {
            onDownloadCancelled(this);
            super.onCancelled();
        }
    }

    private class DownloadResult {
        /**
         * Bitmaps decoded on the background thread, keyed by the targets that were attached when
         * decoding ran.
         */
        final HashMap<ImageLoadTarget, Bitmap> decodedBitmaps = new HashMap<>();
        final byte[] data;

        DownloadResult(byte[] data) {
            this.data = data;
        }
    }

    public ImageLoadTarget(View view, String url, int defaultWidth, int defaultHeight) {
        int width = -1, height = -1;

        if (view != null) {
            width = view.getWidth();
            height = view.getHeight();

            // A view not yet laid out reports 0, so it is measured with UNSPECIFIED for its
            // natural size; if either dimension is still under 1, e.g. 0x40, both defaults are
            // used instead.
            if (width < 1 || height < 1) {
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
        }

        if (width < 1 || height < 1) {
            width = defaultWidth;
            height = defaultHeight;
        }

        this.width = width;
        this.height = height;
        this.url = url;
    }

    private DownloadResult downloadBitmap(DownloadTask task) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        // Only URLs that SkinIconMap.isHttpUrl accepts are fetched; any other URL, or a download
        // that yields no stream, leaves result null, and each target then receives a null bitmap.
        if (SkinIconMap.isHttpUrl(url)) {
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                String message = "Downloading " + url;
            }
            byteArrayOutputStream = ImageUtils.downloadImage(url);
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                String message = "Downloaded " + url;
            }
        }

        DownloadResult result = null;
        if (byteArrayOutputStream != null) {
            result = new DownloadResult(byteArrayOutputStream.toByteArray());
            try {
                byteArrayOutputStream.close();
            } catch (java.io.IOException e) {

            }

            // Decode while still on the background thread
            for (ImageLoadTarget target : task.getTargets()) {
                Bitmap decodedBitmap = ImageUtils.decodeSampledByteArray(result.data, target.width, target.height);
                if (decodedBitmap != null) {
                    result.decodedBitmaps.put(target, decodedBitmap);
                }
            }
        }

        return result;
    }

    private void onDownloadComplete(DownloadTask task, DownloadResult result) {
        // Removed first, so a load for this URL made from a callback below hits the cache or
        // starts fresh instead of joining this finished task.
        downloadTasks.remove(url);

        if (task != null) {
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                String message = "Notifying " + task.getTargetCount() + " tasks about success for " + url;
            }

            // Only the raw bytes are cached; a later hit decodes them again at the requesting
            // target's size.
            if (result != null && cache != null) {
                cache.put(url, result.data);
            }

            // Notify the original targets
            for (ImageLoadTarget imageLoadTarget : task.getTargets()) {
                Bitmap bitmapResult = null;
                if (result != null) {
                    bitmapResult = result.decodedBitmaps.get(imageLoadTarget);
                    if (bitmapResult == null) {
                        if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                            String message = "UI thread decoding required (retriever added after download task ran) for " + url;
                        }
                        bitmapResult = ImageUtils.decodeSampledByteArray(result.data, imageLoadTarget.width, imageLoadTarget.height);
                    }
                }

                // Every target gets onBitmapLoaded, possibly with null, before onLoadFinished.
                imageLoadTarget.onBitmapLoaded(bitmapResult);
                imageLoadTarget.onLoadFinished();
            }
        }
    }

    private void onDownloadCancelled(DownloadTask task) {
        downloadTasks.remove(url);

        if (task != null) {
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                String message = "Cancelling " + task.getTargetCount() + " tasks about cancellation for " + url;
            }

            // Notify the original targets
            for (ImageLoadTarget imageLoadTarget : task.getTargets()) {
                // Cancelled targets get onLoadFinished without any onBitmapLoaded call.
                imageLoadTarget.onLoadFinished();
            }
        } else {
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                String message = "Cancelling 0 tasks about cancellation for " + url;
            }
        }
    }

    public static void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    public void load() {
        loadBitmap(true, true);
    }


    /**
     * On a cache hit the bytes are decoded either in a new AsyncTask or synchronously on the
     * calling thread, then onBitmapLoaded and onLoadFinished are called; a miss with
     * downloadIfMissing false reports a null bitmap at once.
     */
    public void loadBitmap(boolean downloadIfMissing, boolean decodeAsync) {
        byte[] cachedData = null;
        if (cache != null) {
            cachedData = cache.get(url, width, height);
        }
        if (cachedData != null) {
            if (decodeAsync) {
                new AsyncTask<byte[], Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(byte[]... data) {
                        return ImageUtils.decodeSampledByteArray(data[0], width, height);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        onBitmapLoaded(bitmap);
                        onLoadFinished();
                    }
                }.execute(cachedData);
            } else {
                Bitmap decodedBitmap = ImageUtils.decodeSampledByteArray(cachedData, width, height);
                onBitmapLoaded(decodedBitmap);
                onLoadFinished();
            }
            return;
        }

        if (!downloadIfMissing) {
            onBitmapLoaded((Bitmap) null);
            onLoadFinished();
            return;
        }

        // A target asking for a URL that is already downloading is added to that task instead of
        // starting a second request.
        DownloadTask task = downloadTasks.get(url);
        if (task == null) {
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                String message = "Creating download for " + url;
            }
            downloadTasks.put(url, new DownloadTask(this));
        } else {
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                String message = "Attaching to download for " + url;
            }
            task.addTarget(this);
        }
    }

    public void detachFromDownload(boolean interrupt) {
        DownloadTask task = downloadTasks.get(url);
        if (task != null) {
            if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                String message = "Detaching from task that downloads " + url;
            }

            task.removeTarget(this);

            // Cancel the download once no target is waiting for it
            if (task.getTargetCount() <= 0) {
                downloadTasks.remove(url);

                if (LogUtils.isLoggable(TAG, Log.DEBUG)) {
                    String message = "Cancelling download for " + url;
                }

                task.cancel(interrupt);
            }
        }
    }

    protected abstract void onLoadFinished();

    protected abstract void onBitmapLoaded(Bitmap bitmap);

    /**
     * Byte-level LRU cache capped at 2 MiB in total; LinkedHashMap keeps insertion order, and get
     * reinserts hits at the end, so the first key is the least recently used.
     */
    private static class ByteCache {
        private LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
        private int size = 0;

        public synchronized void clear() {
            entries.clear();
            size = 0;
        }

        public synchronized void put(String key, byte[] data) {
            // Size is counted before eviction so room is made for the new entry: with 1.5 MiB
            // stored and a 1 MiB put, size becomes 2.5 MiB and the oldest entries are dropped
            // until it is at most 2 MiB. An entry larger than 2 MiB empties the cache and is still
            // stored.
            size += data.length;
            while (size > 2 * 1024 * 1024 && !entries.isEmpty()) {
                String removeKey = entries.keySet().iterator().next();
                byte[] removeData = entries.remove(removeKey);
                size -= removeData.length;
                if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                    String message = "Removing cache entry: size=" + removeData.length + ", uri=" + key;
                }
            }
            // Replacing an existing key subtracts the old array's length, so size keeps matching
            // the stored bytes.
            byte[] dataRemoved = entries.put(key, data);
            if (dataRemoved != null) {
                size -= dataRemoved.length;
            }
            if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                String message = "Adding cache entry: size=" + data.length + ", cache size=" + size + ", uri=" + key;
            }
        }

        /**
         * width and height play no part in the lookup; one cached entry serves every size.
         */
        public synchronized byte[] get(String key, int width, int height) {
            byte[] data = entries.get(key);
            if (data != null) {
                // LRU order reset
                if (LogUtils.isLoggable(TAG, Log.VERBOSE)) {
                    String message = "Cache hit entry for " + key;
                }
                // Removing and reinserting moves the key to the end of the insertion order,
                // marking it most recently used.
                entries.remove(key);
                entries.put(key, data);
            }
            return data;
        }
    }
}
