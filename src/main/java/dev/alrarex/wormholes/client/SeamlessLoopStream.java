package dev.alrarex.wormholes.client;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChunkedSampleByteBuf;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loops one of our music files seamlessly.
 *
 * <p>The first pass plays from the start of the file up to the loop end. The {@code fade} frames decoded just past
 * the loop end are kept, and the decoder is restarted from the marked start of the stream. Every following pass skips
 * to the loop start and blends those kept frames linearly into its first {@code fade} frames, so the wrap has no seam.
 *
 * <p>If the decoder runs out while filling a buffer, it is restarted a limited number of times per read, so a broken
 * file hands back a short buffer instead of spinning forever.
 */
public final class SeamlessLoopStream implements AudioStream {

    private static final Logger LOGGER = LoggerFactory.getLogger("hyperspace_wormholes");

    /** Crossfade length at the wrap, in frames. */
    private static final int FADE = 256;

    /** Decoder restarts allowed within one read before the buffer is handed back as it is. */
    private static final int MAX_RESTARTS_PER_READ = 4;

    /**
     * Loop points in frames, {@code [start, end)}, the crossfade length in frames, and the sample rate the points were
     * measured at. The rate is checked against the decoder.
     */
    public record Loop(long start, long end, int fade, int rate) {
    }

    /** Known loop points, keyed by the sound file's resource location. */
    private static final Map<String, Loop> LOOPS = Map.of(
            "hyperspace_wormholes:sounds/music/usum/ultra_necrozma_battle.ogg",
            new Loop(516096L, 3233405L, FADE, 32728),
            "hyperspace_wormholes:sounds/music/usum/necrozma_fused_battle.ogg",
            new Loop(14336L, 2732000L, FADE, 32728),
            "hyperspace_wormholes:sounds/music/usum/ultra_beast_battle.ogg",
            new Loop(329728L, 2746564L, FADE, 32728),
            "hyperspace_wormholes:sounds/music/za/hoopa_unbound_battle.ogg",
            new Loop(1984000L, 8896000L, FADE, 48000),
            "hyperspace_wormholes:sounds/music/za/hyperspace_lumiose_field.ogg",
            new Loop(528000L, 3792000L, FADE, 48000),
            "hyperspace_wormholes:sounds/music/za/hyperspace_lumiose_field_2.ogg",
            new Loop(0L, 4464000L, FADE, 48000),
            "hyperspace_wormholes:sounds/music/za/hyperspace_special_field.ogg",
            new Loop(288320L, 1872320L, FADE, 48000));

    private final BufferedInputStream input;

    private final Loop loop;

    private final int channels;

    /** The samples decoded just past the loop end, interleaved, blended into the loop start on repeats. */
    private final float[] tail;

    private JOrbisAudioStream decoder;

    /** Samples decoded since the decoder was last started, interleaved across channels. */
    private long position;

    private boolean repeating;

    @Nullable
    private ChunkedSampleByteBuf out;

    public SeamlessLoopStream(InputStream in, Loop loop) throws IOException {
        this.input = new BufferedInputStream(in);
        // The mark never expires, so restart() can reset to the very start after the whole file
        // was read; the buffered stream keeps everything read since the mark in memory.
        this.input.mark(Integer.MAX_VALUE);
        this.decoder = new JOrbisAudioStream(unclosed());
        this.channels = decoder.getFormat()
                .getChannels();
        int rate = Math.round(decoder.getFormat()
                .getSampleRate());
        if (rate != loop.rate()) {
            LOGGER.warn("[music] {} Hz file where its loop points are for {} Hz: looping the whole file instead", rate,
                    loop.rate());
            // Fallback: an end that is never reached plays the whole file, and a zero fade leaves
            // the tail empty and skips the crossfade. Dividing by 4 keeps (end + fade) * channels
            // in read() from overflowing for up to four channels.
            loop = new Loop(0, Long.MAX_VALUE / 4, 0, rate);
        }
        this.loop = loop;
        // One slot per interleaved sample: 256 frames of stereo give 512 floats.
        this.tail = new float[loop.fade() * channels];
    }

    /** The loop for {@code file}, or null for any track without known loop points. */
    @Nullable
    public static Loop loopFor(ResourceLocation file) {
        return LOOPS.get(file.toString());
    }

    @Override
    public AudioFormat getFormat() {
        return decoder.getFormat();
    }

    @Override
    public ByteBuffer read(int expectedSize) throws IOException {
        ChunkedSampleByteBuf buffer = new ChunkedSampleByteBuf(expectedSize + 8192);
        // route() writes into out, which is only set for the length of this call.
        out = buffer;
        int restarts = 0;
        try {
            while (buffer.size() < expectedSize) {
                // position counts interleaved samples, so the end test scales frames by channels.
                // In stereo, with end 3233405 and fade 256, the restart comes at sample 6467322.
                boolean more = decoder.readChunk(this::route);
                // Out of data, or past the loop end and its crossfade tail: start the next pass.
                if (!more || position >= (loop.end() + loop.fade()) * channels) {
                    // Counts restarts within this read only; past the limit the buffer is returned
                    // short, possibly empty.
                    if (++restarts > MAX_RESTARTS_PER_READ) {
                        break;
                    }
                    restart();
                }
            }
        } finally {
            out = null;
        }
        return buffer.get();
    }

    private void route(float sample) {
        long p = position++;
        long frame = p / channels;
        if (frame >= loop.end()) {
            // Past the loop end: keep the first fade frames for the crossfade, play none of it.
            if (frame < loop.end() + loop.fade()) {
                // The index is the sample's offset past the loop end. In stereo, frame end gives 0
                // and 1, and frame end + 255 gives 510 and 511.
                tail[(int) (p - loop.end() * channels)] = sample;
            }
            return;
        }
        // The first pass plays everything before the loop end, intro included.
        if (!repeating) {
            out.accept(sample);
            return;
        }
        // On repeats, everything before the loop start is skipped.
        if (frame < loop.start()) {
            return;
        }
        long into = frame - loop.start();
        if (into < loop.fade()) {
            // Linear crossfade from the kept tail into the loop start.
            float w = (into + 0.5F) / loop.fade();
            // The weight runs from 0.5/fade to (fade - 0.5)/fade, so no crossfaded frame is all
            // tail or all new. The tail index uses the same offset layout, counted from the loop
            // start.
            out.accept(tail[(int) (p - loop.start() * channels)] * (1 - w) + sample * w);
        } else {
            out.accept(sample);
        }
    }

    private void restart() throws IOException {
        decoder.close();
        input.reset();
        decoder = new JOrbisAudioStream(unclosed());
        position = 0;
        // Stays true for the rest of the stream, so every later pass skips to the loop start.
        repeating = true;
    }

    /**
     * The shared input, wrapped so that closing a decoder does not close it; it is reset and decoded again on each
     * restart.
     */
    private InputStream unclosed() {
        return new FilterInputStream(input) {
            @Override
            public void close() {
            }
        };
    }

    @Override
    public void close() throws IOException {
        decoder.close();
        input.close();
    }

}
