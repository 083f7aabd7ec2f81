/*
 * Downloads one URL per queued intent to a file or directory on a worker thread and reports each
 * stage as broadcasts carrying the source URI: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the extras and calls downloadFile. downloadFile picks the target
 * file, holds a Wi-Fi lock and hands the connection to HttpDownloader with a DownloadTask as the
 * progress listener. A cancel arrives on the main thread through onStartCommand or onDestroy. It
 * reaches the worker through the volatile cancelled flag and the task's own flag, which the task
 * returns on each progress callback.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Listener of the current download, kept in a field so a cancel on the main thread can flag
     * it.
     */
    DownloadTask task;
    /**
     * Set by a cancel or by destroy; the worker reads it after downloadFile returns to send
     * CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * The worker sets this to the current source; an incoming cancel request is compared against
     * it.
     */
    private volatile String  sourceUri;

    public FileDownloader() {
        super("FileDownloader");
    }
    
    @Override
    public void onDestroy() {
    	cancelled = true;
    	if (task != null) {
        	task.cancelled = true;
    	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel requests are handled here on the main thread, because the worker queue would
            // reach them only after the running download ends.
            if (action != null && action.equals("com.selrinex.FileDownloader.action.CANCEL")) {
                String fromUri=intent.getStringExtra("com.selrinex.extra.FROM_URI");
                // A missing URI cancels whatever is running; otherwise the URI must be non-empty
                // and equal the current source, so an empty extra or a different URI cancels
                // nothing.
                if (fromUri == null || (fromUri.length()>0 && fromUri.equals(sourceUri))) {
                	cancelled = true;
                	if (task != null) {
                    	task.cancelled = true;
                	}
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was acted on in onStartCommand; here it only ends its turn in the queue.
        if ("com.selrinex.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        this.sourceUri = intent.getStringExtra("com.selrinex.extra.FROM_URI");
        final String destinationPath = intent.getStringExtra("com.selrinex.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.selrinex.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.selrinex.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file at the target is replaced unless the
        // caller passes false.
        final boolean overwrite = intent.getBooleanExtra("com.selrinex.extra.OVERWRITE", true);
        
        if (sourceUri == null || destinationPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));   // Invalid arguments.
        } else {
            File result = downloadFile(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // A cancelled run sends only CANCELLED, even when downloadFile returned a file.
            if (cancelled) {
                    broadcastCancelled(sourceUri);                  
            } else if (result != null) {
                final boolean autoplay = intent.getBooleanExtra("com.selrinex.extra.AUTOPLAY", false);
                Intent broadcast = new Intent();
                broadcast.setAction("com.selrinex.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.selrinex.extra.FROM_URI", sourceUri);
                // Sends the resolved file path, which differs from TO_PATH when the destination
                // was a directory.
                broadcast.putExtra("com.selrinex.extra.TO_PATH", result.getAbsolutePath());
                broadcast.putExtra("com.selrinex.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            }
        }   
    }
    
    /**
     * Progress listener for one download. addBytes adds to the expected byte count, and each
     * progress call broadcasts progress unless the task is cancelled, then returns the cancel flag
     * to the downloader.
     */
    private final class DownloadTask implements HttpDownloader.ProgressListener {
    	/**
    	 * Set from the main thread on a cancel or on destroy, and returned by onProgress.
    	 */
    	boolean cancelled;
    	private long totalBytes;
    	private String uri;
    	
    	DownloadTask(String uri) {
    		this.uri = uri;
    	}
    	
        @Override
        public final void addBytes(long bytes) {
        	totalBytes += bytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
            	broadcastProgress(uri, progressBytes, totalBytes);
            return cancelled;
        }
    }
    
    /**
     * Resolves the target file and returns it without any network access when overwrite is off and
     * the file exists. Otherwise it downloads into the file under a Wi-Fi lock and returns it. Any
     * IOException leads to an ERROR broadcast and a null return.
     */
    private File downloadFile(String sourceUri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (sourceUri == null || destinationPath == null) {
            return null;
        }
        
        final File outputFile = new File(destinationPath);

        File targetFile = outputFile;
        // For a destination directory /sdcard/pod and a URL ending in /ep1.mp3, URLUtil's guess
        // makes the target /sdcard/pod/ep1.mp3.
        if (outputFile.isDirectory()) {
            // Name the file after the source URL inside the destination directory.
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(outputFile, fileName);
        }

        // The existing file is still returned, so onHandleIntent broadcasts DOWNLOADED for it.
        if (!overwrite && targetFile.exists()) {
            // File already exists; skip.
            return targetFile;
        }

        WifiManager.WifiLock lock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        
        try {
            if (lock != null) {
                // The lock is not reference-counted, so the single release in finally frees it.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                } 
            }
            
            String targetPath = targetFile.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction("com.selrinex.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.selrinex.extra.FROM_URI", sourceUri);
            broadcast.putExtra("com.selrinex.extra.TO_PATH", targetPath);
            sendBroadcast(broadcast);
            
            // A new task is created for each download and stored in the field so a cancel can
            // reach it.
            task = new DownloadTask(sourceUri);

            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection urlConnection = HttpDownloader.connect(sourceUri, acceptHeader, null, 30 * 1000, 60 * 1000);
            if (urlConnection != null) {
                // A content type in the rejected list goes through the IOException path below, so
                // it is reported as ERROR with this message and null is returned.
                if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptable(urlConnection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(urlConnection, targetFile, task);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUri, e.getMessage());
            return null;
        } finally {
            // Releases the lock only if it is held, since acquire may have failed or been skipped.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        
        return targetFile;
        
    }

	/**
	 * Sends the bytes received so far together with the total gathered by the task, tagged with
	 * the source URI.
	 */
	final void broadcastProgress(String uri, long progress, long totalBytes) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.selrinex.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selrinex.extra.FROM_URI", uri);
        broadcast.putExtra("com.selrinex.extra.PROGRESS_BYTES", progress);
        broadcast.putExtra("com.selrinex.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(broadcast);
    }
    
    private void broadcastCancelled(String uri) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.selrinex.FileDownloader.broadcast.CANCELLED");
        broadcast.putExtra("com.selrinex.extra.FROM_URI", uri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
    
    private void broadcastError(String uri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.selrinex.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selrinex.extra.FROM_URI", uri);
        broadcast.putExtra("com.selrinex.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcast);
    }

}
