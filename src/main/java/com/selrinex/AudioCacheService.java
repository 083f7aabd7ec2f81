/*
 * Keeps an in-memory map of cached audio items and hands the slow work to three helper services: a
 * file downloader, a cache saver and a cache loader. Requests arrive either as intents through
 * onStartCommand or as direct calls on the bound instance, and each is passed on with
 * startService. Each helper replies with an app-internal broadcast that one of three inner
 * receivers catches. The receivers update item states and rebroadcast the result under this
 * service's own actions. The fields savingFileName, loadingFileName, loadedFileName and
 * pendingFileName track the save and load in flight, so that a different cache file is loaded only
 * after the current one has been saved. Every state change on the map is broadcast and also passed
 * to an optional registered listener.
 */
package com.selrinex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/** AudioCacheService is a service that manages the audio file cache */
public class AudioCacheService extends Service implements CacheLoadTask {

    /** Registered cache state listener */
    private AudioCacheListener listener;

    /** Receivers */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set when a save starts and reset when the saver replies. savingFileName holds the name of
     * the save in progress, or "" when none is running. It stops a second save of the same name,
     * and saver replies for any other name are ignored.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Same scheme as the saving pair, for the loader. Loader replies whose file name differs from
     * loadingFileName are ignored.
     */
    private String loadingFileName;
    /**
     * Name of the file whose contents are the current map. It stays "" until a LOADED reply
     * arrives. requestItem compares against it, and onDestroy saves to it.
     */
    private String loadedFileName = "";
    /**
     * File to load once the save of loadedFileName finishes, or "" when no load is waiting.
     */
    private String pendingFileName = "";

    /** The audio cache */
    private CacheLoadTask cache;

    private final Handler handler;

    /**
     * Creates the map up front so that cache is never null before onCreate runs. The no-argument
     * Handler binds to the looper of the thread that runs this constructor.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    /**
     * Sets the cache folder before the map is used, then hooks the map's state changes and
     * registers the three receivers for helper replies.
     */
    @Override
    public void onCreate() {
        //Initialize
        // The maps have no Context of their own, so the cache folder in the app's files is set here.
        AudioCacheMap.setCacheFolder(new File(getFilesDir(), "cache").getAbsolutePath());
        // Replaces a missing map or the shared EMPTY map with a fresh one, so state is never
        // written into the EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        };

        //Register the state listener
        cache.setListener(new AudioCacheListener() {
            @Override
            public void onStateChanged(String uri, CacheItem.CacheState state) {
                // Broadcasts first, then calls the listener set through setListener. That listener
                // may be null, in which case only the broadcast is sent.
                broadcastStatusChange(uri, state);
                if (listener != null) {
                    listener.onStateChanged(uri, state);
                }
            }
        });

        // Each receiver is created and registered only while its field is null, so it cannot be
        // registered twice. onDestroy sets the field back to null after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.selrinex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selrinex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selrinex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selrinex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.selrinex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selrinex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selrinex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first saveCache call is not blocked by a
                // stale name.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.selrinex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selrinex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selrinex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    /** Registers a receiver for broadcasts sent from within this application */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // The exported flag for registerReceiver exists from Android 13 (TIRAMISU).
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions use
        // the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * args contain the following:
     *   Extra:FROM_URI - The url string of the audio file to be downloaded or deleted
     *   Extra:OVERWRITE - Whether an already cached file is downloaded again
     *   Extra:AUTOPLAY - Whether the downloaded file should be played
     *   Extra:FILENAME - The filename to save the cache to or load it from
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // Exactly one branch runs per action. ACTION_START and ACTION_SET_ITEM match but do
            // nothing.
            final String action = intent.getAction();
            if (action.equals(ACTION_START)) {

            }  else if (action.equals(ACTION_SAVE_CACHE)) {
            final String fileName = intent.getStringExtra(FILENAME);
            // A missing or empty FILENAME extra falls back to the default cache file name. The
            // LOAD branch below does the same.
            saveCache((fileName == null || fileName.length() == 0) ? "com.selrinex_cache.dat" : fileName);

            } else if (action.equals(ACTION_LOAD_CACHE)) {
                final String fileName = intent.getStringExtra(FILENAME);
                loadCache((fileName == null || fileName.length() == 0) ? "com.selrinex_cache.dat" : fileName);

            } else if (action.equals(ACTION_SET_ITEM)) {

            } else if (action.equals(ACTION_DOWNLOAD)) {
                // OVERWRITE and AUTOPLAY default to false when the extra is absent.
                final String uri = intent.getStringExtra(FROM_URI);
                final boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
                final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                downloadItem(uri, overwrite, autoplay);

            } else if (action.equals(ACTION_DELETE)) {
                final String uri = intent.getStringExtra(FROM_URI);
                deleteItem(uri);
            }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with the map and the target name. Nothing happens for an empty name,
     * a null map, or a name that is already being saved. The cast requires the map to be an
     * AudioCacheMap.
     */
    private void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0
                && cache != null
                && !fileName.equals(savingFileName)) {
            final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            serviceIntent.putExtra(AUDIO_CACHE, (AudioCacheMap) cache);
            serviceIntent.putExtra(FILENAME, fileName);
            saving = true;
            // The name is recorded before the saver starts. A repeat request for the same name is
            // then dropped until the saver replies with SAVED, CANCELLED or ERROR.
            savingFileName = fileName;
            startService(serviceIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for fileName. The loaded map arrives later through
     * AudioCacheLoaderReceiver. Loading the same name twice at once is refused, and the current
     * map is kept until the LOADED reply.
     */
    final void loadCache(final String fileName) {
        //Prevent loading the cache if null string, null cache, or file that is already being loaded
        if (fileName != null && fileName.length() > 0
                && cache != null
                && !fileName.equals(loadingFileName)) {
            final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra(FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(serviceIntent);
            // A load started directly removes the same name from pending, so the saver receiver
            // will not load it a second time.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches the cache to fileName. Example: with loadedFileName "a.dat" and a request for
     * "b.dat", pendingFileName becomes "b.dat" and "a.dat" is saved. When the saver replies for
     * "a.dat", the saver receiver calls loadCache("b.dat"). If nothing has been loaded yet, the
     * file is loaded straight away. Requesting the file already loaded only clears pending.
     */
    public final void requestItem(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);

            } else if (!fileName.equals(loadedFileName)) {
                pendingFileName = fileName;
                saveCache(loadedFileName);

            } else {
                pendingFileName = "";
            }

        }
    }

    /**
     * Returns false for a null map, an empty uri, or caching disabled in CacheSettings. Returns
     * true when the file is already cached or a download was started. The download result arrives
     * later through FileDownloaderReceiver.
     */
    public final boolean downloadItem(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        boolean result = true;
        //test for existing cached file
        if (!overwrite && cache.isSaved(uri)) {
            //Test whether the file exists
            final String existedOnPath = cache.getFilePath(uri);
            // A saved flag alone is not enough; the file must also exist on disk. If it has been
            // removed, control falls through and the file is downloaded again.
            File file = new File(existedOnPath);
            if (file.exists()) {
                // The item is marked READY and ALREADY_IN_CACHE is broadcast with the existing
                // path and the autoplay wish, so no download runs.
                cache.setState(uri, CacheItem.CacheState.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_ALREADY_IN_CACHE);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FROM_URI, uri);
                broadcastIntent.putExtra(TO_PATH, existedOnPath);
                broadcastIntent.putExtra(AUTOPLAY, autoplay);
                this.sendBroadcast(broadcastIntent);
                return result;
            }
        }
        //Make sure the cache settings allow saving files
        if (CacheSettings.isCacheEnabled()) {
            //Update item state to queued
            cache.setState(uri, CacheItem.CacheState.QUEUED);
            //Make sure container folder exists
            File folder = new File(cache.getCacheFolder());
            // The result of mkdirs is ignored; a folder that already exists is fine.
            folder.mkdirs();
            //Generate filename for item and store save path for download task
            final String saveFilename = cache.createFileName(uri);
            // The file name is stored before getFilePath is called on the TO_PATH line, because
            // that path is read back from the map.
            cache.setFileName(uri, saveFilename);
            //Create service intent for downloading file
            final Intent serviceIntent = new Intent(this, FileDownloader.class);
            serviceIntent.putExtra(FROM_URI, uri);
            serviceIntent.putExtra(TO_PATH, cache.getFilePath(uri));
            serviceIntent.putExtra(ACCEPT_HEADER, "audio/*");
            serviceIntent.putExtra(AUTOPLAY, autoplay);
            // The overwrite argument only decided whether the cached-file check above was skipped.
            // The downloader is always sent false.
            serviceIntent.putExtra(OVERWRITE, false);

            // Create list of mime types the downloaded file must not have
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // A response of type text/html is listed so the downloader does not accept it as
            // audio.
            unacceptableMimeTypes.add("text/html");
            serviceIntent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            startService(serviceIntent);

        } else {
            result = false;
        }
        return result;
    }

    /** Cancels the download of the given uri if it is in progress
     *   @param uri - the key
     */
    public final void cancelDownload(final String uri) {
        // Only an item in DOWNLOADING gets a cancel intent sent to FileDownloader. QUEUED and all
        // other states are left as they are. The outcome comes back as a CANCELLED broadcast.
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = cache.getState(uri);
            if (state == CacheItem.CacheState.QUEUED) {
                // Queued items are not cancelled here
            } else if (state == CacheItem.CacheState.DOWNLOADING) {
                //Create service intent for cancelling the download
                final Intent serviceIntent = new Intent("com.selrinex.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra(FROM_URI, uri);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns false for a null map, an empty uri, caching disabled, or an item not marked saved.
     * Otherwise it returns true at once, even though an existing file is deleted asynchronously
     * and a failure is only reported later by broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CacheSettings.isCacheEnabled()) {
            return false;
        }
        boolean result = true;
        if (cache.isSaved(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // FileDeleteTask deletes the path. On success the item is marked unsaved and
                    // READY and DELETED is broadcast. On failure an error naming the path is
                    // broadcast and the item stays saved.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean status) {
                            if (status) {
                                setSaved(uri, false);
                                setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);

                } else {
                    // The file is already gone, so only the record is reset and no broadcast is
                    // sent.
                    cache.setSaved(uri, false);
                    cache.setState(uri, CacheItem.CacheState.READY);
                }
            }
        } else {
            result = false;
        }
        return result;
    }


    /** Links data calls to AudioCacheMap if not null **/
    @Override
    public final String getCacheFolder() {
        // These delegating methods return neutral values ("", false, NONE, an empty item) or do
        // nothing once onDestroy has set cache to null.
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final CacheItem getItem(final String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isSaved(final String uri) {
        return cache != null ? cache.isSaved(uri) : false;
    }

    @Override
    public final void setSaved(final String uri, final boolean value) {
        if (cache != null) {
            cache.setSaved(uri, value);
        }
    }

    @Override
    public final void setBytes(final String uri, final int bytes) {
        if (cache != null) {
            cache.setBytes(uri, bytes);
        }
    }

    @Override
    public final CacheItem.CacheState getState(final String uri) {
        return cache != null ? cache.getState(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final void setState(final String uri, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    @Override
    public final void setBytesAndState(final String uri, final int bytes, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setBytesAndState(uri, bytes, state);
        }
    }

    @Override
    public final void setFileName(final String uri, final String path) {
        if (cache != null) {
            cache.setFileName(uri, path);
        }
    }

    @Override
    public final String getFilePath(final String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(final String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createFileName(final String uri) {
        return cache != null ? cache.createFileName(uri) : "";
    }

    @Override
    public final void setListener(final AudioCacheListener listener) {
        // The listener is kept on the service, not on the map. The map holds the forwarding
        // listener from onCreate or the loader receiver, and that listener calls this one.
        this.listener = listener;
    }

    /**
     * The receivers are unregistered before the final save, so the saver's reply is not handled
     * here. saveCache can still start the saver because savingFileName is reset to "" just above.
     * If nothing was ever loaded, loadedFileName is "" and no save starts.
     */
    @Override
    public void onDestroy() {
        //Kill the receivers
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        //Save the current cache
        saveCache(loadedFileName);

        //Stop the listener
        if (cache != null) {
            // Detaches the forwarding listener so the map no longer calls into this service. cache
            // is then set to null, so the delegating methods fall back to their defaults.
            cache.setListener((AudioCacheListener) null);
        }
        cache = null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /********************************************************
     * Constants
     ********************************************************
    */

    /**
     * Intent Actions
     */
    public static final String ACTION_START = "com.selrinex.AudioCache.action.START";
    /**
     * Actions handled by onStartCommand.
     */
    public static final String ACTION_SAVE_CACHE = "com.selrinex.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.selrinex.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.selrinex.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.selrinex.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.selrinex.AudioCache.action.DELETE";

    /**
     * Intent Broadcasts
     */
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.selrinex.AudioCache.broadcast.DOWNLOADING";
    /**
     * Actions this service broadcasts to the rest of the app.
     */
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.selrinex.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.selrinex.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_BROADCAST_CACHE_STATUS_CHANGE = "com.selrinex.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_BROADCAST_SAVED = "com.selrinex.AudioCache.broadcast.SAVED";
    public static final String ACTION_BROADCAST_LOADED = "com.selrinex.AudioCache.broadcast.LOADED";
    public static final String ACTION_BROADCAST_CANCELLED = "com.selrinex.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_DELETED = "com.selrinex.AudioCache.broadcast.DELETED";
    public static final String ACTION_BROADCAST_ERROR = "com.selrinex.AudioCache.broadcast.ERROR";

    /**
     * Intent Extra Data
     */
    public static final String FROM_URI = "com.selrinex.extra.FROM_URI";
    /**
     * FILE carries the uri in status-change broadcasts and a file name or message text in error
     * broadcasts. FROM_URI and TO_PATH are used by the download and delete broadcasts.
     */
    public static final String TO_PATH = "com.selrinex.extra.TO_PATH";
    public static final String AUTOPLAY = "com.selrinex.extra.AUTOPLAY";
    public static final String STATUS = "com.selrinex.extra.STATUS";
    public static final String OVERWRITE = "com.selrinex.extra.OVERWRITE";
    public static final String AUDIO_CACHE = "com.selrinex.extra.AUDIO_CACHE";
    public static final String FILENAME = "com.selrinex.extra.FILENAME";
    public static final String FILE = "com.selrinex.extra.FILE";
    public static final String ERROR_MESSAGE = "com.selrinex.extra.ERROR_MESSAGE";
    public static final String ACCEPT_HEADER = "com.selrinex.extra.ACCEPT_HEADER";
    public static final String UNACCEPTABLE_MIME_TYPES = "com.selrinex.extra.UNACCEPTABLE_MIME_TYPES";

    /********************************************************
     * Broadcasts
     ********************************************************
     */

    /* Notification for when a download has started */
    final void broadcastDownloading(final String uri, final String path) {
        // Sent when the downloader reports that it has started on a uri that is in the map.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, uri);
        broadcastIntent.putExtra(TO_PATH, path);
        this.sendBroadcast(broadcastIntent);
    }

    /* Notification for when a download has finished */
    final void broadcastDownloaded(final String uri,final String path,
                                          final boolean autoplay) {
        // Carries the autoplay wish from the original request, so a receiver can start playback.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, uri);
        broadcastIntent.putExtra(TO_PATH, path);
        broadcastIntent.putExtra(AUTOPLAY, autoplay);
        this.sendBroadcast(broadcastIntent);
    }

    /* Notification for when the cache state has changed */
    final void broadcastStatusChange(final String uri,
                                            final CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_CACHE_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name string, and the uri goes under FILE, not FROM_URI.
        broadcastIntent.putExtra(STATUS, status.name());
        broadcastIntent.putExtra(FILE, uri);
        this.sendBroadcast(broadcastIntent);
    }

    /* Notification for when the cache has been saved */
    final void broadcastSaved(final String fileName) {
        // Sent only when the saver's reply matches savingFileName.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, fileName);
        this.sendBroadcast(broadcastIntent);
    }

    /* Notification for when the cache has been loaded */
    final void broadcastLoaded(final String fileName) {
        // Sent after the loaded map has replaced cache and its listener is attached.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, fileName);
        this.sendBroadcast(broadcastIntent);
    }

    /* Notification for when saving or loading the cache was cancelled */
    final void broadcastCancelled(final String fileName) {
        // Shared by save and load cancellations; only the file name tells them apart.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, fileName);
        this.sendBroadcast(broadcastIntent);
    }

    /* Notification for when a cached file has been deleted */
    final void broadcastDeleted(final String uri, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI, uri);
        broadcastIntent.putExtra(TO_PATH, path);
        this.sendBroadcast(broadcastIntent);
    }

    /* Notification for an error without a file */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error that is not tied to a file.
        broadcastIntent.putExtra(FILE, "");
        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorFile(final String filename) {
        // FILE carries whatever text the caller passes in. The downloader receiver passes the
        // error message.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILE, filename);
        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(final String filename, final String message) {
        // Carries both the message text and the file or uri it concerns.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ERROR_MESSAGE, message);
        broadcastIntent.putExtra(FILE, filename);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles replies from FileDownloader. It acts only on uris already in the map and moves each
     * item through DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.selrinex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra(TO_PATH);
                    //Adjust entry status to downloading
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.selrinex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra(TO_PATH);
                    // The saved flag is set before the state changes to DOWNLOADED, so a listener
                    // reacting to DOWNLOADED already sees isSaved as true.
                    cache.setSaved(fromUri, true);

                    final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);

                    //Update cachemap with saved file
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    broadcastDownloaded(fromUri, toPath, autoplay);


                }
            } else if ("com.selrinex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // No cancel broadcast of its own is sent; the state change reaches others
                    // through the map's listener as a status-change broadcast.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.selrinex.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);

                    // A non-empty error message is forwarded; otherwise a generic error without a
                    // file is broadcast.
                    final String output = intent.getStringExtra(ERROR_MESSAGE);
                    if (output != null && output.length() > 0) {
                        broadcastErrorFile(output);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver for the current savingFileName. All three outcomes
     * clear the save tracking and start any pending load, so a failed or cancelled save still
     * moves on to the requested file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.selrinex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache has already cleared pending when the names match, so this also
                        // clears it in the case where loadCache refused the load.
                        pendingFileName = "";
                    }
                }
            } else if ("com.selrinex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.selrinex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader for the current loadingFileName. On LOADED the map
     * carried in the intent replaces cache, and loadedFileName becomes the loaded name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.selrinex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The new map arrives as a parcelable extra, and the old map is dropped. The
                    // forwarding listener from onCreate was set on the old map, so the new map
                    // gets its own listener below.
                    cache = (AudioCacheMap) intent.getParcelableExtra(AUDIO_CACHE);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    //Register the state listener on the loaded cache
                    cache.setListener(new AudioCacheListener() {
                        @Override
                        public void onStateChanged(String uri, CacheItem.CacheState state) {
                            broadcastStatusChange(uri, state);
                            if (listener != null) {
                                listener.onStateChanged(uri, state);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selrinex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME);
                // On CANCELLED or ERROR the previous map and loadedFileName are kept; only the
                // load tracking is cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selrinex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

}
