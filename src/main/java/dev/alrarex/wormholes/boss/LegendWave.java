package dev.alrarex.wormholes.boss;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleSwitchPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;

import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.network.BossHudPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/** Several legendaries fight the players at once: each has its own Showdown pool in {@link ShowdownPool#wave}, with HP scaled by the number of trainers. Each trainer in battle gets copies of every legendary still standing, and the wave keeps their HP bars matched to the pools. */
public final class LegendWave {
    private static final int AI_SKILL = 5;
    private final Boss boss;
    private final List<PokemonEntity> legends;
    /** One Showdown pool id per legendary. */
    private final List<String> pools = new ArrayList<>();
    private final Map<UUID, Fighter> fighters = new LinkedHashMap<>();
    private final Map<UUID, List<BossHudPayload>> huds = new HashMap<>();
    private boolean closed;
    private int clearedTicks;

    /** One player's fight with the wave: the copies of the legendaries fighting them and a smoothed HP bar per legendary. */
    private static final class Fighter {
        final Boss.Trainer trainer;
        final List<Pokemon> copies;
        final Map<UUID, Integer> legendOf = new HashMap<>();
        final float[] bar;
        final int[] calm;

        Fighter(Boss.Trainer trainer, List<Pokemon> copies, int legends) {
            this.trainer = trainer;
            this.copies = copies;
            this.bar = new float[legends];
            this.calm = new int[legends];
            // A negative bar means no reading yet, so the first pass in bars() takes the pool
            // value at once.
            Arrays.fill(bar, -1f);
        }
    }

    public LegendWave(Boss boss, List<PokemonEntity> legends, int trainers) {
        this.boss = boss;
        // An unmodifiable snapshot, so HUD slot indexes stay aligned with pools.
        this.legends = List.copyOf(legends);
        for (PokemonEntity legend : legends) {
            String id = "wave:" + legend.getUUID();
            // Each pool holds the legendary's HP stat times the trainer count, both at least 1,
            // and starts full; for example, HP 300 with 3 trainers gives a 900-point pool shared
            // by every copy of that legendary.
            int max = Math.max(1, legend.getPokemon().getStat(Stats.HP)) * Math.max(1, trainers);
            ShowdownPool.pool(id, max, max);
            ShowdownPool.wave(id);
            pools.add(id);
        }
        boss.away(this);
    }

    public List<PokemonEntity> legends() {
        return legends;
    }

    private void callIn(Boss.Trainer t) {
        // A player is called in at most once per wave, because the fighter is registered below
        // before the actor is touched.
        if (closed || fighters.containsKey(t.player)) return;
        // Entry waits for a started battle past turn 0 with a trainer who isn't busy, and is
        // retried each tick.
        if (!t.live() || !t.battle.getStarted() || t.battle.getTurn() < 1 || Boss.busy(t)) return;
        ServerPlayer player = boss.online(t);
        if (player == null) return;
        String battleId = t.battle.getBattleId().toString();
        // Wait until no switch is pending in the battle.
        if (ShowdownPool.switching(battleId)) return;
        // Wait until the battle's queued updates have been flushed.
        if (ShowdownPool.flush(battleId) > 0) return;

        List<Pokemon> copies = new ArrayList<>();
        List<BattlePokemon> wild = new ArrayList<>();
        Map<UUID, Integer> legendOf = new HashMap<>();
        for (int i = 0; i < legends.size(); i++) {
            PokemonEntity legend = legends.get(i);
            var state = ShowdownPool.read(pools.get(i));
            // A pool with no state yet still gets a copy; only a pool read at 0 HP or below is
            // skipped.
            if (state != null && state.hp() <= 0) continue; // this one's down
            Pokemon copy = legend.getPokemon().clone(true, player.registryAccess());
            // Copies can't be caught and are tied to their legendary's entity.
            PokemonProperties.Companion.parse("uncatchable").apply(copy);
            copy.setState(new SentOutState(legend));
            Bosses.link(copy, legend);
            // The copy draws on its legendary's pool.
            ShowdownPool.join(copy.getUuid().toString(), pools.get(i));
            copies.add(copy);
            legendOf.put(copy.getUuid(), i);
            wild.add(new BattlePokemon(copy, copy, new ArrayList<>(), new ArrayList<>()));
        }
        // Returning here registers no fighter, so this trainer is tried again next tick.
        if (wild.isEmpty()) return; // every legendary is down

        Fighter fighter = new Fighter(t, copies, legends.size());
        fighter.legendOf.putAll(legendOf);
        fighters.put(t.player, fighter);

        BossActor actor = t.actor;
        actor.waveAi = new StrongBattleAI(AI_SKILL);
        actor.wave = true;
        // The actor's team becomes the copies, and its active slots grow or shrink to exactly one
        // per copy.
        actor.getPokemonList().clear();
        actor.getPokemonList().addAll(wild);
        List<ActiveBattlePokemon> slots = actor.getActivePokemon();
        while (slots.size() < wild.size()) slots.add(new ActiveBattlePokemon(actor, null));
        while (slots.size() > wild.size()) slots.removeLast();
        // The client learns the slot count before any switch packet names those slots.
        Boss.send(player, new BossSlotsPayload(wild.size()));
        for (int i = 0; i < wild.size(); i++) {
            wild.get(i).setActor(actor);
            place(t, slots.get(i), wild.get(i));
        }
        String layout = ShowdownPool.callIn(battleId, BattleRegistry.INSTANCE.packTeam(wild));
        // Report a failed entry right away.
        String error = ShowdownPool.error(battleId);
        if (!error.isEmpty()) Wormholes.LOGGER.error("[wave] Showdown couldn't bring the legendaries in: {}", error);
        Wormholes.LOGGER.debug("[wave] {} battles {} legendaries (slots {}v{}, Showdown {}), battle {}", t.name,
                wild.size(), t.side.getActivePokemon().size(), slots.size(), layout, battleId);
    }

    /**
     * Puts a pokemon in a slot and sends the switch to both sides of the trainer's battle.
     */
    private static void place(Boss.Trainer t, ActiveBattlePokemon slot, BattlePokemon pokemon) {
        slot.setBattlePokemon(pokemon);
        String pnx = slot.getPNX();
        t.battle.sendSidedUpdate(t.actor,
                new BattleSwitchPokemonPacket(pnx, pokemon, true, null),
                new BattleSwitchPokemonPacket(pnx, pokemon, false, null), false);
    }

    public void tick() {
        // Drop fighters whose trainer is no longer live, with their copies and HUD.
        fighters.values().removeIf(fighter -> {
            if (fighter.trainer.live()) return false;
            for (Pokemon copy : fighter.copies) forget(copy);
            ServerPlayer player = boss.online(fighter.trainer);
            if (player != null) hideHud(player);
            return true;
        });
        boolean cleared = cleared();
        if (!cleared) {
            for (Boss.Trainer t : boss.trainers) callIn(t);
        } else if (++clearedTicks == 1) {
            // On the first cleared tick, settle every fighter's battle.
            for (Fighter f : fighters.values()) ShowdownPool.settle(f.trainer.battle.getBattleId().toString());
        }
        for (Fighter f : fighters.values()) {
            bars(f);
            ServerPlayer player = boss.online(f.trainer);
            if (player != null) showHud(f, player);
        }
    }

    /** Moves each HP bar to its pool's value once it has differed for six ticks while the trainer isn't busy; the first reading sets it at once. */
    private void bars(Fighter f) {
        // Only a live and busy trainer freezes the bars.
        boolean playing = f.trainer.live() && Boss.busy(f.trainer);
        for (int i = 0; i < legends.size(); i++) {
            float target = fraction(i);
            if (f.bar[i] < 0f || (f.bar[i] != target && !playing)) {
                // The bar follows its pool only after six ticks in a row of difference while the
                // trainer isn't busy; for example, a bar at 0.8 with a pool at 0.5 jumps on the
                // sixth calm tick. A busy trainer or a match resets the count.
                if (f.bar[i] < 0f || ++f.calm[i] >= Boss.CALM_TICKS) { f.bar[i] = target; f.calm[i] = 0; }
            } else f.calm[i] = 0;
        }
    }

    /**
     * Sets a copy's HP bar from a health packet shown to the player: the opponent-side fraction when it has one, else the ally-side HP over its max.
     */
    void healthShown(Boss.Trainer t, Object allyPacket, Object opponentPacket) {
        Fighter f = fighters.get(t.player);
        if (f == null || !(allyPacket instanceof BattleHealthChangePacket ally)) return;
        for (ActiveBattlePokemon slot : t.actor.getActivePokemon()) {
            BattlePokemon pokemon = slot.getBattlePokemon();
            if (pokemon == null) continue;
            if (ally.getPnx().equals(slot.getPNX())) {
                Integer i = f.legendOf.get(pokemon.getEffectedPokemon().getUuid());
                if (i == null) return;
                float fraction;
                // With no new max, the opponent-side packet's health is already a 0 to 1 fraction.
                // Otherwise the ally-side HP is divided by the packet's max if positive, then the
                // pool's max (at least 1), then 1.
                if (opponentPacket instanceof BattleHealthChangePacket opponent && opponent.getNewMaxHealth() == null) {
                    // The opponent-side packet already carries a fraction.
                    fraction = opponent.getNewHealth();
                } else {
                    Float newMax = ally.getNewMaxHealth();
                    ShowdownPool.State state = ShowdownPool.read(pools.get(i));
                    float max = newMax != null && newMax > 0 ? newMax : (state != null ? Math.max(1, state.max()) : 1f);
                    fraction = ally.getNewHealth() / max;
                }
                f.bar[i] = Mth.clamp(fraction, 0f, 1f);
                // Resetting the count makes bars() hold this shown value for six calm ticks before
                // pulling it back to the pool.
                f.calm[i] = 0;
                return;
            }
        }
    }

    private float fraction(int i) {
        ShowdownPool.State state = ShowdownPool.read(pools.get(i));
        // A pool with no state reads as empty, and the max is floored at 1 so the division never
        // divides by zero.
        return state == null ? 0f : (float) state.hp() / Math.max(1, state.max());
    }

    /** Sets every still-standing pool to the given fraction of its max. */
    void setHpFraction(double fraction) {
        for (String id : pools) {
            ShowdownPool.State state = ShowdownPool.read(id);
            // Downed pools stay at zero. For example, a fraction of 0.5 on a 900-point pool rounds
            // to 450.
            if (state != null && state.hp() > 0)
                ShowdownPool.pool(id, (int) Math.round(fraction * state.max()), state.max());
        }
    }

    public boolean cleared() {
        for (String id : pools) {
            ShowdownPool.State state = ShowdownPool.read(id);
            // A pool with no state counts as down here, unlike in callIn.
            if (state != null && state.hp() > 0) return false;
        }
        return true;
    }

    /** A wave is settled once every legendary has been down for 60 ticks and no live trainer is switching or busy; after 900 ticks busy trainers no longer hold it up. */
    public boolean settled() {
        if (!cleared() || clearedTicks < 60) return false;
        for (Fighter f : fighters.values())
            if (f.trainer.live() && ShowdownPool.switching(f.trainer.battle.getBattleId().toString()))
                return false; // never while a switch is pending
        // 20 * 45 is 900 ticks, 45 seconds at 20 ticks per second. A pending switch is checked
        // first, so it still blocks after the timeout.
        if (clearedTicks >= 20 * 45) return true;
        for (Fighter f : fighters.values()) if (f.trainer.live() && Boss.busy(f.trainer)) return false;
        return true;
    }

    /** Puts every live trainer's actor back to the boss alone, then closes the wave. */
    public void finish() {
        for (Fighter f : fighters.values()) {
            Boss.Trainer t = f.trainer;
            if (!t.live()) continue;
            BossActor actor = t.actor;
            actor.wave = false;
            // Pending responses are cleared, the team is reduced to the boss's own pokemon, and
            // the slots to one, before the switch back is sent.
            actor.getResponses().clear();
            BattlePokemon own = actor.getPokemon();
            actor.getPokemonList().clear();
            actor.getPokemonList().add(own);
            List<ActiveBattlePokemon> slots = actor.getActivePokemon();
            while (slots.size() > 1) slots.removeLast();
            Boss.send(boss.online(t), new BossSlotsPayload(1));
            place(t, slots.getFirst(), own);
            ShowdownPool.sendBack(t.battle.getBattleId().toString());
        }
        close();
    }

    public void close() {
        // close may be called more than once; only the first call releases copies, HUDs and pools
        // and detaches the wave from the boss.
        if (closed) return;
        closed = true;
        for (Fighter f : fighters.values()) {
            for (Pokemon copy : f.copies) forget(copy);
            ServerPlayer player = boss.online(f.trainer);
            if (player != null) hideHud(player);
        }
        fighters.clear();
        for (String id : pools) ShowdownPool.drop(id);
        boss.away(null);
    }

    private BossHudPayload hud(int i, boolean shown) {
        return hud(i, shown, -1f);
    }

    private BossHudPayload hud(int i, boolean shown, float bar) {
        PokemonEntity legend = legends.get(i);
        ShowdownPool.State state = ShowdownPool.read(pools.get(i));
        Map<String, Integer> stages = new HashMap<>();
        if (state != null) {
            int[] now = state.stages();
            // Stages are read up to the shorter of the two lists, and zero stages are left out.
            for (int s = 0; s < now.length && s < BossDef.STATS.size(); s++)
                if (now[s] != 0) stages.put(BossDef.STATS.get(s), now[s]);
        }
        // A bar of 0 or more wins; the -1 passed by hud(i, shown) means reading the pool instead.
        float hp = bar >= 0f ? bar : (state == null ? 0f : (float) state.hp() / Math.max(1, state.max()));
        // Sent as the translation key so each player's screen names the legendary in their own language.
        Component species = legend.getPokemon().getSpecies().getTranslatedName();
        String name = species.getContents() instanceof TranslatableContents translatable
            ? translatable.getKey() : species.getString();
        return new BossHudPayload(legend.getId(), name, legend.getPokemon().getLevel(), hp, stages, shown, "");
    }

    private void showHud(Fighter f, ServerPlayer player) {
        // Only slots that changed since they were last sent go to this player.
        List<BossHudPayload> last = huds.computeIfAbsent(player.getUUID(), id -> new ArrayList<>());
        for (int i = 0; i < legends.size(); i++) {
            BossHudPayload now = hud(i, true, f.bar[i]);
            // A slot is sent the first time and whenever its payload no longer equals the one
            // cached for this player.
            if (i >= last.size() || !now.equals(last.get(i))) {
                PacketDistributor.sendToPlayer(player, now);
                if (i < last.size()) last.set(i, now); else last.add(now);
            }
        }
    }

    private void hideHud(ServerPlayer player) {
        // Players who never got a HUD get no hide packets.
        if (huds.remove(player.getUUID()) == null) return;
        for (int i = 0; i < legends.size(); i++)
            PacketDistributor.sendToPlayer(player, hud(i, false));
    }

    /** Releases a copy from its pool and from its link to the legendary. */
    private static void forget(Pokemon copy) {
        ShowdownPool.leave(copy.getUuid().toString());
        Bosses.forget(copy);
    }
}
