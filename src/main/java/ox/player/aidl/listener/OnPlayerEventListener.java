package ox.player.aidl.listener;

import ox.player.aidl.model.SongInfo;

/**
 * Player events, sent on the main thread.
 */
public interface OnPlayerEventListener {
    void onMusicSwitch(SongInfo songInfo);

    void onPlayerStart();

    void onPlayerPause();

    void onPlayCompletion();

    void onError(String message);

    void onAsyncLoading(boolean isLoading);
}
