/*
 * Speaks a two-number score to a JS caller in one of two ways: it splices bundled wav clips into
 * one cached file, or it streams speech from an online TTS endpoint. playScoreAudio first takes a
 * new sequence number through stopAudioInternal. It then builds the data source on one background
 * thread and passes it to startPlayback, which creates a MediaPlayer and prepares it
 * asynchronously. playSeq and mediaPlayer are shared by the caller thread, the executor and the
 * MediaPlayer listeners, and every access goes through playerLock. Any step whose captured
 * sequence no longer matches drops its player, and results reach JS as a success or fail code.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScoreAudioModule extends UniModule {
    private static final String TAG = "ScoreAudioModule";

    private static final String BAIDU_AK = "YOUR_BAIDU_API_KEY";
    private static final String BAIDU_SK = "YOUR_BAIDU_SECRET_KEY";
    private static final String BAIDU_CUID = "YOUR_BAIDU_CUID";
    /**
     * An absolute 16-bit sample value that some channel of a frame must exceed for trimWavSilence
     * to count the frame as audible.
     */
    private static final int SILENCE_THRESHOLD = 200;
    /**
     * Milliseconds of audio kept on each side of the audible span. At 16000 Hz this is 128 frames.
     */
    private static final int SILENCE_PADDING_MS = 8;

    /**
     * One worker thread, so asset merging and token fetches run one at a time, in submission
     * order, off the calling thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object playerLock = new Object();

    private MediaPlayer mediaPlayer;
    /**
     * Every play or stop request raises this value. Each later async step compares its captured
     * copy against it to learn whether it has been superseded.
     */
    private int playSeq = 0;

    private String baiduAccessToken = "";
    /**
     * Epoch millis after which the cached token is fetched again. The initial 0 forces a fetch on
     * first use.
     */
    private long baiduTokenExpireAt = 0;

    @UniJSMethod(uiThread = false)
    public void playScoreAudio(JSONObject options, UniJSCallback callback) {
        // Null options act as an empty object, so both scores read as 0 and the text falls back to
        // "0", the separator, "0".
        JSONObject opts = options != null ? options : new JSONObject();
        final int front = opts.getIntValue("front");
        final int back = opts.getIntValue("back");
        final boolean forceBaidu = opts.getBooleanValue("forceBaidu");
        final String appId = opts.getString("appId");
        final String text = safeText(opts.getString("text"), front, back);
        // Bundled wav clips only cover scores up to 36; anything else goes through online TTS
        final boolean useBaidu = forceBaidu || front > 36 || back > 36;
        // Stopping and taking the sequence number before queuing the work lets a later call
        // supersede this one, even while this source is still being built.
        final int seq = stopAudioInternal();

        executor.execute(() -> {
            try {
                String dataSource = useBaidu
                        ? buildBaiduTtsUrl(text)
                        : buildMergedScoreWavPath(front, back, appId);
                startPlayback(dataSource, seq, callback);
            } catch (Exception e) {
                Log.e(TAG, "playScoreAudio failed", e);
                // Failures of a superseded request are only logged and never reach the callback.
                if (seq == getPlaySeq()) {
                    sendError(callback, e.getMessage());
                }
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void stopAudio() {
        stopAudioInternal();
    }

    /**
     * Runs on the executor thread. It returns without reporting when the request was superseded
     * while its source was being built. Otherwise it publishes a new player and leaves starting
     * and reporting to the listeners.
     */
    private void startPlayback(String dataSource, int seq, UniJSCallback callback) {
        synchronized (playerLock) {
            if (seq != playSeq) {
                return;
            }
        }

        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(dataSource);
            // A player that was stopped or replaced during preparation is released here instead of
            // started.
            player.setOnPreparedListener(mp -> {
                synchronized (playerLock) {
                    if (seq != playSeq || mediaPlayer != mp) {
                        releasePlayer(mp);
                        return;
                    }
                }
                try {
                    mp.start();
                    sendSuccess(callback);
                } catch (Exception startError) {
                    Log.e(TAG, "media player start failed", startError);
                    synchronized (playerLock) {
                        if (mediaPlayer == mp) {
                            mediaPlayer = null;
                        }
                    }
                    releasePlayer(mp);
                    sendError(callback, startError.getMessage());
                }
            });
            // The field is cleared only if it still holds this player, so a newer player set by a
            // later request is left alone.
            player.setOnCompletionListener(mp -> {
                synchronized (playerLock) {
                    if (mediaPlayer == mp) {
                        mediaPlayer = null;
                    }
                }
                releasePlayer(mp);
            });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "media player error what=" + what + " extra=" + extra);
                synchronized (playerLock) {
                    if (mediaPlayer == mp) {
                        mediaPlayer = null;
                    }
                }
                releasePlayer(mp);
                if (seq == getPlaySeq()) {
                    sendError(callback, "audio play error");
                }
                return true;
            });

            // The sequence check and the publish happen under one lock. A concurrent
            // stopAudioInternal therefore either finds and releases this player, or has already
            // raised playSeq so that the player is released here.
            synchronized (playerLock) {
                if (seq != playSeq) {
                    releasePlayer(player);
                    return;
                }
                mediaPlayer = player;
            }
            player.prepareAsync();
        } catch (Exception e) {
            synchronized (playerLock) {
                if (mediaPlayer == player) {
                    mediaPlayer = null;
                }
            }
            releasePlayer(player);
            // Rethrown so that the catch in playScoreAudio logs it and reports it when the request
            // is still current.
            throw new RuntimeException(e);
        }
    }

    /**
     * Raises playSeq, detaches the current player and releases it under the lock, and returns the
     * new sequence for the caller to capture.
     */
    private int stopAudioInternal() {
        synchronized (playerLock) {
            playSeq += 1;
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            releasePlayer(player);
            return playSeq;
        }
    }

    private int getPlaySeq() {
        synchronized (playerLock) {
            return playSeq;
        }
    }

    /**
     * Each teardown step has its own try, so a failure in stop or reset, for example on a player
     * that never started, still reaches release.
     */
    private void releasePlayer(MediaPlayer player) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        try {
            player.reset();
        } catch (Exception ignored) {
        }
        try {
            player.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Produces one wav per front/back pair in the cache directory. A later request for the same
     * pair reuses that file instead of merging again.
     */
    private String buildMergedScoreWavPath(int front, int back, String appId) throws IOException {
        Context context = getSafeContext();
        AssetManager assetManager = context.getAssets();
        String resolvedAppId = !TextUtils.isEmpty(appId) ? appId : resolveAppId(assetManager);
        if (TextUtils.isEmpty(resolvedAppId)) {
            throw new IOException("app id not found");
        }

        File cacheDir = new File(context.getCacheDir(), "score_audio_cache");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("create cache dir failed");
        }
        File output = new File(cacheDir, "score_trim_v2_" + front + "_" + back + ".wav");
        // Only a file longer than the 44-byte header, meaning one that holds some audio data,
        // counts as a usable cached result.
        if (output.exists() && output.length() > 44) {
            return output.getAbsolutePath();
        }

        // Played in this order: the front score clip, then the bi clip, then the back score clip.
        String[] assetPaths = new String[] {
                "apps/" + resolvedAppId + "/www/static/wav/" + front + ".wav",
                "apps/" + resolvedAppId + "/www/static/wav/bi.wav",
                "apps/" + resolvedAppId + "/www/static/wav/" + back + ".wav"
        };

        mergeWavAssets(assetManager, assetPaths, output);
        return output.getAbsolutePath();
    }

    /**
     * Reads and trims each clip, then writes a single header followed by every clip's data. Only
     * the first clip's header is kept, so all clips are taken to share its format. Example:
     * trimmed data of 1000, 500 and 800 bytes gives a data size of 2300 and a RIFF size of 2336.
     */
    private void mergeWavAssets(AssetManager assetManager, String[] assetPaths, File outputFile) throws IOException {
        byte[][] wavBuffers = new byte[assetPaths.length][];
        int totalDataLength = 0;
        byte[] headerTemplate = null;

        for (int i = 0; i < assetPaths.length; i++) {
            wavBuffers[i] = readAssetBytes(assetManager, assetPaths[i]);
            // A clip of 44 bytes or fewer has no data after the header and is rejected.
            if (wavBuffers[i].length <= 44) {
                throw new IOException("invalid wav asset: " + assetPaths[i]);
            }
            wavBuffers[i] = trimWavSilence(wavBuffers[i]);
            if (headerTemplate == null) {
                headerTemplate = Arrays.copyOf(wavBuffers[i], 44);
            }
            totalDataLength += wavBuffers[i].length - 44;
        }

        if (headerTemplate == null) {
            throw new IOException("wav header template missing");
        }

        // Reuse the first clip's 44-byte header, patching RIFF and data chunk sizes
        writeIntLE(headerTemplate, 4, 36 + totalDataLength);
        writeIntLE(headerTemplate, 40, totalDataLength);

        try (FileOutputStream fos = new FileOutputStream(outputFile, false)) {
            fos.write(headerTemplate);
            for (byte[] buffer : wavBuffers) {
                fos.write(buffer, 44, buffer.length - 44);
            }
            fos.flush();
        }
    }

    /**
     * Reads a whole asset into memory in 4 KB chunks.
     */
    private byte[] readAssetBytes(AssetManager assetManager, String assetPath) throws IOException {
        try (InputStream inputStream = assetManager.open(assetPath);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        }
    }

    /**
     * Writes the low byte first. For example, 2336 (0x920) becomes the bytes 0x20, 0x09, 0x00,
     * 0x00.
     */
    private void writeIntLE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xff);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xff);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    // Cuts leading and trailing silence from 16-bit PCM wav data, keeping a small padding
    private byte[] trimWavSilence(byte[] wavBytes) {
        // Null input, or input of header size or less, is returned unchanged.
        if (wavBytes == null || wavBytes.length <= 44) {
            return wavBytes;
        }

        // Fields are read at the fixed offsets of a canonical 44-byte header, and the data is
        // taken to start at byte 44.
        int channels = readShortLE(wavBytes, 22);
        int sampleRate = readIntLE(wavBytes, 24);
        int bitsPerSample = readShortLE(wavBytes, 34);
        int blockAlign = readShortLE(wavBytes, 32);
        // Any input that is not 16-bit PCM with a sane format is returned untrimmed.
        if (channels <= 0 || sampleRate <= 0 || bitsPerSample != 16 || blockAlign <= 0) {
            return wavBytes;
        }

        int dataOffset = 44;
        int dataLength = wavBytes.length - dataOffset;
        if (dataLength <= blockAlign) {
            return wavBytes;
        }

        // A trailing partial frame falls outside frameCount and is dropped from the trimmed copy.
        int frameCount = dataLength / blockAlign;
        int firstFrame = -1;
        int lastFrame = -1;

        for (int frame = 0; frame < frameCount; frame++) {
            int frameOffset = dataOffset + frame * blockAlign;
            if (isFrameAudible(wavBytes, frameOffset, channels, SILENCE_THRESHOLD)) {
                if (firstFrame < 0) {
                    firstFrame = frame;
                }
                lastFrame = frame;
            }
        }

        // A clip with no audible frame is returned as is, not emptied.
        if (firstFrame < 0 || lastFrame < 0) {
            return wavBytes;
        }

        // Example: at 16000 Hz, padding is 128 frames. Audible frames 2000..7000 of 10000 widen to
        // 1872..7128, which is 5257 frames, or 10514 bytes for mono. The max keeps at least one
        // frame at very low rates.
        int paddingFrames = Math.max(1, sampleRate * SILENCE_PADDING_MS / 1000);
        firstFrame = Math.max(0, firstFrame - paddingFrames);
        lastFrame = Math.min(frameCount - 1, lastFrame + paddingFrames);

        int trimmedDataOffset = dataOffset + firstFrame * blockAlign;
        int trimmedDataLength = (lastFrame - firstFrame + 1) * blockAlign;
        byte[] trimmed = new byte[dataOffset + trimmedDataLength];
        System.arraycopy(wavBytes, 0, trimmed, 0, dataOffset);
        System.arraycopy(wavBytes, trimmedDataOffset, trimmed, dataOffset, trimmedDataLength);
        // The trimmed copy gets its own RIFF and data sizes, so the merge step can read its length
        // from the array.
        writeIntLE(trimmed, 4, 36 + trimmedDataLength);
        writeIntLE(trimmed, 40, trimmedDataLength);
        return trimmed;
    }

    /**
     * Takes 2 bytes per channel sample. A sample that would run past the buffer makes the frame
     * count as silent.
     */
    private boolean isFrameAudible(byte[] wavBytes, int frameOffset, int channels, int threshold) {
        for (int ch = 0; ch < channels; ch++) {
            int sampleOffset = frameOffset + ch * 2;
            if (sampleOffset + 1 >= wavBytes.length) {
                return false;
            }
            // The cast sign-extends the value. The bytes 0x38, 0xFF give -200, whose absolute
            // value of 200 does not exceed the threshold, so the sample is silent.
            short sample = (short) readShortLE(wavBytes, sampleOffset);
            if (Math.abs(sample) > threshold) {
                return true;
            }
        }
        return false;
    }

    private int readShortLE(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8);
    }

    private int readIntLE(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff)
                | ((buffer[offset + 1] & 0xff) << 8)
                | ((buffer[offset + 2] & 0xff) << 16)
                | ((buffer[offset + 3] & 0xff) << 24);
    }

    /**
     * Picks the asset app directory that starts with the prefix, or else the first entry listed.
     * With no entries it returns an empty string, which the caller turns into an IOException.
     */
    private String resolveAppId(AssetManager assetManager) throws IOException {
        String[] appDirs = assetManager.list("apps");
        if (appDirs == null || appDirs.length == 0) {
            return "";
        }
        for (String dir : appDirs) {
            if (!TextUtils.isEmpty(dir) && dir.startsWith("__UNI__")) {
                return dir;
            }
        }
        return appDirs[0];
    }

    /**
     * Synchronized, so that concurrent calls neither fetch the token twice nor see a half-updated
     * token and expiry.
     */
    private synchronized String buildBaiduTtsUrl(String text) throws Exception {
        long now = System.currentTimeMillis();
        if (!TextUtils.isEmpty(baiduAccessToken) && now < baiduTokenExpireAt) {
            return buildBaiduAudioUrl(text, baiduAccessToken);
        }

        // The token endpoint can be overridden through a system property, and the credentials are
        // appended as query parameters.
        String tokenUrl = System.getProperty("scoreaudio.baiduTokenUrl", "https://aip.baidubce.com/oauth/2.0/token")
                + "?grant_type=client_credentials"
                + "&client_id=" + BAIDU_AK
                + "&client_secret=" + BAIDU_SK;

        String response = httpGet(tokenUrl);
        JSONObject jsonObject = JSONObject.parseObject(response);
        String token = jsonObject.getString("access_token");
        // expires_in is in seconds. A missing field reads as 0, which falls to the 30-second floor
        // below.
        long expiresIn = jsonObject.getLongValue("expires_in");
        if (TextUtils.isEmpty(token)) {
            throw new IOException("baidu token empty");
        }

        baiduAccessToken = token;
        // Expire the cached token a minute early, but keep it for at least 30 seconds
        baiduTokenExpireAt = now + Math.max(1000L * expiresIn - 60000L, 30000L);
        return buildBaiduAudioUrl(text, token);
    }

    private String buildBaiduAudioUrl(String text, String token) throws Exception {
        // Empty text is defaulted again here, to "0", the separator, "0".
        String safeText = safeText(text, 0, 0);
        // The TTS endpoint expects the text to be URL-encoded twice
        String tex = URLEncoder.encode(URLEncoder.encode(safeText, "UTF-8"), "UTF-8");
        return "https://tsn.baidu.com/text2audio"
                + "?tex=" + tex
                + "&lan=zh"
                + "&cuid=" + URLEncoder.encode(BAIDU_CUID, "UTF-8")
                + "&ctp=1"
                + "&tok=" + URLEncoder.encode(token, "UTF-8")
                + "&spd=5"
                + "&pit=5"
                + "&vol=15"
                + "&per=4194"
                + "&aue=3";
    }

    /**
     * Reads the whole body as UTF-8 whether the status is 2xx or not. A non-2xx status is thrown
     * as an IOException carrying its body, and the connection is always disconnected.
     */
    private String httpGet(String urlString) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();

            int code = connection.getResponseCode();
            // On a non-2xx status the body comes from the error stream, which can be null, so it
            // is checked below.
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (stream == null) {
                throw new IOException("http response stream empty");
            }

            try (InputStream inputStream = stream;
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                String response = outputStream.toString("UTF-8");
                if (code < 200 || code >= 300) {
                    throw new IOException("http " + code + ": " + response);
                }
                return response;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Throws IOException when no SDK instance or context is attached, so playScoreAudio reports
     * the problem through the callback. It returns the application context of that context.
     */
    private Context getSafeContext() throws IOException {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            throw new IOException("context unavailable");
        }
        return mUniSDKInstance.getContext().getApplicationContext();
    }

    /**
     * Returns the given text unchanged when it is non-empty. Otherwise it joins the two scores
     * with a separator character.
     */
    private String safeText(String text, int front, int back) {
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        return front + "比" + back;
    }

    /**
     * Does nothing when the caller passed no callback.
     */
    private void sendSuccess(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("code", "success");
        callback.invoke(result);
    }

    private void sendError(UniJSCallback callback, String message) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("code", "fail");
        // A null or empty message is replaced with a generic one, so the fail result always
        // carries text.
        result.put("message", TextUtils.isEmpty(message) ? "native audio error" : message);
        callback.invoke(result);
    }
}
