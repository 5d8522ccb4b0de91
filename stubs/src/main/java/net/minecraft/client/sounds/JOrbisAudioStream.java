/** Stand-in for Minecraft's JOrbisAudioStream: reads the Ogg Vorbis header for the format; decoding sound is not rebuilt, so it yields no samples. */
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final InputStream input;
    private final AudioFormat format;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        DataInputStream in = new DataInputStream(input);
        byte[] page = new byte[27];
        in.readFully(page);
        if (page[0] != 'O' || page[1] != 'g' || page[2] != 'g' || page[3] != 'S') throw new IOException("Not an Ogg stream");
        in.skipNBytes(page[26] & 255);
        byte[] id = new byte[16];
        in.readFully(id);
        if (id[0] != 1 || id[1] != 'v') throw new IOException("Missing Vorbis identification header");
        int channels = id[11] & 255;
        int rate = (id[12] & 255) | (id[13] & 255) << 8 | (id[14] & 255) << 16 | (id[15] & 255) << 24;
        format = new AudioFormat(rate, 16, channels, true, false);
    }

    @Override public AudioFormat getFormat() { return format; }

    /**
     * Decodes nothing and reports the end at once, unlike the game.
     */
    public boolean readChunk(FloatConsumer output) throws IOException { return false; }

    /**
     * Always empty, where the game returns decoded 16-bit PCM.
     */
    @Override public ByteBuffer read(int expectedSize) throws IOException { return ByteBuffer.allocateDirect(0); }

    @Override public void close() throws IOException { input.close(); }
}
