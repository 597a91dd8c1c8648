/*
 * Settings for keeping played songs on disk, made through Builder, whose setters fill the one
 * instance that build returns. MusicManager caches an http song only when openCacheWhenPlaying is
 * true, and then into cachePath; CacheUtils empties that folder.
 */
package ox.player.cache;

public class PlayCacheConfig {
    private boolean openCacheWhenPlaying;
    private String cachePath;

    public boolean isOpenCacheWhenPlaying() {
        return openCacheWhenPlaying;
    }

    public String getCachePath() {
        return cachePath;
    }

    public static class Builder {
        private final PlayCacheConfig config = new PlayCacheConfig();

        public Builder setOpenCacheWhenPlaying(boolean openCacheWhenPlaying) {
            config.openCacheWhenPlaying = openCacheWhenPlaying;
            return this;
        }

        public Builder setCachePath(String cachePath) {
            config.cachePath = cachePath;
            return this;
        }

        public PlayCacheConfig build() {
            return config;
        }
    }
}
