package ox.player.aidl.listener;

import ox.player.aidl.model.SongInfo;

/**
 * Player events, sent on the main thread. A listener overrides those it needs.
 */
public interface OnPlayerEventListener {
    default void onMusicSwitch(SongInfo songInfo) {
    }

    default void onPlayerStart() {
    }

    default void onPlayerPause() {
    }

    default void onPlayCompletion() {
    }

    default void onError(String message) {
    }

    default void onAsyncLoading(boolean isLoading) {
    }
}
