/*
 * Builds each audio sink as a DefaultAudioSink with the default processor chain, passing through
 * the float-output and playback-params switches that DefaultRenderersFactory supplies, and keeps a
 * reference to every sink it creates.
 */
package app.player;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个 {@link DefaultRenderersFactory},它创建 {@link DefaultAudioSink}
 * 并保留对所创建的 {@link AudioSink} 实例的引用。
 */
@UnstableApi
public class AudioSinkRenderersFactory extends DefaultRenderersFactory {

    /**
     * Each call to buildAudioSink appends one sink; nothing here removes entries.
     */
    private final List<AudioSink> sinks;

    @OptIn(markerClass = UnstableApi.class)
    public AudioSinkRenderersFactory(Context context) {
        super(context);
        sinks = new ArrayList<>(4);
    }

    @Nullable
    @Override
    protected AudioSink buildAudioSink(
            Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        // The two switches come straight from the caller, so the sink matches the base factory's
        // configuration.
        AudioSink sink = new DefaultAudioSink.Builder(context)
                .setAudioProcessorChain(new DefaultAudioSink.DefaultAudioProcessorChain())
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build();
        sinks.add(sink);
        return sink;
    }
}
