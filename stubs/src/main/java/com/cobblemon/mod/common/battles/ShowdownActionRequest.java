/** Stand-in for Cobblemon's ShowdownActionRequest: what Showdown asks an actor to choose. */
package com.cobblemon.mod.common.battles;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function3;

public class ShowdownActionRequest {
    private final boolean wait;
    private final List<ShowdownMoveset> active;
    private final List<Boolean> forceSwitch;

    public ShowdownActionRequest(boolean wait, List<ShowdownMoveset> active, List<Boolean> forceSwitch) {
        this.wait = wait;
        this.active = active;
        this.forceSwitch = forceSwitch;
    }

    public boolean getWait() { return wait; }
    public List<ShowdownMoveset> getActive() { return active; }
    public List<Boolean> getForceSwitch() { return forceSwitch; }

    public List<ShowdownActionResponse> iterate(List<ActiveBattlePokemon> activePokemon,
            Function3<ActiveBattlePokemon, ShowdownMoveset, Boolean, ShowdownActionResponse> choose) {
        List<ShowdownActionResponse> responses = new ArrayList<>();
        for (int i = 0; i < activePokemon.size(); i++) {
            boolean forced = i < forceSwitch.size() && forceSwitch.get(i);
            ShowdownMoveset moveset = active != null && i < active.size() ? active.get(i) : null;
            responses.add(forced || moveset != null ? choose.invoke(activePokemon.get(i), moveset, forced) : PassActionResponse.INSTANCE);
        }
        return responses;
    }
}
