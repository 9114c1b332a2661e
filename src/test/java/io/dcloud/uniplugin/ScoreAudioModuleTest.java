/*
 * Checks ScoreAudioModule end to end against bundled wav assets and a local token server. setUp
 * records every data source the shadow player is handed and points the module at the server
 * through the scoreaudio.baiduTokenUrl system property. Each test then compares the module's
 * callback, and the merged file or URL the player got, with what the helpers rebuild from the same
 * assets. One server serves the whole class, so tokens pile up across tests, and tests compare
 * against counts taken before they play. The wav helpers assume the 44-byte canonical header, with
 * sizes at offsets 4 and 40 and the sample rate at 24.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import baidu.TokenServer;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScoreAudioModuleTest {
    /**
     * The default folder; CLIPS is used only when the options carry appId TestClips.
     */
    private static final String DEMO = "apps/__UNI__SCOREDEMO/www/static/wav/";
    private static final String CLIPS = "apps/TestClips/www/static/wav/";
    private static TokenServer tokenServer;

    /**
     * JUnit builds a new instance per test, so this list starts empty for every test.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    private ScoreAudioModule module;

    @BeforeClass
    public static void startTokenServer() throws IOException {
        // Port 0 lets the system pick a free port; port() reports which one.
        tokenServer = new TokenServer(0);
    }

    @AfterClass
    public static void stopTokenServer() {
        tokenServer.stop();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Set before loadModule on every test, which also undoes the override in
        // tokenErrorStatusFailsWithTheServersReply.
        System.setProperty("scoreaudio.baiduTokenUrl", "http://localhost:" + tokenServer.port() + TokenServer.TOKEN_PATH);
        module = ScoreAudioExample.loadModule();
    }

    private JSONObject play(String options) throws InterruptedException {
        return (JSONObject) ScoreAudioExample.play(module, options, 10000);
    }

    private static byte[] asset(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private static int intAt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The samples of a mono 16-bit clip from 8 ms before its first to 8 ms after its last sample over 200. */
    private static byte[] trimmedData(byte[] wav) {
        // Data is taken to start right after the 44-byte header; a trailing odd byte is dropped.
        short[] samples = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int first = 0;
        // These scans have no bound, so only clips with at least one sample over 200 may be passed
        // in.
        while (Math.abs(samples[first]) <= 200) {
            first++;
        }
        int last = samples.length - 1;
        while (Math.abs(samples[last]) <= 200) {
            last--;
        }
        // Offset 24 holds the sample rate: at 16000 Hz the padding is 16000 * 8 / 1000 = 128
        // samples on each side, clamped to the clip.
        int padding = intAt(wav, 24) * 8 / 1000;
        first = Math.max(0, first - padding);
        last = Math.min(samples.length - 1, last + padding);
        // The end offset is exclusive, so adding 2 keeps the last sample's two bytes.
        return Arrays.copyOfRange(wav, 44 + first * 2, 44 + last * 2 + 2);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** The merged file handed to the player, after checking its patched sizes and the first clip's format. */
    private byte[] playedWavData(String name, byte[] firstClip) throws IOException {
        File merged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "score_audio_cache/" + name);
        // Exactly one source may have been played, and it must be the merged file in the cache
        // folder.
        assertEquals(List.of(DataSource.toDataSource(merged.getAbsolutePath())), played);
        byte[] wav = Files.readAllBytes(merged.toPath());
        // The RIFF size at 4 counts everything after its own 8 bytes; the data size at 40 counts
        // everything after the header.
        assertEquals(wav.length - 8, intAt(wav, 4));
        assertEquals(wav.length - 44, intAt(wav, 40));
        // Bytes 8 to 40 (the WAVE tag and fmt chunk) must match the first clip's.
        assertArrayEquals(Arrays.copyOfRange(firstClip, 8, 40), Arrays.copyOfRange(wav, 8, 40));
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    private String playedUrl() {
        assertEquals(1, played.size());
        // The URL is read from the private dataSource field of Robolectric's DataSource.
        return ReflectionHelpers.getField(played.get(0), "dataSource");
    }

    private static String twiceEncoded(String text) throws IOException {
        // The module's tex parameter is expected to be percent-encoded twice, so each % of the
        // first pass becomes %25.
        return URLEncoder.encode(URLEncoder.encode(text, "UTF-8"), "UTF-8");
    }

    @Test
    public void playJoinsTrimmedBundledClipsOfTheUniAppFolder() throws Exception {
        // The expected order is front clip, bi.wav, then back clip, each trimmed; the cache name
        // carries both scores.
        assertEquals("success", play("{\"front\":1,\"back\":2}").getString("code"));

        byte[] one = asset(DEMO + "1.wav");
        byte[] expected = concat(trimmedData(one), trimmedData(asset(DEMO + "bi.wav")), trimmedData(asset(DEMO + "2.wav")));
        assertArrayEquals(expected, playedWavData("score_trim_v2_1_2.wav", one));
    }

    @Test
    public void stopRightAfterPlayLeavesNoCallback() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        module.playScoreAudio(JSONObject.parseObject("{\"front\":7,\"back\":8}"), result::set);
        // Stopping at once must suppress the answer, so a full second of looper running still
        // yields null.
        module.stopAudio();
        assertNull(ScoreAudioExample.awaitCallback(result, 1000));
    }

    @Test
    public void appIdFolderWinsAndOnlyAudible16BitClipsAreTrimmed() throws Exception {
        assertEquals("success", play("{\"front\":3,\"back\":4,\"appId\":\"TestClips\"}").getString("code"));

        // 3.wav stays under the threshold throughout and 4.wav is 8-bit: both are kept whole.
        byte[] silent = asset(CLIPS + "3.wav");
        byte[] eightBit = asset(CLIPS + "4.wav");
        byte[] expected = concat(Arrays.copyOfRange(silent, 44, silent.length),
                trimmedData(asset(CLIPS + "bi.wav")), Arrays.copyOfRange(eightBit, 44, eightBit.length));
        assertArrayEquals(expected, playedWavData("score_trim_v2_3_4.wav", silent));
    }

    @Test
    public void missingOrEmptyClipsFail() throws Exception {
        // 6.wav is absent from TestClips, while 5.wav holds only a header; neither may reach the
        // player.
        JSONObject missing = play("{\"front\":3,\"back\":6,\"appId\":\"TestClips\"}");
        assertEquals("fail", missing.getString("code"));
        assertTrue(missing.getString("message").contains("6.wav"));

        JSONObject headerOnly = play("{\"front\":5,\"back\":3,\"appId\":\"TestClips\"}");
        assertEquals("fail", headerOnly.getString("code"));
        assertEquals("invalid wav asset: " + CLIPS + "5.wav", headerOnly.getString("message"));
        assertTrue(played.isEmpty());
    }

    @Test
    public void scoreOver36PlaysOnlineSpeechWithIssuedToken() throws Exception {
        // Tokens from earlier tests stay in the list, so the count is taken first.
        int before = tokenServer.issued.size();
        assertEquals("success", play("{\"front\":40,\"back\":38}").getString("code"));

        String url = playedUrl();
        assertEquals(before + 1, tokenServer.issued.size());
        // A score over 36 goes to online speech with the text "40比38" instead of bundled clips.
        assertTrue(url, url.startsWith("https://tsn.baidu.com/text2audio?tex=" + twiceEncoded("40比38") + "&"));
        assertTrue(url, url.contains("&tok=" + tokenServer.issued.get(before) + "&"));
    }

    @Test
    public void forceBaiduSpeaksTextAndReusesTheCachedToken() throws Exception {
        // The first play fetches a token that the module is then expected to keep.
        play("{\"front\":40,\"back\":38}");
        String token = tokenServer.issued.get(tokenServer.issued.size() - 1);
        played.clear();

        assertEquals("success", play("{\"front\":2,\"back\":1,\"forceBaidu\":true,\"text\":\"二比一\"}").getString("code"));
        String url = playedUrl();
        assertTrue(url, url.contains("?tex=" + twiceEncoded("二比一") + "&"));
        assertTrue(url, url.contains("&tok=" + token + "&"));
        // The last issued token is unchanged, so the second play made no token request.
        assertEquals(token, tokenServer.issued.get(tokenServer.issued.size() - 1));
    }

    @Test
    public void tokenErrorStatusFailsWithTheServersReply() throws Exception {
        // An unknown path makes the server answer 400, whose body the module passes on after "http
        // 400: ".
        System.setProperty("scoreaudio.baiduTokenUrl", "http://localhost:" + tokenServer.port() + "/nope");
        JSONObject result = play("{\"front\":40,\"back\":38}");
        assertEquals("fail", result.getString("code"));
        assertTrue(result.getString("message"), result.getString("message").startsWith("http 400: {\"error\":"));
    }
}
