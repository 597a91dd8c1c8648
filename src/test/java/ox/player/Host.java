/*
 * Runs the module under Robolectric as a scripted console. main passes the bundle URL to the
 * single JUnit test through a system property. run then reads one command per line from standard
 * input. A command calls a JS-annotated module method with parsed JSON options, taps the floating
 * music window, prints that window's geometry, or waits, and every command ends by running the
 * main looper's pending tasks. page prepares the fake media player and Weex instance, call does
 * the reflective dispatch and touch fakes finger gestures, and OxMusicPlayerModuleTest reuses all
 * three.
 */
package ox.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ox.player.manager.PIPManager;

/**
 * The start: does the Weex host's part for the module (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    public static void main(String[] args) {
        // JUnitCore builds the test class itself and passes it no arguments, so the bundle URL
        // travels through a system property that run reads back. With no argument this line throws
        // before any test runs.
        System.setProperty("host.bundle", args[0]);
        Result result = JUnitCore.runClasses(Host.class);
        // Each failure's stack trace is printed, and the exit status is 0 on success and 1
        // otherwise, so a calling script can check it.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The page's activity and Weex instance. Robolectric's player is the audio device: http(s) and
     * file sources are tracks of track.ms, anything else is refused.
     */
    static WXSDKInstance page(String bundleUrl) {
        // Every accepted source gets the same length, read from the track.ms system property with
        // 180000 ms as the default.
        int ms = Integer.getInteger("track.ms", 180000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // DataSource keeps its string in a private field, so it is read reflectively.
                // Reflection errors are rethrown unchecked because the provider lambda cannot
                // throw checked exceptions.
                Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                String path = (String) field.get(source);
                return path.matches("(https?|file)://.+|/.+") ? new ShadowMediaPlayer.MediaInfo(ms, 0) : null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // setup() takes the activity through create, start and resume before it becomes the page's
        // context.
        return new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get(), bundleUrl);
    }

    /**
     * Calls the module's JS method as Weex does.
     */
    static void call(OxMusicPlayerModule module, String name, JSONObject options, JSCallback callback) throws Exception {
        // getMethods lists public methods only, inherited ones included. The first match by name
        // that carries JSMethod is invoked, and a name with no such method ends in
        // NoSuchMethodException.
        for (Method method : OxMusicPlayerModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Each JSCallback parameter gets the callback and every other parameter gets
                    // the options object, which is null when the command had no JSON. For example,
                    // (JSONObject, JSCallback) receives (options, callback).
                    args[i] = types[i] == JSCallback.class ? callback : options;
                }
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so callers see the exception the module
                    // method threw itself.
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A finger down at the first x, moved through the next, up at the last.
     */
    static void touch(View view, float... xs) {
        for (int i = 0; i < xs.length; i++) {
            // Actions 0, 1 and 2 are MotionEvent's ACTION_DOWN, ACTION_UP and ACTION_MOVE, and y
            // is fixed at 10. touch(v, 50, 80, 150, 150) gives a down at 50, moves to 80 and 150,
            // and an up at 150, while a single x gives only a down.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : i == xs.length - 1 ? 1 : 2, xs[i], 10, 0));
        }
    }

    @Test
    public void run() throws Exception {
        OxMusicPlayerModule module = new OxMusicPlayerModule();
        module.mWXSDKInstance = page(System.getProperty("host.bundle"));
        // Page events go to standard output with a prefix, so a script can tell them from callback
        // replies.
        module.mWXSDKInstance.addEventListener("muCallback", data -> System.out.println("muCallback " + data));
        module.onActivityCreate();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 2 keeps spaces inside the JSON argument. A blank line trims to an empty
            // command, which only idles the looper.
            String[] parts = line.trim().split("\\s+", 2);
            try {
                if (parts[0].equals("wait")) {
                    long ms = Long.parseLong(parts[1]);
                    // The real sleep, capped at two seconds, gives other threads such as network
                    // loads time to work. idleFor still advances the fake clock by the full
                    // amount, so "wait 180000" plays three minutes of track in at most two real
                    // seconds.
                    Thread.sleep(Math.min(ms, 2000));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                } else if (parts[0].equals("tap")) {
                    View window = PIPManager.getInstance().getMusicView();
                    View component = window.findViewWithTag(parts[1]);
                    // An id with no matching tagged view becomes a tap on the window itself: a
                    // down and an up at x = 1.
                    if (component != null) {
                        component.performClick();
                    } else {
                        touch(window, 1, 1);
                    }
                } else if (parts[0].equals("window")) {
                    View w = PIPManager.getInstance().getMusicView();
                    System.out.println(w == null ? "window closed" : "window " + w.getWidth() + "x" + w.getHeight() + " at "
                            + w.getX() + "," + w.getY() + (w.isShown() ? " shown" : " hidden") + " in " + ((View) w.getParent()).getWidth());
                } else if (!parts[0].isEmpty()) {
                    // Any other word is taken as a JS method name. Options are null when no JSON
                    // follows it.
                    call(module, parts[0], parts.length > 1 ? JSON.parseObject(parts[1]) : null,
                            data -> System.out.println("callback " + data));
                }
                // Runs the tasks the command posted to the main thread without moving the clock,
                // so their effects land before the next line is read.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Exception e) {
                // A failing command is reported and the loop goes on. For example, "wait" with no
                // number prints an ArrayIndexOutOfBoundsException.
                System.out.println("error " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }
}
