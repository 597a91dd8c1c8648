package ox.player.cache;

/**
 * Whether played songs are saved, and where.
 */
public class PlayCacheConfig {
    private final boolean openCacheWhenPlaying;
    private final String cachePath;

    private PlayCacheConfig(Builder builder) {
        openCacheWhenPlaying = builder.openCacheWhenPlaying;
        cachePath = builder.cachePath;
    }

    public boolean isOpenCacheWhenPlaying() {
        return openCacheWhenPlaying;
    }

    public String getCachePath() {
        return cachePath;
    }

    public static class Builder {
        private boolean openCacheWhenPlaying;
        private String cachePath;

        public Builder setOpenCacheWhenPlaying(boolean openCacheWhenPlaying) {
            this.openCacheWhenPlaying = openCacheWhenPlaying;
            return this;
        }

        public Builder setCachePath(String cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public PlayCacheConfig build() {
            return new PlayCacheConfig(this);
        }
    }
}
