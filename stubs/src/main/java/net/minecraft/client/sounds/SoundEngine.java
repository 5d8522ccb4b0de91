/** Stand-in for Minecraft's SoundEngine: records the sounds played (each gets a channel), ticks tickable ones and stops them; nothing is heard. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    private final SoundManager soundManager;
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    private final ChannelAccess channelAccess = new ChannelAccess();
    public final List<SoundInstance> played = new ArrayList<>();
    private boolean loaded = true;

    public SoundEngine(SoundManager soundManager) { this.soundManager = soundManager; }

    public void play(SoundInstance sound) {
        // Unlike the game, a sound with no sounds.json entry is still played (recorded) so the caller's state holds.
        sound.resolve(soundManager);
        if (!sound.canPlaySound() || (sound.getVolume() <= 0 && !sound.canStartSilent())) return;
        played.add(sound);
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle();
        handle.execute(c -> { c.setVolume(calculateVolume(sound)); c.play(); });
        instanceToChannel.put(sound, handle);
        if (sound instanceof TickableSoundInstance t) tickingSounds.add(t);
    }

    /**
     * Clamps the instance volume alone; the game also multiplies by the player's setting for the
     * sound's source.
     */
    private float calculateVolume(SoundInstance sound) { return Math.max(0, Math.min(1, sound.getVolume())); }

    public boolean isActive(SoundInstance sound) { return instanceToChannel.containsKey(sound); }

    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) handle.execute(c -> c.stop());
        tickingSounds.remove(sound);
    }

    public void stop(ResourceLocation id, SoundSource source) {
        for (SoundInstance s : new ArrayList<>(instanceToChannel.keySet()))
            if ((source == null || s.getSource() == source) && (id == null || id.equals(s.getLocation()))) stop(s);
    }

    public void stopAll() { for (SoundInstance s : new ArrayList<>(instanceToChannel.keySet())) stop(s); }

    public void tick(boolean paused) {
        if (paused) return;
        for (TickableSoundInstance sound : new ArrayList<>(tickingSounds)) {
            if (!isActive(sound)) continue;
            sound.tick();
            if (sound.isStopped()) stop(sound);
            else instanceToChannel.get(sound).execute(c -> c.setVolume(calculateVolume(sound)));
        }
        // Non-looping, non-tickable sounds end on the next unpaused tick; the game keeps them
        // until their channel finishes.
        for (SoundInstance s : new ArrayList<>(instanceToChannel.keySet()))
            if (!s.isLooping() && !(s instanceof TickableSoundInstance)) stop(s);
    }
}
