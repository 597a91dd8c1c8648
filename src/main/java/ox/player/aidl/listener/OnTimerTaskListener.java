/*
 * Callback for a timer ending; MusicManager keeps one, replacing any earlier.
 */
package ox.player.aidl.listener;

public interface OnTimerTaskListener {
    void onTimerFinish();
}
