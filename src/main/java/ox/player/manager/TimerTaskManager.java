/*
 * Repeats the progress task on the main thread: scheduleSeekBarUpdate runs it at once and then
 * about every second, until stopSeekBarUpdate or onRemoveUpdateProgressTask removes the tick.
 */
package ox.player.manager;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the progress task on the main thread, now and then every second.
 */
public class TimerTaskManager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mUpdateProgressTask;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, 1000);
            mUpdateProgressTask.run();
        }
    };

    public void setUpdateProgressTask(Runnable task) {
        mUpdateProgressTask = task;
    }

    public void scheduleSeekBarUpdate() {
        // Removing first keeps a single tick chain; otherwise a second call would run the task
        // twice a second.
        stopSeekBarUpdate();
        if (mUpdateProgressTask != null) {
            mHandler.post(mTick);
        }
    }

    public void stopSeekBarUpdate() {
        mHandler.removeCallbacks(mTick);
    }

    public void onRemoveUpdateProgressTask() {
        stopSeekBarUpdate();
        mUpdateProgressTask = null;
    }
}
