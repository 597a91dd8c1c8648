package ox.player.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import ox.player.manager.MusicManager;

public class CacheUtils {

    /**
     * The app's external files folder, or its files folder when there is none.
     */
    public static String getStorageDirectoryPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Empties the song cache folder that init configured.
     */
    public static void cleanSongCacheDir(Context context) throws IOException {
        PlayCacheConfig config = MusicManager.get().getCacheConfig();
        File[] files = config == null ? null : new File(config.getCachePath()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    throw new IOException("Cannot delete " + file);
                }
            }
        }
    }
}
