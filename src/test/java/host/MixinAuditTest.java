/*
 * Has MixinHost apply every listed mixin once the shared game is up and expects no failures back.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class MixinAuditTest {
    /**
     * Loads every class a listed mixin targets, as Mixin's audit does, after the game has started; with injections
     * counted (MixinSession), a mixin whose target, member or injection point the stand-in lacks is named here.
     */
    @Test
    void everyListedMixinAppliesToItsTarget() {
        // getClass() only forces Game to initialise, which starts the game.
        Game.GAME.getClass();
        assertEquals(List.of(), MixinHost.applyAll());
    }
}
