/*
 * Stands in for the uni-app runtime so ScoreAudioModule can be driven from JVM code. The helpers
 * are shared with ScoreAudioModuleTest: loadModule gives the module its context, play hands it
 * parsed options and a callback that stores into an AtomicReference, and awaitCallback polls that
 * reference while running the main looper. Under Robolectric, main-looper tasks run only when the
 * looper is idled, so anything the module posts there, including its answer, waits for
 * awaitCallback.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the uni-app runtime's part for ScoreAudioModule, and no more: it loads the module, calls
 * playScoreAudio with the JSON options given as -Doptions, prints what the module calls back and
 * then calls stopAudio. Robolectric hosts Android; its MediaPlayer plays nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreAudioExample {

    /** Loads the module as the runtime does, with an instance whose context is the app's. */
    static ScoreAudioModule loadModule() {
        ScoreAudioModule module = new ScoreAudioModule();
        // The runtime normally assigns this public field; without it the module has no Context for
        // assets, cache or players.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        return module;
    }

    /** Runs the main looper until the module has called back into result, or null at the time-out. */
    static Object awaitCallback(AtomicReference<Object> result, long timeoutMillis) throws InterruptedException {
        // A callback invoked with null cannot be told apart from a time-out, since both leave the
        // reference null. With 20000 ms, the loop polls about every 10 ms until the deadline
        // passes.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /** Calls playScoreAudio as JavaScript does and returns what it calls back, or null at the time-out. */
    static Object play(ScoreAudioModule module, String options, long timeoutMillis) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // parseObject throws on text that is not JSON, before the module is called.
        module.playScoreAudio(JSONObject.parseObject(options), result::set);
        return awaitCallback(result, timeoutMillis);
    }

    @Test
    public void run() throws InterruptedException {
        // The device's part: every data source handed to a player plays as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ScoreAudioModule module = loadModule();
        // With no -Doptions property, front 3 and back 5 are played.
        Object callback = play(module, System.getProperty("options", "{\"front\":3,\"back\":5}"), 20000);
        System.out.println(callback != null ? callback : "no callback within 20 s");
        // Runs even when no callback came, so the module can release whatever it started.
        module.stopAudio();
    }
}
