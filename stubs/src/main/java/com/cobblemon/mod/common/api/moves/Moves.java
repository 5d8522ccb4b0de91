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

    // name type category power pp
    private static final String DATA = """
        tackle normal physical 40 35
        ember fire special 40 25
        thundershock electric special 40 30
        armthrust fighting physical 15 20
        barrage normal physical 15 20
        bonerush ground physical 25 10
        bulletseed grass physical 25 30
        cometpunch normal physical 18 15
        doubleslap normal physical 15 10
        furyattack normal physical 15 20
        furyswipes normal physical 18 15
        iciclespear ice physical 25 30
        pinmissile bug physical 25 20
        rockblast rock physical 25 10
        scaleshot dragon physical 25 20
        spikecannon normal physical 20 15
        tailslap normal physical 25 10
        watershuriken water special 15 20
        bonemerang ground physical 50 10
        doublehit normal physical 35 10
        doublekick fighting physical 30 30
        doubleironbash steel physical 60 5
        dragondarts dragon physical 50 10
        dualchop dragon physical 40 15
        dualwingbeat flying physical 40 10
        geargrind steel physical 50 15
        tachyoncutter steel special 50 10
        twinbeam psychic special 40 10
        twineedle bug physical 25 20
        surgingstrikes water physical 25 5
        tripledive water physical 30 10
        triplekick fighting physical 10 10
        tripleaxel ice physical 20 10
        counter fighting physical 0 20
        mirrorcoat psychic special 0 20
        metalburst steel physical 0 10
        comeuppance dark physical 0 10
        shelltrap fire special 150 5
        bide normal physical 0 10
        """;

    static {
        for (String line : DATA.strip().split("\n")) {
            String[] f = line.strip().split(" ");
            DamageCategory category = switch (f[2]) {
                case "physical" -> DamageCategories.INSTANCE.getPHYSICAL();
                case "special" -> DamageCategories.INSTANCE.getSPECIAL();
                default -> DamageCategories.INSTANCE.getSTATUS();
            };
            register(new MoveTemplate(f[0], ElementalTypes.get(f[1]), category, Double.parseDouble(f[3]), Integer.parseInt(f[4])));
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
