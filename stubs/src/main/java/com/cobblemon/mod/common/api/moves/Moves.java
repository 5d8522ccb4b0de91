/** Stand-in for Cobblemon's Moves object: the move templates by name, seeded with the moves the mod and its data name and those the species stand-ins learn. */
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Moves {
    public static final Moves INSTANCE = new Moves();
    private static final Map<String, MoveTemplate> templates = new LinkedHashMap<>();

    // name type category power pp target (as Showdown names whom it aims at)
    private static final String DATA = """
        tackle normal physical 40 35 normal
        ember fire special 40 25 normal
        thundershock electric special 40 30 normal
        armthrust fighting physical 15 20 normal
        barrage normal physical 15 20 normal
        bonerush ground physical 25 10 normal
        bulletseed grass physical 25 30 normal
        cometpunch normal physical 18 15 normal
        doubleslap normal physical 15 10 normal
        furyattack normal physical 15 20 normal
        furyswipes normal physical 18 15 normal
        iciclespear ice physical 25 30 normal
        pinmissile bug physical 25 20 normal
        rockblast rock physical 25 10 normal
        scaleshot dragon physical 25 20 normal
        spikecannon normal physical 20 15 normal
        tailslap normal physical 25 10 normal
        watershuriken water special 15 20 normal
        bonemerang ground physical 50 10 normal
        doublehit normal physical 35 10 normal
        doublekick fighting physical 30 30 normal
        doubleironbash steel physical 60 5 normal
        dragondarts dragon physical 50 10 normal
        dualchop dragon physical 40 15 normal
        dualwingbeat flying physical 40 10 normal
        geargrind steel physical 50 15 normal
        tachyoncutter steel special 50 10 normal
        twinbeam psychic special 40 10 normal
        twineedle bug physical 25 20 normal
        surgingstrikes water physical 25 5 normal
        tripledive water physical 30 10 normal
        triplekick fighting physical 10 10 normal
        tripleaxel ice physical 20 10 normal
        counter fighting physical 0 20 scripted
        mirrorcoat psychic special 0 20 scripted
        metalburst steel physical 0 10 scripted
        comeuppance dark physical 0 10 scripted
        shelltrap fire special 150 5 allAdjacentFoes
        bide normal physical 0 10 self
        """;

    static {
        // This stub holds only this fixed list, unlike Cobblemon, which loads every move from its
        // data at runtime.
        for (String line : DATA.strip().split("\n")) {
            String[] f = line.strip().split(" ");
            DamageCategory category = switch (f[2]) {
                case "physical" -> DamageCategories.INSTANCE.getPHYSICAL();
                case "special" -> DamageCategories.INSTANCE.getSPECIAL();
                default -> DamageCategories.INSTANCE.getSTATUS();
            };
            register(new MoveTemplate(f[0], ElementalTypes.get(f[1]), category, Double.parseDouble(f[3]), Integer.parseInt(f[4]), f[5]));
        }
    }

    private Moves() {}

    public static MoveTemplate getByName(String name) {
        return templates.get(name.toLowerCase(Locale.ROOT));
    }

    public static void register(MoveTemplate template) {
        templates.put(template.getName(), template);
    }
}
