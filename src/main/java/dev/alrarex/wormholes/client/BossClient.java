package dev.alrarex.wormholes.client;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.animations.MoveTileOffscreenAnimation;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleTargetSelection;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import dev.alrarex.Packets;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.boss.BossBanPayload;
import dev.alrarex.wormholes.boss.BossLinkPayload;
import dev.alrarex.wormholes.boss.BossSlotsPayload;
import dev.alrarex.wormholes.boss.BossWaitPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * The client side of boss battles: links battle Pokémon to their entities,
 * shows the waiting hint, sizes the wild actors' slots and helps the target
 * picker in lopsided battles.
 */
public final class BossClient {
	/** Battle Pokémon uuid to the id of the entity linked to it. */
	private static final Map<UUID, Integer> LINKS = new ConcurrentHashMap<>();

	/** Waiting state sent by the server; 1 means this client waits for the other picks. */
	private static volatile int waiting;

	/** Last reported state per entity, a watch line prints only when it changes. */
	private static final Map<Integer, String> SEEN = new HashMap<>();

	/** Ticks between watch lines. */
	private static final int WATCH_EVERY = 20;
	/** Reach of the watch, in blocks. */
	private static final int WATCH_REACH = 48;
	/** Share of the hitbox width counted as within the body's reach. */
	private static final double BODY_REACH = 0.95;

	private static int ticks;

	private BossClient() {}

	public static void register()
	{
		Packets.onClient(BossLinkPayload.TYPE, payload -> {
			// A negative entity id removes the link instead of storing it.
			if (payload.entityId() < 0) LINKS.remove(payload.pokemon());
			else LINKS.put(payload.pokemon(), payload.entityId());
			Wormholes.LOGGER.debug("[boss] client link {} -> {}",
					payload.pokemon(), payload.entityId());
		});
		Packets.onClient(BossWaitPayload.TYPE, payload -> {
			waiting = payload.state();
			Wormholes.LOGGER.debug("[boss] client waiting state {}", payload.state());
		});
		Packets.onClient(BossSlotsPayload.TYPE, payload ->
				wildSlots(payload.count()));
		Packets.onClient(BossBanPayload.TYPE, payload -> {});
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
				event -> watch(Minecraft.getInstance()));
		NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
				event -> {
					// This clears per-server state so links and the waiting flag do not carry over
					// to the next connection.
					SEEN.clear();
					LINKS.clear();
					waiting = 0;
				});
	}

	/** The entity linked to this battle Pokémon, or null if none is known or loaded. */
	@Nullable
	public static Entity entity(UUID battlePokemonUuid)
	{
		Integer id = LINKS.get(battlePokemonUuid);
		ClientLevel level = Minecraft.getInstance().level;
		return id != null && level != null ? level.getEntity(id) : null;
	}

	/** The hint shown once this client has chosen and waits for the others, or null. */
	@Nullable
	public static MutableComponent waitHint()
	{
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		// The hint appears only after this client has chosen, and never while spectating.
		if (battle == null || battle.getMustChoose() || battle.getSpectating())
			return null;
		return waiting == 1 ? Component.translatableWithFallback(
				"hyperspace_wormholes.boss.waiting_picks",
				"Waiting for all moves to be selected…") : null;
	}

	/** Whether the battle has more than one slot per side and this side holds a single slot or a different number of slots than the foes. */
	public static boolean lopsided(ActiveClientBattlePokemon own)
	{
		int slots = 0;
		for (ActiveClientBattlePokemon ignored : own.getSidePokemon()) slots++;
		// This assumes the active list covers both sides. For one slot against three, slots is 1
		// and foes is 3.
		int foes = own.getAllActivePokemon().size() - slots;
		// Battles with one Pokémon per side are never lopsided.
		return own.getFormat().getBattleType().getPokemonPerSide() > 1 &&
				(slots == 1 || slots != foes);
	}

	/** The slot holds a living Pokémon that is not just being withdrawn off-screen. */
	public static boolean standing(ActiveClientBattlePokemon slot)
	{
		ClientBattlePokemon pokemon = slot.getBattlePokemon();
		// A slot whose only queued animation is the off-screen move counts as already gone.
		return pokemon != null && pokemon.getHpValue() > 0F &&
				(slot.getAnimations().size() != 1 ||
						!(slot.getAnimations().peek() instanceof
								MoveTileOffscreenAnimation));
	}

	private static List<Targetable> standing(List<Targetable> targets)
	{
		return targets.stream()
				.filter(target -> target instanceof ActiveClientBattlePokemon slot &&
						standing(slot))
				.toList();
	}

	/** Whether, in a lopsided battle, exactly one foe is standing and the picker offers no other standing target. */
	public static boolean nothingToPick(BattleTargetSelection picker)
	{
		ActiveClientBattlePokemon own = picker.getRequest().getActivePokemon();
		if (!lopsided(own)) return false;
		int foes = 0;
		for (ActiveClientBattlePokemon slot : own.getAllActivePokemon())
			if (!slot.isAllied(own) && standing(slot)) foes++;
		List<Targetable> targets = picker.getSelectableTargetList();
		// A missing target list counts as nothing to pick once exactly one foe stands.
		return foes == 1 && (targets == null || standing(targets).size() == 1);
	}

	/** The PNX of the first standing target, or null without a target list. */
	@Nullable
	public static String onlyTarget(BattleTargetSelection picker)
	{
		List<Targetable> targets = picker.getSelectableTargetList();
		// This expects at least one standing target, because getFirst throws on an empty list.
		return targets == null ? null : standing(targets).getFirst().getPNX();
	}

	/** Grows or shrinks every wild actor's active slots to the given count. */
	private static void wildSlots(int count)
	{
		ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
		if (battle == null) return;
		for (ClientBattleSide side : battle.getSides())
		{
			for (ClientBattleActor actor : side.getActors())
			{
				if (actor.getType() != ActorType.WILD) continue;
				List<ActiveClientBattlePokemon> active = actor.getActivePokemon();
				while (active.size() < count)
					active.add(new ActiveClientBattlePokemon(actor, null));
				while (active.size() > count) active.removeLast();
			}
		}
	}

	/** Every {@link BossClient#WATCH_EVERY} ticks, logs changes in how nearby battling owned Pokémon look to this client. */
	private static void watch(Minecraft mc)
	{
		if (mc.level == null || mc.player == null || LINKS.isEmpty() ||
				CobblemonClient.INSTANCE.getBattle() == null)
		{
			// Clearing this means the next battle logs every entity afresh.
			SEEN.clear();
			return;
		}
		// The counter only advances while the checks above pass.
		if (++ticks % WATCH_EVERY != 0) return;
		Vec3 eye = mc.player.getEyePosition();
		Set<Integer> now = new HashSet<>();
		for (Entity e : mc.level.entitiesForRendering())
			if (e instanceof PokemonEntity pokemon &&
					pokemon.getOwnerUUID() != null && pokemon.isBattling() &&
					e.distanceToSqr(mc.player) <= (double) (WATCH_REACH * WATCH_REACH))
			{
				now.add(e.getId());
				AABB box = e.getBoundingBox();
				double dx = eye.x - e.getX(), dz = eye.z - e.getZ();
				String line = String.format("%s at (%.1f, %.1f, %.1f), hitbox %.1f by %.1f, invisible %s, beam %d, my eyes in its hitbox %s, within its body's reach %s",
						e.getName().getString(),
						Math.round(e.getX() * 2) / 2.0,
						Math.round(e.getY() * 2) / 2.0,
						Math.round(e.getZ() * 2) / 2.0,
						e.getBbWidth(), e.getBbHeight(),
						e.isInvisible(), pokemon.getBeamMode(),
						box.contains(eye),
						Math.sqrt(dx * dx + dz * dz) < e.getBbWidth() * BODY_REACH);
				// put returns the previous line, so a new entity (null) or a changed line is
				// logged and an unchanged one is not.
				if (!line.equals(SEEN.put(e.getId(), line)))
					Wormholes.LOGGER.debug("[boss] client sees #{} {}", e.getId(), line);
			}
		// Entities that left reach or stopped battling are logged once and then forgotten.
		SEEN.keySet().removeIf(id -> {
			if (now.contains(id)) return false;
			Wormholes.LOGGER.debug("[boss] client no longer sees #{}", id);
			return true;
		});
	}
}
