/** Stand-in for Minecraft's WeighedSoundEvents: the weighted sound files of one sound event. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> sounds = new ArrayList<>();

    public void addSound(Sound sound, int weight) { for (int i = 0; i < weight; i++) sounds.add(sound); }

    /**
     * Empty gives null here; the game returns its empty sound.
     */
    public Sound getSound(RandomSource random) { return sounds.isEmpty() ? null : sounds.get(random.nextInt(sounds.size())); }
}
