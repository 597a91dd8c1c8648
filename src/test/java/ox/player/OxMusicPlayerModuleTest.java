/*
 * Tests the music module end to end under Robolectric, calling its JS methods through Host.call as
 * a page would. A loopback HTTP server serves cover images and song bytes and logs every requested
 * path. Each test then checks what came back: muCallback events, callback answers, PIPManager's
 * floating window, MusicManager's playback state, notifications and cache folders. Time moves only
 * on the main looper's fake clock through play, so a whole track ends in one call, while await
 * polls real time for work done on other threads. Every track lasts 180000 ms, Host's default
 * length, whatever duration the song data states.
 */
package ox.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.*;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;

import ox.player.manager.*;

@RunWith(RobolectricTestRunner.class)
public class OxMusicPlayerModuleTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, used as the page's asset base.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every muCallback event in arrival order; tests mostly compare their code fields.
     */
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * Callback replies parsed to JSON objects; answer() reads the newest one.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * The server handler runs on its own threads, hence the synchronized list.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private final MusicManager player = MusicManager.get();
    private final OxMusicPlayerModule module = new OxMusicPlayerModule();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4x4 PNG, served for every .png path and also copied into the asset folder.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which songs() reads back to build URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            byte[] body = path.endsWith(".png") ? png.toByteArray() : new byte[1000];
            // Paths containing "missing" get a 404 that still carries a body. Every other path
            // gets 200, and any non-.png path gets 1000 zero bytes.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        File www = tmp.newFolder("www");
        Files.write(new File(www, "a.png").toPath(), png.toByteArray());
        // The bundle URL is a file URI inside www, so a relative component image such as a.png can
        // resolve to the copied file.
        module.mWXSDKInstance = Host.page(www.toURI() + "index.js");
        module.mWXSDKInstance.addEventListener("muCallback", data -> events.add((JSONObject) data));
        module.onActivityCreate();
        // Song caching is off for these tests; the cache test calls init again without the option.
        call("init", "{openCache:false}");
    }

    @After
    public void tearDown() {
        // The module is stopped and the player reset before the server goes, so no playback
        // outlives the test.
        module.stop();
        player.reset();
        server.stop(0);
    }

    private void call(String name, String json) throws Exception {
        // Replies go through toString and back, so a map and a JSON string both become a
        // JSONObject. play(0) then runs whatever the call posted.
        Host.call(module, name, json == null ? null : JSON.parseObject(json), data -> answers.add(JSON.parseObject(data.toString())));
        play(0);
    }

    private JSONObject answer() {
        return answers.get(answers.size() - 1);
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, which is about five real seconds. Each round idles
        // the looper so results posted from other threads are delivered, and the final assert
        // fails the test on a timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            play(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private String codes() {
        // Drops code 4, the repeated progress event, so lists show only state changes. For
        // example, codes 0, 4, 4, 2 print as [0, 2].
        return events.stream().map(e -> e.getInteger("code")).filter(c -> c != 4).toList().toString();
    }

    private String songs(String... names) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        StringBuilder list = new StringBuilder("[");
        for (String name : names) {
            // %1$s reuses the name as the title, the cover is base + name.png and the song is base
            // + name.mp3. The name "bad" gets an empty music_url, which Host's media provider
            // refuses.
            list.append(String.format("{id:'%s',title:'%1$s',duration:9000,pic:'%s%1$s.png',music_url:'%s'},", name, base,
                    name.equals("bad") ? "" : base + name + ".mp3"));
        }
        return list.append("]").toString();
    }

    private void open(String how, String... names) throws Exception {
        // Every open uses the same rectangle with side snapping on, then drops the events it
        // caused so later code lists start empty.
        call(how, "{rect:{x:10,y:20,w:200,h:60},isSide:true,data:" + songs(names) + "}");
        events.clear();
    }

    // Calls each "method json" step and notes what the probe gives after it.
    private String steps(Supplier<Object> probe, String... steps) throws Exception {
        String seen = "";
        for (String step : steps) {
            // Appending " {}" gives a step without JSON an empty object: "backup" splits into
            // backup and {}, while "seekTo {ms:5}" yields {ms:5} and the extra part is ignored.
            // JSON inside a step must therefore contain no spaces.
            String[] parts = (step + " {}").split(" ");
            call(parts[0], parts[1]);
            // Results are joined with a trailing space, e.g. "a b " for two steps.
            seen += probe.get() + " ";
        }
        return seen;
    }

    private String playing() {
        return player.getCurrPlayingMusic().getSongName();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @Test
    public void initFollowsItsOptions() throws Exception {
        call("init", "{playMode:2,openNotification:false}");
        call("getPlayMode", null);
        assertEquals(2, answer().get("playMode"));
        // init leaves exactly one service connection bound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        open("openWithoutView", "a");
        // With openNotification:false, no notification is posted.
        assertEquals(0, notifications().size());
        // The song request reaches the server from outside the main looper, hence await.
        await(() -> hits.contains("/a.mp3"));
    }

    @Test
    public void smallViewShowsCoverAndComponentsAndSendsTaps() throws Exception {
        call("openSmallView", "{rect:{x:10,y:20,w:200,h:60},isSide:true,currentIndex:1,data:" + songs("a", "b")
                + ",components:[{id:'t',text:'hi',rect:{x:60,w:100,h:20}},{id:'i',image:'a.png',rect:{x:160,w:40,h:40}}]}");
        ViewGroup view = PIPManager.getInstance().getMusicView();
        View content = (View) view.getParent();
        assertEquals(android.R.id.content, content.getId());
        assertEquals("200x60 at 10,20", view.getLayoutParams().width + "x" + view.getLayoutParams().height + " at "
                + (int) view.getX() + "," + (int) view.getY());
        // currentIndex:1 starts the second song.
        assertEquals("b", playing());
        // The image component comes by its relative path from the asset base.
        assertNotNull(((ImageView) view.findViewWithTag("i")).getDrawable());
        view.findViewWithTag("t").performClick();
        // A down and an up at the same x count as a tap on the window. It is reported with id
        // "window" after the component's own tap event with id t, and both carry code 6.
        Host.touch(view, 50, 50);
        assertEquals("[6, 6] t window", codes() + " " + events.get(0).get("id") + " " + events.get(1).get("id"));
        // Let go right of the middle it snaps right, left of it left.
        Host.touch(view, 50, 80, 150, 150);
        // Letting go at x 150 is right of the middle, so the 200-wide window ends flush right, at
        // content width minus 200.
        assertEquals(content.getWidth() - 200, view.getX(), 0);
        Host.touch(view, 50, -20, -20);
        assertEquals(0, view.getX(), 0);
    }

    @Test
    public void updateSmallViewRestylesButLeavesPlayback() throws Exception {
        open("openSmallView", "a");
        play(5000);
        call("updateSmallView", "{rect:{x:5,y:6,w:100,h:50},components:[{id:'u',text:'new'}]}");
        ViewGroup view = PIPManager.getInstance().getMusicView();
        assertEquals("100x50 at 5,6 new", view.getLayoutParams().width + "x" + view.getLayoutParams().height + " at "
                + (int) view.getX() + "," + (int) view.getY() + " " + ((TextView) view.findViewWithTag("u")).getText());
        // Two children: the cover image and the one component u.
        assertEquals(2, view.getChildCount());
        // Progress of at least 5000 shows the update did not restart the song.
        assertTrue(player.getProgress() >= 5000);
    }

    @Test
    public void windowControlsMoveHideShowAndClose() throws Exception {
        open("openSmallView", "a");
        View view = PIPManager.getInstance().getMusicView();
        call("setRightSide", null);
        assertEquals(((View) view.getParent()).getWidth() - 200, view.getX(), 0);
        // 8 and 0 are View.GONE and View.VISIBLE.
        assertEquals("8 0 ", steps(view::getVisibility, "hideSmallView", "showSmallView"));
        call("closeSmallView", null);
        // Closing detaches the window from the content view; a later open attaches a window again.
        assertNull(view.getParent());
        open("openSmallView", "a");
        assertNotNull(PIPManager.getInstance().getMusicView().getParent());
    }

    @Test
    public void componentsAreReplacedByIdAndNeedAnId() throws Exception {
        open("openSmallView", "a");
        ViewGroup view = PIPManager.getInstance().getMusicView();
        // Adding and updating id t both return 0, and a component without an id is refused with
        // -1.
        assertEquals("0 0 -1 ", steps(() -> answer().get("code"), "addComponent {id:'t',text:'one'}",
                "updateComponent {id:'t',text:'two'}", "addComponent {text:'none'}"));
        assertEquals("two", ((TextView) view.findViewWithTag("t")).getText());
        // Cover plus one t view: updating by the same id changed the existing view instead of
        // adding a second one.
        assertEquals(2, view.getChildCount());
    }

    @Test
    public void withoutViewSendsProgressAndListEndOnce() throws Exception {
        open("openWithoutView", "a", "b");
        call("seekTo", "{ms:45000}");
        play(1000);
        // 46000 is the 45000 seek plus one second. progress 25 is 46000 * 100 / 180000 = 25.55 cut
        // down to a whole number.
        assertEquals("{\"currentTime\":46000,\"code\":4,\"totalTime\":180000,\"progress\":25,\"text\":\"进度\",\"bufferProgress\":0}",
                events.get(events.size() - 1).toString());
        call("next", null);
        call("seekTo", "{ms:176000}");
        // From 176000, ten seconds run past the end of b, the last song. After next's 5, 3, 0
        // there is one 7 and one 2, and nothing more follows.
        play(10000);
        assertEquals("[5, 3, 0, 7, 2]", codes());
    }

    @Test
    public void playerEventsReachJsAndPauseHoldsTheClock() throws Exception {
        // "bad" has an empty music_url, which the fake player refuses.
        call("openWithoutView", "{data:" + songs("a", "bad") + "}");
        play(2000);
        call("pause", null);
        play(3000);
        // Paused time does not count, so progress stays at the two seconds played.
        assertEquals(2000, player.getProgress());
        call("resume", null);
        // The remaining 178000 ms end a, then bad fails to load, giving the closing -1.
        play(180000);
        assertEquals("[5, 3, 0, 1, 0, 2, 5, 3, -1]", codes());
    }

    @Test
    public void nextPreAndPlayIndexStayInsideTheList() throws Exception {
        open("openWithoutView", "a", "b");
        // pre on the first song, next on the last and index 2 of a two-song list all leave the
        // song as it is. So only three steps change the song, each giving 5, 3, 0.
        assertEquals("a b b a b b ", steps(this::playing, "pre", "next", "next", "pre", "playIndex {index:1}", "playIndex {index:2}"));
        assertEquals("[5, 3, 0, 5, 3, 0, 5, 3, 0]", codes());
    }

    @Test
    public void seeksAreClampedToTheTrack() throws Exception {
        open("openWithoutView", "a");
        assertEquals("100000 130000 180000 165000 0 0 180000 ", steps(player::getProgress, "seekTo {ms:100000}",
                "forward {ms:30000}", "forward {ms:90000}", "backup", "backup {ms:170000}", "seekTo {ms:-5}", "seekTo {ms:200000}"));
    }

    @Test
    public void volumeAndSpeedAreKept() throws Exception {
        open("openWithoutView", "a");
        call("setVolume", "{volume:0.25}");
        call("getVolume", null);
        call("setSpeed", "{speed:'1.5'}");
        call("getSpeed", null);
        // Volume comes from the first recorded reply and speed from the newest. The speed was sent
        // as the string '1.5'.
        assertEquals("0.25 1.5", answers.get(0).get("volume") + " " + answer().get("speed"));
    }

    @Test
    public void playModesDecideWhatFollowsATrack() throws Exception {
        open("openWithoutView", "a", "b");
        call("setPlayMode", "{playMode:2}");
        // Each 180000 ms play is exactly one track length.
        play(180000);
        call("setPlayMode", "{playMode:0}");
        play(360000);
        call("setPlayMode", "{playMode:1}");
        // Mode 0 stopped after the last song, so playback must be resumed before mode 1 can wrap
        // around.
        call("resume", null);
        play(180000);
        // 2: a again; 0: b, then nothing after the last; 1: from the last back to the first.
        assertEquals("[2, 5, 3, 0, 2, 5, 3, 0, 7, 2, 0, 7, 2, 5, 3, 0]", codes());
        assertEquals("a", playing());
    }

    @Test
    public void currentInfoGivesTheSongObjectIndexAndDuration() throws Exception {
        open("openWithoutView", "a", "b");
        call("playIndex", "{index:1}");
        call("getCurrentInfo", null);
        // duration is the player's 180000, not the 9000 given in the song data.
        assertEquals("b 1 180000", answer().getJSONObject("data").get("title") + " " + answer().get("index") + " "
                + answer().get("duration"));
    }

    @Test
    public void playlistEditsKeepThePlayingIndex() throws Exception {
        open("openWithoutView", "a", "b");
        // Trace of code:index, starting at a = 0 in [a, b]. Adding c before a moves it to 1, and
        // adding d after keeps 1. Inserting e at 0 makes 2, and deleting index 0 gives 1 again.
        // Index 9 is out of range (-1), and an empty list and an insert with no data are refused
        // too. updateDatas replaces the list, leaving index -1.
        assertEquals("0:1 0:1 0:2 0:1 -1:1 -1:1 -1:1 0:-1 ", steps(() -> answer().get("code") + ":" + player.getCurrPlayingIndex(),
                "addDatasBefore {data:" + songs("c") + "}", "addDatasAfter {data:" + songs("d") + "}",
                "insertData {index:0,data:{title:'e'}}", "deleteData {index:0}", "deleteData {index:9}",
                "addDatasAfter {data:[]}", "insertData", "updateDatas {data:" + songs("f") + "}"));
        call("next", null);
        // With no current song, next starts f, the only song in the new list.
        assertEquals("f", playing());
    }

    @Test
    public void coversAreCachedOnceInListOrder() throws Exception {
        open("openSmallView", "a", "missing");
        // Covers load off the main thread, so the test waits for the last one.
        await(() -> hits.contains("/missing.png"));
        // Each cover is requested once, in list order, and with caching off no song is requested
        // at all.
        assertEquals("[/a.png, /missing.png]", hits.toString());
        // The playing song's cover, which got a 200, is drawn in the first child.
        assertNotNull(((ImageView) PIPManager.getInstance().getMusicView().getChildAt(0)).getDrawable());
    }

    @Test
    public void songCacheSavesAPlayedSongAndPlaysItFromThere() throws Exception {
        // init without openCache runs with the song cache that setUp turned off.
        call("init", "{}");
        open("openWithoutView", "a");
        File cached = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ox/cache");
        // A single file not ending in .tmp means the download is complete rather than still in
        // progress.
        await(() -> cached.list() != null && cached.list().length == 1 && !cached.list()[0].endsWith(".tmp"));
        call("playIndex", "{index:0}");
        play(1000);
        // The server saw the song only once, so the replay came from the cached file.
        assertEquals(1, Collections.frequency(hits, "/a.mp3"));
        assertEquals(1000, player.getProgress());
        call("clearCache", null);
        assertEquals(0, cached.list().length);
        // clearCache empties both the song cache and the web image cache folder.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getCacheDir(), "web_image_cache").list().length);
    }

    @Test
    public void notificationShowsTheSongAndStopRemovesIt() throws Exception {
        open("openWithoutView", "a");
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("a", shadowOf(notification).getContentTitle());
        // The notification's tap opens the page's activity class.
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        call("stop", null);
        assertEquals(0, notifications().size());
    }

    @Test
    public void stopEndsPlaybackServiceEventsAndWindow() throws Exception {
        open("openSmallView", "a");
        // Opening three ways before one stop checks that a single stop undoes them all, window
        // included.
        open("openWithoutView", "a");
        open("openWithoutView", "a");
        call("stop", null);
        play(5000);
        // After stop, five seconds bring no events, progress is 0 and one service connection has
        // been unbound.
        assertEquals("[] 0 1", events + " " + player.getProgress() + " "
                + shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertNull(PIPManager.getInstance().getMusicView());
    }
}
