package ox.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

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

/**
 * The start. Weex, the module's host, cannot run here, so this does its part: an activity for the
 * page, a Weex instance with the bundle URL given as the argument, a JS listener for muCallback,
 * and the module's JS methods called from standard input, one "method [json]" a line. "wait ms"
 * lets that much time pass on the main looper. Robolectric's ShadowMediaPlayer stands in for the
 * audio device: every http(s) or file source is a track of -Dtrack.ms (180000) ms.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    public static void main(String[] args) {
        System.setProperty("host.bundle", args.length > 0 ? args[0] : "file:///tmp/www/index.js");
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Plays the device: http(s) and file sources are tracks, anything else is refused.
     */
    static void audioDevice() {
        int ms = Integer.getInteger("track.ms", 180000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                String path = (String) field.get(source);
                return path.matches("(https?|file)://.+|/.+") ? new ShadowMediaPlayer.MediaInfo(ms, 0) : null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static WXSDKInstance page(String bundleUrl) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        audioDevice();
        WXSDKInstance instance = new WXSDKInstance(activity, bundleUrl);
        instance.addEventListener("muCallback", data -> System.out.println("muCallback " + data));
        return instance;
    }

    /**
     * Calls the module's JS method as Weex does: the JSON becomes a JSONObject, a JSCallback
     * parameter prints what it gets.
     */
    static void call(OxMusicPlayerModule module, String name, JSONObject options, JSCallback callback) throws Exception {
        for (Method method : OxMusicPlayerModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == JSCallback.class ? callback : options;
                }
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void run() throws Exception {
        OxMusicPlayerModule module = new OxMusicPlayerModule();
        module.mWXSDKInstance = page(System.getProperty("host.bundle"));
        module.onActivityCreate();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 2);
            try {
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                } else if (parts[0].equals("wait")) {
                    long ms = Long.parseLong(parts[1]);
                    Thread.sleep(Math.min(ms, 2000));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                } else {
                    call(module, parts[0], parts.length > 1 ? JSON.parseObject(parts[1]) : null,
                            data -> System.out.println("callback " + data));
                }
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Exception e) {
                System.out.println("error " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }
}
