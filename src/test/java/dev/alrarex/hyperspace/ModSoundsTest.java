/*
 * Checks that the five music sound events come out in a fixed order of ids. It also checks that
 * each song, and the wall bump, is the very instance the sound event registry returns for its
 * location.
 */
package dev.alrarex.hyperspace;

import static org.junit.jupiter.api.Assertions.*;

import host.Game;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import org.junit.jupiter.api.Test;

class ModSoundsTest {
    @Test
    void theSongsAndTheWallBumpAreRegisteredUnderTheirIds() {
        // Reading Game.GAME forces Game's class to initialise before any registry is looked up.
        Game.GAME.getClass();
        assertEquals(List.of("music.hyperspace", "music.dream_az", "music.hyperspace_lumiose_field",
                "music.hyperspace_lumiose_field_2", "music.hyperspace_special_field"),
                ModSounds.HYPERSPACE_SONGS.stream().map(sound -> sound.getLocation().getPath()).toList());
        // assertSame, not assertEquals, so a second equal event registered under the same id would
        // fail the check.
        for (SoundEvent sound : ModSounds.HYPERSPACE_SONGS) assertSame(sound, BuiltInRegistries.SOUND_EVENT.get(sound.getLocation()));
        assertSame(ModSounds.WALL_BUMP, BuiltInRegistries.SOUND_EVENT.get(Hyperspace.id("hyperspace.wall_bump")));
    }
}
