/** Stand-in for Cobblemon's StrongBattleAI: picks the strongest usable move against the first standing foe. */
package com.cobblemon.mod.common.battles.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;

public class StrongBattleAI implements BattleAI {
    /**
     * Never read by choose in this stub; Cobblemon's StrongBattleAI uses the skill level to shape
     * its choices.
     */
    private final int skill;

    public StrongBattleAI(int skill) {
        this.skill = skill;
    }

    public int getSkill() { return skill; }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon activeBattlePokemon, PokemonBattle battle, BattleSide aiSide, ShowdownMoveset moveset, boolean forceSwitch) {
        if (forceSwitch) return new DefaultActionResponse();
        if (moveset == null) return PassActionResponse.INSTANCE;
        InBattleMove best = null;
        double bestPower = -1;
        for (InBattleMove move : moveset.getMoves()) {
            if (!move.canBeUsed()) continue;
            MoveTemplate template = Moves.getByName(move.getId());
            double power = template == null ? 0 : template.getPower();
            if (power > bestPower) { best = move; bestPower = power; }
        }
        if (best == null) return new DefaultActionResponse();
        String target = aiSide.getOppositeSide().getActivePokemon().stream()
            .filter(p -> p.getBattlePokemon() != null && p.getBattlePokemon().getHealth() > 0)
            .map(ActiveBattlePokemon::getPNX).findFirst().orElse(null);
        return new MoveActionResponse(best.getId(), target, null);
    }
}
