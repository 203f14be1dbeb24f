package radio.australia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.MediaFormat;
import android.os.Looper;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers shared by the tests: waiting on work of other threads, and the player's broadcasts.
 */
public final class TestSupport {

    /**
     * Idles the main looper in steps of 20 ms of clock time until the condition holds; fails after the seconds.
     */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The application with other assets: pairs of a file name and its text, packed in an APK.
     */
    public static Context withAssets(String... namesAndTexts) throws Exception {
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/" + namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /**
     * Gives the player an MP3 decoder that turns each frame into silence, so that a stream's
     * audio track is played and its position moves. ExoPlayer's decoder cache outlives
     * Robolectric's reset, so it is cleared first.
     */
    public static void addMp3Decoder() {
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat format = MediaFormat.createAudioFormat(MimeTypes.AUDIO_MPEG, 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).build()).build());
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 4608, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[Math.min(out.remaining(), 4608)]);
        }));
    }

    /**
     * Records the KEY_ACTION suffix of each ACTION_BROADCAST_PLAYER, and the last "value".
     */
    public static class PlayerBroadcasts extends BroadcastReceiver {
        public final List<String> actions = new ArrayList<>();
        public final List<Object> values = new ArrayList<>();

        public PlayerBroadcasts() {
            Context context = RuntimeEnvironment.getApplication();
            context.registerReceiver(this, new IntentFilter(context.getPackageName() + ".action.ACTION_BROADCAST_PLAYER"),
                    Context.RECEIVER_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            actions.add(intent.getStringExtra("KEY_ACTION"));
            values.add(intent.getExtras().get("value"));
        }

        public boolean has(String action) {
            return actions.contains(".action." + action);
        }
    }
}
