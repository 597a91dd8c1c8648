/*
 * Plain holder for one play-list entry: setters fill every field, and getters read the name,
 * cover, URL, duration, artist and dic text. MusicManager plays songUrl and shows songName and
 * artist in its notification, while MusicView loads songCover as its cover image.
 */
package ox.player.aidl.model;

/**
 * One song of the play list, as JS gave it. dic keeps the whole JS object text.
 */
public class SongInfo {
    private String songId;
    private String songName;
    private String songCover;
    private String albumName;
    private String songUrl;
    /**
     * MusicManager.getDuration returns this, cast to int, in place of the player's duration until
     * the song is prepared.
     */
    private long duration;
    private String dic;
    private String artist;
    private String description;
    private String lyric;

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSongCover() {
        return songCover;
    }

    public void setSongCover(String songCover) {
        this.songCover = songCover;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getSongUrl() {
        return songUrl;
    }

    public void setSongUrl(String songUrl) {
        this.songUrl = songUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDic() {
        return dic;
    }

    public void setDic(String dic) {
        this.dic = dic;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLyric(String lyric) {
        this.lyric = lyric;
    }
}
