/** Stand-in for Cobblemon's ExperienceGroup: the total experience each level takes. */
package com.cobblemon.mod.common.api.pokemon.experience;

import java.util.function.IntUnaryOperator;

public interface ExperienceGroup {
    ExperienceGroup MEDIUM_FAST = of(n -> n * n * n);
    ExperienceGroup SLOW = of(n -> 5 * n * n * n / 4);

    int getExperience(int level);

    default int getLevel(int experience) {
        int level = 1;
        while (level < 1000 && getExperience(level + 1) <= experience) level++;
        return level;
    }

    static ExperienceGroup of(IntUnaryOperator curve) {
        return level -> level <= 1 ? 0 : curve.applyAsInt(level);
    }
}
