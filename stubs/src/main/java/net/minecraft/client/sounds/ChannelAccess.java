/** Stand-in for Minecraft's ChannelAccess: hands out channels; a handle runs work on its channel. */
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

public class ChannelAccess {
    public ChannelHandle createHandle() { return new ChannelHandle(new Channel()); }

    public static class ChannelHandle {
        private final Channel channel;

        public ChannelHandle(Channel channel) { this.channel = channel; }

        /**
         * Runs immediately here; the game queues it instead.
         */
        public void execute(Consumer<Channel> task) { task.accept(channel); }
    }
}
