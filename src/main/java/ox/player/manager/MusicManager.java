/*
 * Runs playback for one shared play list with a single MediaPlayer and tells registered listeners
 * what happens. setContext and the optional notification and cache settings come before init,
 * which binds MusicService. playMusic or the index calls then pass a song to load, which resets
 * the player, picks a cached file or the URL, and prepares it asynchronously. The player's
 * callbacks drive the rest: prepared starts playback when mAutoPlay is set, completion moves on by
 * play mode, and errors and buffering go to the listeners. An http song can be saved to disk on a
 * background thread while it streams.
 */
package ox.player.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ox.player.aidl.listener.OnPlayerEventListener;
import ox.player.aidl.listener.OnTimerTaskListener;
import ox.player.aidl.model.SongInfo;
import ox.player.cache.PlayCacheConfig;
import ox.player.notification.NotificationCreater;

/**
 * The player: one play list, one MediaPlayer, and the events it sends to its listeners on the
 * main thread.
 */
public class MusicManager {
    private static final String CHANNEL_ID = "ox_player";
    private static final int NOTIFICATION_ID = 1;
    private static final MusicManager sInstance = new MusicManager();

    private Context mContext;
    private NotificationCreater mNotificationCreater;
    private PlayCacheConfig mCacheConfig;
    private boolean mUseMediaPlayer;
    /**
     * True only when bindService succeeded, so init binds at most once and unbindService unbinds
     * only what was bound.
     */
    private boolean mBound;
    /**
     * Its callbacks are empty: the binding is held, but the binder is never used.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * No duplicates: addPlayerEventListener checks contains first.
     */
    private final List<OnPlayerEventListener> mListeners = new ArrayList<>();
    private OnTimerTaskListener mTimerTaskListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so song downloads run one after another in the order they were loaded.
     */
    private final ExecutorService mDownloader = Executors.newSingleThreadExecutor();

    private MediaPlayer mPlayer;
    private List<SongInfo> mPlayList = new ArrayList<>();
    private SongInfo mCurrSong;
    /**
     * Set by the prepared callback and cleared on each load, error and stop; progress, seek and
     * pause touch the player only while it is true.
     */
    private boolean mPrepared;
    /**
     * Whether the song starts once prepared; pause clears it and resume sets it, so a pause during
     * preparation keeps the song from starting.
     */
    private boolean mAutoPlay;
    /**
     * 0 to 100 from buffering updates, or 100 at once for a cached file.
     */
    private int mBufferPercent;
    /**
     * 0, 1 or 2 as read by the completion callback; any other value acts like 0.
     */
    private int mPlayMode;
    /**
     * Kept here so that a player created later starts with them; speed and pitch are applied again
     * at every start.
     */
    private float mVolume = 1;
    private float mSpeed = 1;
    private float mPitch = 1;

    public static MusicManager get() {
        return sInstance;
    }

    public MusicManager setContext(Context context) {
        mContext = context;
        return this;
    }

    public MusicManager setNotificationCreater(NotificationCreater notificationCreater) {
        mNotificationCreater = notificationCreater;
        return this;
    }

    public MusicManager setCacheConfig(PlayCacheConfig cacheConfig) {
        mCacheConfig = cacheConfig;
        return this;
    }

    public PlayCacheConfig getCacheConfig() {
        return mCacheConfig;
    }

    /**
     * Binds MusicService, which keeps the process alive while the player is in use.
     */
    public void init() {
        if (!mBound) {
            Intent intent = new Intent(mContext, MusicService.class);
            mBound = mContext.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindService() {
        if (mBound) {
            mContext.getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * MediaPlayer is the one engine here; the flag is kept.
     */
    public void setUseMediaPlayer(boolean useMediaPlayer) {
        mUseMediaPlayer = useMediaPlayer;
    }

    public void setPlayMode(int playMode) {
        mPlayMode = playMode;
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    public void addPlayerEventListener(OnPlayerEventListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removePlayerEventListener(OnPlayerEventListener listener) {
        mListeners.remove(listener);
    }

    public void addTimerTaskEventListener(OnTimerTaskListener listener) {
        mTimerTaskListener = listener;
    }

    /**
     * Each event loops over this copy, so a listener that adds or removes one during its callback
     * does not disturb the loop.
     */
    private List<OnPlayerEventListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    public List<SongInfo> getPlayList() {
        return mPlayList;
    }

    /**
     * The playing song keeps playing; its index follows it into the new list.
     */
    public void setPlayList(List<SongInfo> playList) {
        mPlayList = playList;
    }

    public SongInfo getCurrPlayingMusic() {
        return mCurrSong;
    }

    public int getCurrPlayingIndex() {
        // Found by indexOf in the current list, -1 when the song is not in it or nothing plays;
        // with -1, hasNext is true for a non-empty list and playNext plays index 0.
        return mPlayList.indexOf(mCurrSong);
    }

    public boolean hasNext() {
        return getCurrPlayingIndex() + 1 < mPlayList.size();
    }

    public boolean hasPre() {
        return getCurrPlayingIndex() > 0;
    }

    public void playMusic(List<SongInfo> playList, int index, boolean autoPlay) {
        mPlayList = playList;
        // The list is taken as given, not copied; an index outside it throws from get after the
        // list has already been replaced.
        load(playList.get(index), autoPlay);
    }

    public void playMusicByIndex(int index) {
        load(mPlayList.get(index), true);
    }

    public void playNext() {
        playMusicByIndex(getCurrPlayingIndex() + 1);
    }

    public void playPre() {
        // At index 0 this asks for -1 and get throws; hasPre tells whether a previous song exists.
        playMusicByIndex(getCurrPlayingIndex() - 1);
    }

    /**
     * Loads the song; it starts when prepared if autoPlay, else on resumeMusic(). An http(s) song
     * plays from its cached copy when there is one, else from the URL while it is saved.
     */
    private void load(final SongInfo song, boolean autoPlay) {
        mCurrSong = song;
        mAutoPlay = autoPlay;
        // Cleared before the reset below, since getProgress, seekTo and pauseMusic must not reach
        // a player that is not prepared.
        mPrepared = false;
        mBufferPercent = 0;
        // Sent on the main thread's next turn, as a bound service would, so that a listener the
        // caller adds right after playMusic gets them too.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPlayerEventListener listener : listeners()) {
                    listener.onMusicSwitch(song);
                    listener.onAsyncLoading(true);
                }
            }
        });
        if (mPlayer == null) {
            mPlayer = createPlayer();
        }
        // reset returns the player to idle so it accepts a new data source; it also stops and
        // drops the previous song.
        mPlayer.reset();
        try {
            String url = song.getSongUrl();
            File cached = cacheFile(url);
            // A cached copy counts as fully buffered, so getBufferedPosition equals the duration.
            if (cached != null && cached.exists()) {
                mBufferPercent = 100;
                mPlayer.setDataSource(cached.getPath());
            } else {
                mPlayer.setDataSource(url);
                // The download runs alongside streaming; the next load of this URL finds the file
                // once it has been renamed into place.
                if (cached != null) {
                    download(url, cached);
                }
            }
            mPlayer.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnPlayerEventListener listener : listeners()) {
                        listener.onError(e.getMessage());
                    }
                }
            });
        }
    }

    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        // A volume set before the player existed is applied here.
        player.setVolume(mVolume, mVolume);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mAutoPlay) {
                    start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                for (OnPlayerEventListener listener : listeners()) {
                    listener.onPlayCompletion();
                }
                // 0: next until the list ends; 1: next, after the last the first; 2: the same song.
                if (mPlayMode == 2) {
                    // Goes through load again, so listeners get the switch event and a cached file
                    // is used if one now exists.
                    load(mCurrSong, true);
                } else if (hasNext()) {
                    playNext();
                } else if (mPlayMode == 1 && !mPlayList.isEmpty()) {
                    playMusicByIndex(0);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPrepared = false;
                for (OnPlayerEventListener listener : listeners()) {
                    listener.onError("MediaPlayer error " + what + ", " + extra);
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only buffering start and end go out, as onAsyncLoading(true) and
                // onAsyncLoading(false).
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    for (OnPlayerEventListener listener : listeners()) {
                        listener.onAsyncLoading(what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
                    }
                }
                return false;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferPercent = percent;
            }
        });
        return player;
    }

    private void start() {
        mPlayer.start();
        // Reapplied after start, since setPlaybackParameters only reaches a player that is
        // playing.
        setPlaybackParameters(mSpeed, mPitch);
        showNotification();
        for (OnPlayerEventListener listener : listeners()) {
            listener.onPlayerStart();
        }
    }

    public void pauseMusic() {
        mAutoPlay = false;
        // isPlaying is asked only when prepared, which also means mPlayer is not null.
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            for (OnPlayerEventListener listener : listeners()) {
                listener.onPlayerPause();
            }
        }
    }

    public void resumeMusic() {
        mAutoPlay = true;
        if (mPrepared && !mPlayer.isPlaying()) {
            start();
        }
    }

    public void stopMusic() {
        if (mPlayer != null) {
            // release frees the player, and the next load creates a new one with the stored
            // volume; listeners are not told.
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    /**
     * Stops playback, empties the list and drops every player event listener.
     */
    public void reset() {
        stopMusic();
        mPlayList = new ArrayList<>();
        mCurrSong = null;
        // This also drops any MusicView still attached; it registers again only on its next
        // attach.
        mListeners.clear();
    }

    public int getDuration() {
        if (mPrepared) {
            return mPlayer.getDuration();
        }
        // Before preparation this is the song's own duration, and 0 with no song.
        return mCurrSong == null ? 0 : (int) mCurrSong.getDuration();
    }

    public long getProgress() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public long getBufferedPosition() {
        // A percent of the duration, computed in long so it cannot overflow int: 50 percent of
        // 240000 ms gives 120000.
        return (long) mBufferPercent * getDuration() / 100;
    }

    public void seekTo(int ms) {
        if (mPrepared) {
            mPlayer.seekTo(ms);
        }
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mPlayer != null) {
            mPlayer.setVolume(volume, volume);
        }
    }

    public float getVolume() {
        return mVolume;
    }

    public void setPlaybackParameters(float speed, float pitch) {
        mSpeed = speed;
        mPitch = pitch;
        // Only while playing: with a non-zero speed, setPlaybackParams starts a paused player.
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(pitch));
        }
    }

    /**
     * Returns only the speed; pitch is not reported.
     */
    public float getPlaybackParameters() {
        return mSpeed;
    }

    private void showNotification() {
        // Nothing is shown without a creator or with system notifications turned off.
        if (mNotificationCreater == null || !mNotificationCreater.isCreateSystemNotification()) {
            return;
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling this on each start is fine: creating a channel whose id already exists does not
        // add a second one.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Music", NotificationManager.IMPORTANCE_LOW));
        Intent intent = new Intent().setClassName(mContext, mNotificationCreater.getTargetClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(mCurrSong.getSongName())
                .setContentText(mCurrSong.getArtist())
                .setContentIntent(pendingIntent)
                .build();
        // The fixed id means each start replaces the one notification, which stopNotification
        // cancels.
        manager.notify(NOTIFICATION_ID, notification);
    }

    public void stopNotification() {
        if (mContext != null) {
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }

    /**
     * The cached copy of an http(s) song, named from its URL; null when the cache is off.
     */
    private File cacheFile(String url) {
        if (mCacheConfig == null || !mCacheConfig.isOpenCacheWhenPlaying() || !url.startsWith("http")) {
            return null;
        }
        // Same naming as the image cache: characters other than letters, digits, _, . and - become
        // _.
        return new File(mCacheConfig.getCachePath(), url.replaceAll("[^\\w.-]", "_"));
    }

    /**
     * Saves the song under a temporary name, renamed when whole.
     */
    private void download(final String url, final File file) {
        mDownloader.execute(new Runnable() {
            @Override
            public void run() {
                // Written beside the target and renamed only after the whole body is read, so a
                // partial file never passes the exists check in load.
                File temp = new File(file.getPath() + ".tmp");
                try {
                    file.getParentFile().mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[8192];
                        // Stops at end of stream, where read returns -1.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    temp.renameTo(file);
                } catch (IOException e) {
                    // On failure the partial file is removed, and the song streams from the URL
                    // again next time.
                    temp.delete();
                }
            }
        });
    }
}
