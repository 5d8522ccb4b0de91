/** Stand-in for Minecraft's LoopingAudioStream: a stream that reopens its source when it runs out. */
package net.minecraft.client.sounds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class LoopingAudioStream implements AudioStream {
    private final AudioStreamProvider provider;
    private final BufferedInputStream source;
    private AudioStream stream;

    public LoopingAudioStream(AudioStreamProvider provider, InputStream input) throws IOException {
        this.provider = provider;
        this.source = new BufferedInputStream(input);
        source.mark(Integer.MAX_VALUE);
        this.stream = provider.create(new NoCloseStream(source));
    }

    @Override public AudioFormat getFormat() { return stream.getFormat(); }

    @Override
    public ByteBuffer read(int expectedSize) throws IOException {
        ByteBuffer data = stream.read(expectedSize);
        if (data.hasRemaining()) return data;
        stream.close();
        source.reset();
        stream = provider.create(new NoCloseStream(source));
        return stream.read(expectedSize);
    }

    @Override public void close() throws IOException { stream.close(); source.close(); }

    @FunctionalInterface
    public interface AudioStreamProvider {
        AudioStream create(InputStream input) throws IOException;
    }

    static class NoCloseStream extends java.io.FilterInputStream {
        NoCloseStream(InputStream in) { super(in); }

        @Override public void close() {}
    }
}
