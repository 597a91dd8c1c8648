package ox.player.manager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound while the player is in use, so the app's process stays alive for playback.
 */
public class MusicService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
