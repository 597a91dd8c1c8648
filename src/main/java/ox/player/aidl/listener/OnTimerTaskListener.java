package ox.player.aidl.listener;

/**
 * Sleep timer end.
 */
public interface OnTimerTaskListener {
    void onTimerFinish();
}
