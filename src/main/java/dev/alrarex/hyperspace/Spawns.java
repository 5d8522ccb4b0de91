package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.alrarex.wormholes.GameplayConfig;
import dev.alrarex.wormholes.Wormholes;
import dev.alrarex.wormholes.modes.HwModes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs hyperspace spawning: Cobblemon's natural spawns are cancelled, and strays, herds, legendary
 * bosses and megas are placed per player. It also despawns pokemon with no one near and sweeps
 * loose items. All state is static and shared by every player.
 */
public class Spawns {

	public static int maxNearby = 9;

	// spawns split by BST into pools of 3/2/2/1: commons draw from the
	// weakest, the rare from the strongest
	private static final int[] POOL_SIZES = {3, 2, 2, 1};
	/**
	 * The bounds are inclusive, so a BST of 460 falls in band 1 and 461 in band 2.
	 */
	private static final int[] BAND_LOW = {0, 341, 461, 541};
	private static final int[] BAND_HIGH = {340, 460, 540, Integer.MAX_VALUE};

	private static final int MAX_POOLS = 64;
	public static final String HERD = "hyperspace_herd";
	public static float herdChance = 0.1F;
	public static int megaLevel = 200;
	// legends never picked as hyperspace legends
	private static final Set<String> NOT_SPAWNED = Set.of("cosmog", "cosmoem", "solgaleo", "lunala");
	// legends left out of hyperspace when the config leaves them to
	// Legendary Monuments and that mod is installed
	private static final Set<String> MONUMENT_LEGENDS = Set.of(
			"articuno", "zapdos", "moltres", "mew", "celebi", "entei", "raikou", "suicune", "lugia", "hooh",
			"latias", "latios", "regirock", "regice", "registeel", "uxie", "mesprit", "azelf", "dialga", "palkia",
			"giratina", "heatran", "regigigas", "cresselia", "darkrai", "victini", "cobalion", "terrakion", "virizion",
			"reshiram", "zekrom", "kyurem", "keldeo", "meloetta", "enamorus", "hoopa", "xerneas", "yveltal", "cosmog",
			"marshadow", "zacian", "zamazenta", "eternatus", "regieleki", "regidrago", "glastrier", "spectrier",
			"calyrex", "wochien", "chienpao", "tinglu", "chiyu");

	// the ability given to legendary bosses
	public static final String GUARD = "hyperspaceguard";
	public static final String GUARD_MARKER = "[hyperspace_wormholes]";
	// persistent-data flag marking a legendary boss
	public static final String BOSS = "hyperspace_boss";
	// game time at which a pokemon was placed
	public static final String BORN = "hyperspace_born";
	// resource packs whose mega files decide which megas may spawn
	private static final Set<String> MEGA_MODS = Set.of("mega_showdown", "zamega");
	// megas allowed besides those listed in mega files
	private static final Set<String> EXTRA_MEGAS = Set.of("rayquaza mega");
	/**
	 * An empty set means every mega is allowed.
	 */
	private static Set<String> allowedMegas = Set.of();
	// pokemon found left over on load, discarded on the next tick
	private static final List<Entity> leftovers = new ArrayList<>();
	// marks a hyperspace mega, holding its aspect
	public static final String MEGA = "hyperspace_mega";
	// the player a boss was spawned for
	public static final String OWNER = "hyperspace_owner";
	// the form property a boss reverts to
	public static final String REVERT = "hyperspace_revert";

	/** Paradox legends that count as legends despite their paradox label. */
	public static final Set<String> PARADOX_LEGENDS = Set.of("walkingwake", "ironleaves", "gougingfire", "ragingbolt", "ironboulder", "ironcrown");

	// strong form properties per boss species: one of all but the last is
	// rolled, the last is the form to revert to
	private static final Map<String, String[]> STRONGEST = Map.ofEntries(
			Map.entry("mewtwo", new String[]{"mega_evolution=mega_x", "mega_evolution=mega_y", "mega_evolution=none"}),
			Map.entry("rayquaza", new String[]{"mega_evolution=mega", "mega_evolution=none"}),
			Map.entry("latias", new String[]{"mega_evolution=mega", "mega_evolution=none"}),
			Map.entry("latios", new String[]{"mega_evolution=mega", "mega_evolution=none"}),
			Map.entry("groudon", new String[]{"reversion_state=primal", "reversion_state=standard"}),
			Map.entry("kyogre", new String[]{"reversion_state=primal", "reversion_state=standard"}),
			Map.entry("zacian", new String[]{"behemoth_warrior=crowned", "behemoth_warrior=hero"}),
			Map.entry("zamazenta", new String[]{"behemoth_warrior=crowned", "behemoth_warrior=hero"}),
			Map.entry("dialga", new String[]{"orb_forme=origin", "orb_forme=altered"}),
			Map.entry("palkia", new String[]{"orb_forme=origin", "orb_forme=altered"}),
			Map.entry("giratina", new String[]{"orb_forme=origin", "orb_forme=altered"}));

	// species from the hyperspace and legendaries tags
	private static List<Species> tagged = List.of();
	private static List<Species> legendTagged = List.of();

	// rolled lazily per tier, type set and seed; cleared on reload
	private static final Map<String, List<List<Species>>> pools = new HashMap<>();

	// islands being swept of items and experience orbs, with ticks left
	private static final Map<Integer, Integer> sweeping = new HashMap<>();

	// volumes of the repeated cry after an announcement
	private static final float[] ECHOES = {0.55F, 0.3F, 0.15F};

	private record Echo(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, int at, float volume) {
	}

	/**
	 * Pending echoes, each played and removed once the server tick count reaches its time.
	 */
	private static final List<Echo> echoes = new ArrayList<>();

	// fresh arrivals sit out a beat before they get jumped
	private static final Map<UUID, Integer> arrived = new HashMap<>();

	public static void register() {
		// no natural Cobblemon spawns in hyperspace
		CobblemonEvents.ENTITY_SPAWN.subscribe(Priority.NORMAL, event -> {
			if (event.getEntity().level().dimension().equals(Hyperspace.HYPERSPACE)) {
				event.cancel();
			}
			// Cobblemon's event API takes a Kotlin function, which must return Unit.
			return kotlin.Unit.INSTANCE;
		});
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick(event.getServer()));

		// reload the tags and megas when the server starts and on datapack reloads
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> load(event.getServer().getResourceManager()));
		NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
			// With no single player, the sync follows a full datapack reload rather than a login,
			// so tags are reloaded only then.
			if (event.getPlayer() == null)
				load(event.getPlayerList().getServer().getResourceManager());
		});

		// wild pokemon loaded into hyperspace that outlived their zone are discarded
		Wormholes.onEntityLoad((entity, level) -> {
			if (!level.dimension().equals(Hyperspace.HYPERSPACE)) return;
			if (!(entity instanceof PokemonEntity pokemon) || !pokemon.getPokemon().isWild())
				return;
			if (HoopaEvent.ours(entity)) return;
			if (Zones.leftover(entity.blockPosition(), pokemon.getPokemon().getPersistentData().getLong(BORN)))
				leftovers.add(entity);
		});

	}

	private static void tick(MinecraftServer server) {
		// The load hook fills this list, and it is emptied on the following tick.
		for (Entity dud : leftovers) dud.discard();
		leftovers.clear();
		int now = server.getTickCount();
		// play the echoes that are due
		echoes.removeIf(echo -> {
			if (now < echo.at()) return false;
			ServerPlayer player = echo.player();
			// An echo for a removed player is dropped without being sent.
			if (!player.isRemoved()) player.connection.send(new ClientboundSoundPacket(echo.sound(),
					SoundSource.NEUTRAL, player.getX(), player.getY(), player.getZ(), echo.volume(), 1.0F,
					player.getRandom().nextLong()));
			return true;
		});
		ServerLevel world = server.getLevel(Hyperspace.HYPERSPACE);
		if (world == null) return;

		// clear items and orbs around the islands being swept
		if (now % 5 == 0) {
			// The box is one block at the island middle, inflated to 97 by 129 by 97 blocks. Each
			// pass takes 5 off the ticks left, so sweep's 100 lasts 20 passes, and the entry is
			// removed once it reaches 0.
			sweeping.entrySet().removeIf(entry -> {
				if (!Zones.isZone(entry.getKey())) return true; // released before its sweep ran out
				net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
						Zones.middle(entry.getKey())).inflate(48, 64, 48);
				for (Entity entity : world.getEntities((Entity)null, box,
						entity -> entity instanceof ItemEntity || entity instanceof ExperienceOrb))
					entity.discard();
				entry.setValue(entry.getValue() - 5);
				return entry.getValue() <= 0;
			});
		}

		WorldData data = WorldData.get(server);

		if (now % 10 == 0) {
			// discard wild pokemon with no player near; a boss stays only
			// while its owner is here
			for (PokemonEntity pokemon : wild(world)) {
				// A boss is discarded when its owner fails ownerHere, even with other players
				// nearby. Any other wild pokemon needs some player within 64 blocks.
				if (!(isBoss(pokemon.getPokemon()) ? ownerHere(world, data, pokemon)
						: world.getNearestPlayer(pokemon, 64) != null)) pokemon.discard();
			}
			clearLooseItems(world);
		}

		if (now % 40 == 0) OtherPlayersLegendaries.sync(world);

		// The passes run at different rates: leftovers and echoes every tick, sweeps every 5,
		// despawning every 10, legendary sync every 40 and spawning every 20.
		if (now % 20 != 0) return;

		// herd members follow their leader
		followHerds(world);

		arrived.keySet().removeIf(uuid ->
				world.getPlayerByUUID(uuid) == null || !data.trips.containsKey(uuid));

		for (ServerPlayer player : world.players()) {
			if (player.isSpectator() || !player.isAlive()) continue;
			WorldData.Trip trip = data.trips.get(player.getUUID());
			// nothing spawns on an island held by the Hoopa event
			if (trip != null && HoopaEvent.held(trip.island)) continue;
			// megaPending is cleared only on success, so a failed spot search or placement retries
			// on the next pass.
			if (trip != null && trip.megaPending && spawnMega(world, player, trip)) {
				trip.megaPending = false;
				data.setDirty();
			}
			// Legendary spawning comes before the stray checks so that they can't skip it.
			if (trip != null && !trip.legendaryDone && trip.legendaryPending)
				spawnLegendary(world, data, trip);
			if (ownsBoss(world, player)) continue; // don't pile strays on the hunter
			// no strays while a legendary is still pending
			if (trip != null && !trip.legendaryDone && trip.legendaryPending) continue;
			// The tick a player on a trip is first seen is stored, and strays wait 60 ticks after
			// it. Players without a trip never wait. Entries are dropped once the player is no
			// longer in this level or the trip ends, so a new trip starts a new wait.
			if (trip != null && now - arrived.computeIfAbsent(player.getUUID(), u -> now) < 60) continue;

			int nearby = (int) wild(world)
					.stream().filter(pokemon -> pokemon.distanceToSqr(player) < 32 * 32).count();
			int cap = trip == null ? maxNearby : trip.powers.nearbyCap(maxNearby);
			// This allows at most two spawns per player per pass, and a pass runs every 20 ticks.
			// The cap counts wild pokemon within 32 blocks of that player.
			for (int i = 0; i < 2 && nearby < cap; i++) {
				if (spawn(world, player, trip)) nearby++;
			}
		}
	}

	/** Clears items and orbs around the island for the next 100 ticks. */
	public static void sweep(int island) {sweeping.put(island, 100);}

	/** discards items and orbs with no player within 64 blocks */
	private static void clearLooseItems(ServerLevel world) {
		List<Entity> loose = new ArrayList<>();
		for (Entity entity : world.getAllEntities()) {
			if ((entity instanceof ItemEntity || entity instanceof ExperienceOrb)
					&& world.getNearestPlayer(entity, 64) == null) loose.add(entity);
		}
		for (Entity entity : loose) entity.discard();
	}

	public static boolean isBoss(Pokemon pokemon) {
		CompoundTag data = pokemon.getPersistentData();
		return data != null && data.getBoolean(BOSS);
	}

	public static String megaBoss(Pokemon pokemon) {
		CompoundTag data = pokemon.getPersistentData();
		return data != null && data.contains(MEGA) ? data.getString(MEGA) : null;
	}

	public static UUID owner(Pokemon pokemon) {
		CompoundTag data = pokemon.getPersistentData();
		return data != null && data.hasUUID(OWNER) ? data.getUUID(OWNER) : null;
	}

	/** a boss stays only while its owner is in hyperspace and not on
	 *  another island */
	private static boolean ownerHere(ServerLevel world, WorldData data, PokemonEntity entity) {
		UUID id = owner(entity.getPokemon());
		WorldData.Trip trip = id == null ? null : data.trips.get(id);
		if (trip == null || world.getPlayerByUUID(id) == null) return false;
		int island = Zones.islandAt(entity.blockPosition());
		// A negative island means outside any island, where the boss stays while its owner is in
		// hyperspace on a trip.
		return island < 0 || island == trip.island;
	}

	private static boolean ownsBoss(ServerLevel world, ServerPlayer player) {
		return wild(world).stream().anyMatch(pokemon -> isBoss(pokemon.getPokemon())
				&& player.getUUID().equals(owner(pokemon.getPokemon())));
	}

	static java.util.List<? extends PokemonEntity> wild(ServerLevel world) {
		return world.getEntities(com.cobblemon.mod.common.CobblemonEntities.POKEMON,
				entity -> entity.getPokemon().isWild());
	}

	private static boolean spawn(ServerLevel level, ServerPlayer player, WorldData.Trip trip) {
		RandomSource random = level.getRandom();
		BlockPos pos = findSpot(level, player.blockPosition(), random);
		if (pos == null) return false;
		List<List<Species>> buckets = pool(trip);
		Species species = pickSpecies(buckets, rarity(trip), random);
		if (species == null) return false;
		// Only species from the two rarer buckets can come as a herd, at herdChance each time.
		if ((buckets.get(2).contains(species) || buckets.get(3).contains(species)) && random.nextFloat() < herdChance) return spawnHerd(level, species, pos, trip, random);
		Pokemon pokemon = species.create(level(stars(trip), random));
		if (random.nextFloat() < alphaChance(trip)) pokemon.setAlpha(true);
		rollShiny(pokemon, trip, random);
		rollSize(pokemon, trip, random);
		return place(level, pokemon, pos, random) != null;
	}

	private static boolean spawnHerd(ServerLevel level, Species species, BlockPos pos, WorldData.Trip trip, RandomSource random) {
		List<Species> forms = herdKinds(species);
		// The leader is always alpha, at the tier's top level, and holds the gem named after its
		// primary type.
		Pokemon leader = species.create(DonutBoosts.maxLevel(stars(trip)));
		leader.setAlpha(true);
		com.cobblemon.mod.common.api.pokemon.PokemonProperties.Companion.parse("held_item=cobblemon:" + species.getPrimaryType().getName().toLowerCase(java.util.Locale.ROOT) + "_gem").apply(leader);
		rollShiny(leader, trip, random);
		PokemonEntity leaderEntity = place(level, leader, pos, random);
		if (leaderEntity == null) return false;
		// A herd has three to five members, each placed near the leader's spot. Members whose spot
		// search fails are skipped, and the herd counts as spawned once the leader stands.
		int count = 3 + random.nextInt(3);
		for (int i = 0; i < count; i++) {
			BlockPos spot = findSpot(level, pos, random);
			if (spot == null) continue;
			Pokemon member = forms.get(random.nextInt(forms.size())).create(level(stars(trip), random));
			rollShiny(member, trip, random);
			rollSize(member, trip, random);
			// Members store the leader entity's UUID. followHerds looks it up and drops the link
			// once the leader is gone.
			member.getPersistentData().putUUID(HERD, leaderEntity.getUUID());
			place(level, member, spot, random);
		}
		return true;
	}

	private static int level(int stars, RandomSource random) {
		int lowest = DonutBoosts.minLevel(stars);
		return lowest + random.nextInt(DonutBoosts.maxLevel(stars) - lowest + 1);
	}

	/** The species' implemented pre-evolutions, or the species itself if it has none. */
	static List<Species> herdKinds(Species species) {
		List<Species> kinds = new ArrayList<>();
		Species current = species;
		while (current.getPreEvolution() != null) {
			Species prior = current.getPreEvolution().getSpecies();
			// This walks back through pre-evolutions and stops at an unimplemented stage or a
			// repeat, so a looping chain ends. The species itself is a member only when it has no
			// usable pre-evolution.
			if (prior == null || !prior.getImplemented() || kinds.contains(prior) || prior == species) break;
			kinds.add(prior);
			current = prior;
		}
		if (kinds.isEmpty()) kinds.add(species);
		return kinds;
	}
	
	/** herd members far from their leader walk back to it; a herd whose
	 *  leader is gone is disbanded */
	private static void followHerds(ServerLevel world) {
		for (PokemonEntity pokemon : wild(world)) {
			CompoundTag data = pokemon.getPokemon().getPersistentData();
			if (!data.hasUUID(HERD) || pokemon.isBattling()) continue;
			net.minecraft.world.entity.Entity leader = world.getEntity(data.getUUID(HERD));
			if (!(leader instanceof PokemonEntity) || !leader.isAlive()) {
				data.remove(HERD);
				continue;
			}
			// The distance is squared, so members more than 8 blocks away are sent back.
			if (pokemon.distanceToSqr(leader) > 64) {
				pokemon.addTag("hyperspace_wormholes_fit_path");
				pokemon.getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
						new net.minecraft.world.entity.ai.memory.WalkTarget(leader, 0.35F, 3));
			}
		}
	}

	/** Make `pokemon` a shiny based on player's trip perks */
	private static void rollShiny(Pokemon pokemon, WorldData.Trip trip, RandomSource random) {
		// each of the trip's shiny rolls is one chance at Cobblemon's rate
		int tries = trip == null ? 1 : Math.max(1, trip.shiny);
		// The trip's shiny count multiplies the base chance: with a rate of 8192 and 3 rolls, the
		// chance is 3 in 8192. The max with 1 keeps a rate below 1 from dividing by a tiny number.
		if (random.nextFloat() < tries / Math.max(1.0F, Cobblemon.INSTANCE.getConfig().getShinyRate()))
			pokemon.setShiny(true);
	}

	/** lets the trip's powers adjust the size; nothing without a trip */
	private static void rollSize(Pokemon pokemon, WorldData.Trip trip,
	                             RandomSource random) {
		if (trip != null) trip.powers.size(pokemon, random);
	}

	public static float alphaChance(WorldData.Trip trip) {
		return trip == null ? 0.05F : trip.alphaChance;
	}

	private static void spawnLegendary(ServerLevel world, WorldData data, WorldData.Trip trip) {
		RandomSource random = world.getRandom();
		Species species = null;
		if (trip.legendarySpecies != null)
			species = PokemonSpecies.getByName(trip.legendarySpecies);
		if (species == null) {
			species = pickLegendary(types(trip), random);
		}
		if (species == null) return;
		List<BlockPos> taken = new ArrayList<>(wild(world).stream()
				.filter(pokemon -> isBoss(pokemon.getPokemon())).map(PokemonEntity::blockPosition).toList());
		for (ServerPlayer player : world.players()) {
			WorldData.Trip playerTrip = data.trips.get(player.getUUID());
			// One species is chosen for the whole island and placed once for each player on that
			// island who hasn't had theirs yet. taken keeps those bosses apart.
			if (playerTrip == null || playerTrip.island != trip.island || playerTrip.legendaryDone) continue;
			// A player who can't receive the legendary is marked done here, so the spawn isn't
			// retried for them.
			if (!HwModes.hyperspaceLegendaryAvailable(player)) {
				playerTrip.legendaryDone = true;
				playerTrip.legendaryPending = false;
				data.setDirty();
				HwModes.hyperspaceLegendaryHeld(player);
				continue;
			}
			BlockPos pos = null;
			// in a zone the boss stands near the middle, elsewhere near the player
			if (Zones.isZone(playerTrip.island)) pos = middleSpot(world, Zones.middle(playerTrip.island), taken);
			if (pos == null) pos = findSpot(world, player.blockPosition(), random);
			if (pos == null) continue;
			Pokemon pokemon = boss(species, playerTrip, player, random);
			if (place(world, pokemon, pos, random) == null) continue; // retried later
			taken.add(pos);
			playerTrip.legendaryDone = true;
			playerTrip.legendaryPending = false;
			data.setDirty();
			if (HwModes.playsProgression(player)) HyperspaceAdvancements.legendary(player);
			announce(world, player, species, random);
			OtherPlayersLegendaries.sync(world);
		}
	}

	/** the legendary boss for a player: the guard ability, a strong form
	 *  where one is listed, double size and full health */
	private static Pokemon boss(Species species, WorldData.Trip trip, ServerPlayer owner, RandomSource random) {
		Pokemon pokemon = species.create(level(stars(trip), random));
		com.cobblemon.mod.common.api.pokemon.PokemonProperties.Companion.parse("ability=" + GUARD).apply(pokemon);
		String[] forms = STRONGEST.get(species.getResourceIdentifier().getPath());
		if (forms != null) {
			// Seeding with the trip's pool seed fixes the rolled form for that trip. The bound of
			// length minus one keeps the last entry, the revert form, out of the roll, so mewtwo
			// picks between its first two entries.
			String strongest = forms[RandomSource.create(trip.poolSeed).nextInt(forms.length - 1)];
			com.cobblemon.mod.common.api.pokemon.PokemonProperties.Companion.parse(strongest).apply(pokemon);
			pokemon.getPersistentData().putString(REVERT, forms[forms.length - 1]);
		}
		pokemon.getPersistentData().putBoolean(BOSS, true);
		pokemon.getPersistentData().putUUID(OWNER, owner.getUUID());
		if (random.nextFloat() < Math.max(alphaChance(trip), trip.legendaryAlpha)) pokemon.setAlpha(true);
		pokemon.setScaleModifier(2F);
		// shiny odds come from the hyperspace legendary setting, one chance per shiny roll, or the
		// donut's shiny-legendary chance when that is higher
		int tries = Math.max(1, trip.shiny);
		if (random.nextFloat() < Math.max(tries / GameplayConfig.specialShinyRate(
				GameplayConfig.get().hyperspaceLegendaryShinyOneIn), trip.legendaryShiny)) pokemon.setShiny(true);
		pokemon.setCurrentHealth(pokemon.getMaxHealth());
		return pokemon;
	}

	/** plays the species' cry to the player, followed by quieter echoes */
	private static void announce(ServerLevel world, ServerPlayer player, Species species, RandomSource random) {
		// species past dex 1025 use Cobblemon's cry, the others our own
		net.minecraft.resources.ResourceLocation cry = species.getNationalPokedexNumber() > 1025
				? net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("cobblemon",
				"pokemon." + species.getResourceIdentifier().getPath() + ".cry")
				: Hyperspace.id("cry." + species.getNationalPokedexNumber());
		net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound =
				net.minecraft.core.Holder.direct(
						net.minecraft.sounds.SoundEvent.createVariableRangeEvent(cry));
		player.connection.send(new ClientboundSoundPacket(sound, SoundSource.NEUTRAL,
				player.getX(), player.getY(), player.getZ(), 1.0F, 1.0F, random.nextLong()));
		// then the echoes, quieter each time
		for (int i = 0; i < ECHOES.length; i++)
			echoes.add(new Echo(player, sound,
					world.getServer().getTickCount() + 8 * (i + 1), ECHOES[i]));
	}

	/** every allowed mega aspect of the implemented species */
	public static List<MegaForm> megaForms() {
		List<MegaForm> megas = new ArrayList<>();
		for (Species s : PokemonSpecies.getImplemented()) {
			for (com.cobblemon.mod.common.pokemon.FormData form : s.getForms()) {
				for (String a : form.getAspects())
					if (a.startsWith("mega") && megaAllowed(s, a)) megas.add(new MegaForm(s, form, a));
			}
		}
		return megas;
	}

	/** collects the megas listed in the mega files of the known mega mods;
	 *  per file the last matching pack is read */
	private static void loadMegas(ResourceManager resources) {
		Set<String> found = new HashSet<>(EXTRA_MEGAS);
		for (Map.Entry<ResourceLocation, List<Resource>> entry :
				resources.listResourceStacks("mega_showdown/mega",
						path -> path.getPath().endsWith(".json")).entrySet()) {
			Resource winner = null;
			for (Resource resource : entry.getValue()) {
				for (String mod : MEGA_MODS)
					if (resource.sourcePackId().contains(mod)) winner = resource;
			}
			if (winner == null) continue;
			try (java.io.Reader in = winner.openAsReader()) {
				JsonObject object = com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
				for (JsonElement aspect : object.getAsJsonObject("aspect_conditions")
						.getAsJsonObject("apply").getAsJsonArray("aspects")) {
					String a = aspect.getAsString();
					if (!a.startsWith("mega_evolution=")) continue;
					// Each entry becomes the name in lowercase with only letters and digits kept,
					// then a space, then the aspect. A name "Foo-Bar" with "mega_evolution=mega_x"
					// gives "foobar mega_x", which is the key megaAllowed builds.
					for (JsonElement mon : object.getAsJsonArray("pokemons"))
						found.add(mon.getAsString().toLowerCase(java.util.Locale.ROOT)
								.replaceAll("[^a-z0-9]", "") + " "
								+ a.substring("mega_evolution=".length()));
				}
			} catch (Exception e) {
				Hyperspace.LOGGER.warn("Couldn't read mega file {}", entry.getKey(), e);
			}
		}
		// Finding only the extras means no file contributed. An empty set tells megaAllowed to
		// allow every mega.
		if (found.size() == EXTRA_MEGAS.size()) {
			// no mega files found: allow every mega
			Hyperspace.LOGGER.warn("No Mega Showdown or ZA Mega mega files found, Hyperspace Megas aren't filtered");
			found.clear();
		}
		allowedMegas = found;
	}

	/** values from all datapacks are joined, "replace" drops the earlier ones */
	public static List<String> readTag(ResourceManager resources, String name) {
		List<String> entries = new ArrayList<>();
		for (Resource resource : resources.getResourceStack(Hyperspace.id(name))) {
			try (java.io.Reader in = resource.openAsReader()) {
				JsonObject tag = com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
				if (tag.has("replace") && tag.get("replace").getAsBoolean()) entries.clear();
				for (JsonElement value : tag.getAsJsonArray("values")) entries.add(value.getAsString());
			} catch (Exception e) {
				// one broken datapack shouldn't take the others down
				Hyperspace.LOGGER.warn("Couldn't read the Pokemon tag {} from {}", name, resource.sourcePackId(), e);
			}
		}
		return entries;
	}

	private static List<Species> species(List<String> names) {
		List<Species> found = new ArrayList<>();
		for (String name : names) {
			Species species = name.contains(":")
					? PokemonSpecies.getByIdentifier(net.minecraft.resources.ResourceLocation.parse(name))
					: PokemonSpecies.getByName(name);
			// Names with a colon are full identifiers. Unknown, unimplemented and duplicate names
			// are dropped.
			if (species != null && species.getImplemented() && !found.contains(species)) found.add(species);
		}
		return found;
	}

	private static void load(ResourceManager resources) {
		loadMegas(resources);
		tagged = species(readTag(resources, "tags/pokemon/hyperspace.json"));
		// The cached buckets are cleared after the new tag is in place, so they are rolled again
		// from it.
		pools.clear();
		legendTagged = species(readTag(resources, "tags/pokemon/legendaries.json"));
	}

	/** every mega is allowed when no mega files were found */
	private static boolean megaAllowed(Species species, String aspect) {
		return allowedMegas.isEmpty() ||
				allowedMegas.contains(species.getResourceIdentifier().getPath() + " " + aspect);
	}

	/** megas matching a mega name or a species path; none if nothing matches */
	public static List<MegaForm> megaForms(String filter) {
		return megaForms().stream()
				.filter(mega -> mega.name().equals(filter)
						|| mega.species().getResourceIdentifier().getPath().equals(filter)).toList();
	}

	private static boolean spawnMega(ServerLevel level, ServerPlayer player, WorldData.Trip trip) {
		RandomSource random = level.getRandom();
		BlockPos pos = findSpot(level, player.blockPosition(), random);
		if (pos == null) return false;
		// A requested mega species skips the type filter. Otherwise type matches are preferred,
		// falling back to every allowed mega.
		List<MegaForm> all = trip.megaSpecies != null ? megaForms(trip.megaSpecies) : megaForms();
		List<MegaForm> typed = all.stream().filter(mega -> hasType(mega.form().getTypes(), types(trip))).toList();
		List<MegaForm> pool = trip.megaSpecies != null || typed.isEmpty() ? all : typed;
		// nothing to spawn: count the mega as done
		if (pool.isEmpty()) return true;
		MegaForm mega = pool.get(random.nextInt(pool.size()));
		Pokemon pokemon = mega.species().create(megaLevel);
		// the mega form, its ability, and no catching
		com.cobblemon.mod.common.api.pokemon.PokemonProperties.Companion.parse("mega_evolution=" + mega.aspect()).apply(pokemon);
		com.cobblemon.mod.common.api.pokemon.PokemonProperties.Companion.parse("ability=hyperspacemega").apply(pokemon);
		com.cobblemon.mod.common.pokemon.properties.UncatchableProperty.INSTANCE.uncatchable().apply(pokemon);
		pokemon.getPersistentData().putString(MEGA, mega.aspect());
		pokemon.setScaleModifier(2F);
		pokemon.setCurrentHealth(pokemon.getMaxHealth());
		if (place(level, pokemon, pos, random) == null) return false;
		for (ServerPlayer near : level.players()) {
			// Every player within 64 blocks of the mega hears its cry, not only the one it spawned
			// for.
			if (near.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) < 64 * 64)
				announce(level, near, mega.species(), random);
		}
		return true;
	}

	private static PokemonEntity place(ServerLevel level, Pokemon pokemon, BlockPos pos, RandomSource random) {
		// spawn time, checked when the pokemon is loaded again
		pokemon.getPersistentData().putLong(BORN, level.getGameTime());
		PokemonEntity entity = new PokemonEntity(level, pokemon, com.cobblemon.mod.common.CobblemonEntities.POKEMON);
		// The pokemon is centred in the block with a random facing.
		entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360, 0);
		// This returns null when the level refuses the entity, and callers treat that as a failed
		// spawn.
		return level.addFreshEntity(entity) ? entity : null;
	}

	private static Species pickSpecies(List<List<Species>> buckets, int rarity, RandomSource random) {
		float[] w = weights(rarity);
		float roll = random.nextFloat();
		int tier = 0;
		while (tier < 3 && roll >= w[tier]) roll -= w[tier++];
		int populated = nonEmpty(buckets, tier);
		if (populated < 0) return null;
		List<Species> bucket = buckets.get(populated);
		return bucket.get(random.nextInt(bucket.size()));
	}

	/**
	 * An empty tier first falls back to the nearest commoner bucket, then to the first populated
	 * one from the commonest up. It returns -1 only when all four buckets are empty. bucketChances
	 * relies on this same order, so change both together.
	 */
	private static int nonEmpty(List<List<Species>> buckets, int tier) {
		for (int t = tier; t >= 0; t--) if (!buckets.get(t).isEmpty()) return t;
		for (int t = 0; t < 4; t++) if (!buckets.get(t).isEmpty()) return t;
		return -1;
	}

	/** the trip's types, ghost when there are none */
	public static List<String> types(WorldData.Trip trip) {
		return trip == null || trip.types.isEmpty() ? List.of("ghost") : trip.types;
	}

	/** the trip's rarity level, 0 without a trip */
	public static int rarity(WorldData.Trip trip) {
		return trip == null ? 0 : trip.rarity;
	}

	/** listed paradox legends, or labelled legendary but not ultra beast or paradox */
	public static boolean isLegend(Species species) {
		// Listed paradox legends are accepted before the label test, which would otherwise exclude
		// them.
		if (PARADOX_LEGENDS.contains(species.getResourceIdentifier().getPath())) return true;

		Set<String> labels = species.getLabels();
		return labels.contains("legendary") && !labels.contains("ultra_beast")
				&& !labels.contains("paradox");
	}

	/** legendary by tag, or labelled legendary or mythical */
	public static boolean legendary(Species species) {
		// This is broader than isLegend, since the tag and the mythical label also count.
		return legendTagged.contains(species) || species.getLabels().contains("legendary")
				|| species.getLabels().contains("mythical");
	}

	public static List<Species> legendPool() {
		List<Species> pool = new ArrayList<>();
		boolean monumented = GameplayConfig.get().leaveToMonuments()
				&& net.neoforged.fml.ModList.get().isLoaded("legendarymonuments");
		for (Species species : PokemonSpecies.getImplemented()) {
			String path = species.getResourceIdentifier().getPath();
			if (!legendTagged.contains(species) || NOT_SPAWNED.contains(path)) continue;
			if (monumented && MONUMENT_LEGENDS.contains(path)) continue;
			// only legends that can walk or fly
			if (!species.getBehaviour().getMoving().getWalk().getCanWalk()
					&& !species.getBehaviour().getMoving().getFly().getCanFly()) continue;
			pool.add(species);
		}
		return pool;
	}

	/** a random legend of the given types, any legend if none match */
	public static Species pickLegendary(List<String> types, RandomSource random) {
		List<Species> pool = legendPool();
		List<Species> typed = pool.stream().filter(
				species -> hasType(species.getTypes(), types)).toList();
		pool = typed.isEmpty() ? pool : typed;
		return pool.isEmpty() ? null : pool.get(random.nextInt(pool.size()));
	}

	public static int stars(WorldData.Trip trip) {
		return trip == null ? 1 : Math.max(1, trip.stars);
	}

	/** the four species buckets for a trip, cached until reload */
	public static List<List<Species>> pool(WorldData.Trip trip) {
		int stars = stars(trip);
		// Stars of 1 or less map to tier 0, 2 maps to tier 1, and 3 and up map to tier 2.
		int tier = stars <= 1 ? 0 : stars == 2 ? 1 : 2;
		List<String> types = types(trip);
		long seed = trip == null ? 0 : trip.poolSeed;
		// The whole cache is dropped once it grows past 64 keys, instead of evicting single
		// entries. The key joins the tier, the type list's string form and the seed, so the same
		// trip settings get the same buckets until reload.
		if (pools.size() > MAX_POOLS) pools.clear();
		return pools.computeIfAbsent(tier + " " + types + " " + seed, key -> pick(types, tier, seed));
	}

	private static List<List<Species>> pick(List<String> types, int tier, long seed) {
		RandomSource random = RandomSource.create(seed);
		List<List<Species>> buckets = new ArrayList<>();
		for (int b = 0; b < 4; b++) buckets.add(new ArrayList<>());

		// Three widening passes run here: type and stage tier, then type alone without babies,
		// then stage tier for any type. candidates skips species already placed, so earlier picks
		// stay. Buckets can still be short when the tag is small.
		fill(buckets, candidates(species -> hasType(species.getTypes(), types) && fits(species, tier), buckets), random);
		if (missing(buckets))
			fill(buckets, candidates(
					species -> hasType(species.getTypes(), types) && !species.getLabels().contains("baby"),
					buckets), random);
		if (missing(buckets))
			fill(buckets, candidates(species -> fits(species, tier), buckets), random);
		return buckets;
	}

	/** walking tagged species that pass the test and aren't in a bucket
	 *  yet, sorted by name so the seeded picks repeat */
	private static List<Species> candidates(java.util.function.Predicate<Species> ok,
	                                        List<List<Species>> pools) {
		List<Species> list = new ArrayList<>();
		for (Species species : tagged) {
			// Strays must be able to walk, and flying alone is not enough.
			if (!species.getBehaviour().getMoving().getWalk().getCanWalk()) continue;
			if (ok.test(species) && pools.stream().noneMatch(pool -> pool.contains(species)))
				list.add(species);
		}
		list.sort(java.util.Comparator.comparing(Species::getName));
		return list;
	}

	/**
	 * Filling takes two passes. First, each bucket draws at random from species in its own BST
	 * band. Then buckets still short take, from the rarest down, the leftover species closest to
	 * their band. Moved species are removed from left, which is the caller's candidate list.
	 */
	private static void fill(List<List<Species>> pools, List<Species> left, RandomSource random) {
		for (int b = 0; b < 4; b++) {
			int band = b;
			List<Species> inBand = new ArrayList<>(left.stream()
					.filter(s -> band(bst(s)) == band).toList());
			while (pools.get(b).size() < POOL_SIZES[b] && !inBand.isEmpty()) {
				Species s = inBand.remove(random.nextInt(inBand.size()));
				left.remove(s);
				pools.get(b).add(s);
			}
		}
		for (int b = 3; b >= 0; b--) {
			while (pools.get(b).size() < POOL_SIZES[b] && !left.isEmpty()) {
				int band = b;
				// A BST of 480 is 140 past band 0's top and 61 below band 3's bottom, so band 3
				// would take it before band 0.
				Species s = left.stream().min(java.util.Comparator.comparingInt(
						species -> distance(bst(species), band))).orElseThrow();
				left.remove(s);
				pools.get(b).add(s);
			}
		}
	}

	private static boolean missing(List<List<Species>> pools) {
		return IntStream.range(0, 4).anyMatch(b -> pools.get(b).size() < POOL_SIZES[b]);
	}

	private static int band(int bst) {
		for (int b = 0; b < 3; b++) if (bst <= BAND_HIGH[b]) return b;
		return 3;
	}

	private static int distance(int bst, int band) {
		if (bst < BAND_LOW[band]) return BAND_LOW[band] - bst;
		return bst > BAND_HIGH[band] ? bst - BAND_HIGH[band] : 0;
	}

	/** the evolution line up to this species, root first; stops at
	 *  unimplemented or baby stages */
	private static List<Species> chain(Species species) {
		List<Species> line = new ArrayList<>();
		line.add(species);
		Species current = species;
		while (current.getPreEvolution() != null) {
			Species prior = current.getPreEvolution().getSpecies();
			if (prior == null || !prior.getImplemented() || prior.getLabels().contains("baby")
					|| line.contains(prior)) break;
			line.add(0, prior);
			current = prior;
		}
		return line;
	}

	/** no babies; tier 0 takes line roots, tier 1 second stages or roots
	 *  that don't evolve, higher tiers fully evolved species */
	private static boolean fits(Species species, int tier) {
		if (species.getLabels().contains("baby")) return false;

		// chain stops at babies, so a stage that follows a baby counts as its line's root.
		int position = chain(species).size() - 1; // 0 = the line's root
		if (tier == 0) return position == 0;
		// Tier 1 also takes species that never evolve, since they have no second stage.
		if (tier == 1) return position == 1 || (position == 0 && !canEvolve(species));
		return !canEvolve(species);
	}

	/** normalised bucket weights; rarity raises the rarer buckets */
	private static float[] weights(int rarity) {
		// Each rarity step multiplies the rarer weights before normalising. At rarity 1 the raw
		// weights are 60, 33.6, 13.5 and 3, for a total of 110.1, so the rarest bucket goes from
		// 2% to about 2.7%.
		float[] w = {60F, 28F * (float) Math.pow(1.20, rarity),
				10F * (float) Math.pow(1.35, rarity), 2F * (float) Math.pow(1.50, rarity)};
		float total = w[0] + w[1] + w[2] + w[3];
		for (int b = 0; b < 4; b++) w[b] /= total;
		return w;
	}

	/** what a roll actually yields: empty buckets spill their weight */
	public static float[] bucketChances(List<List<Species>> buckets, int rarity) {
		// This mirrors pickSpecies: each tier's weight is credited to the bucket nonEmpty would
		// send it to. The four chances still sum to 1 unless every bucket is empty.
		float[] w = weights(rarity), out = new float[4];
		for (int b = 0; b < 4; b++) {
			int into = nonEmpty(buckets, b);
			if (into >= 0) out[into] += w[b];
		}
		return out;
	}

	private static int bst(Species species) {
		return species.getBaseStats().values().stream().mapToInt(Integer::intValue).sum();
	}

	/** whether any evolution leads to an implemented species */
	private static boolean canEvolve(Species species) {
		for (var evo : species.getEvolutions()) {
			String result = evo.getResult().getSpecies();
			if (result == null) continue;
			Species next = result.contains(":")
					? PokemonSpecies.getByIdentifier(net.minecraft.resources.ResourceLocation.parse(result))
					: PokemonSpecies.getByName(result.toLowerCase());
			if (next != null && next.getImplemented()) return true;
		}
		return false;
	}

	private static boolean hasType(java.lang.Iterable<com.cobblemon.mod.common.api.types.ElementalType> speciesTypes,
	                               List<String> types) {
		for (var type : speciesTypes) {
			// Types are compared in lowercase, so the trip's type names must be lowercase to
			// match.
			if (types.contains(type.getName().toLowerCase())) return true;
		}
		return false;
	}

	/** a standable spot 4 to 12 blocks from the center, searched top down */
	private static BlockPos findSpot(ServerLevel level, BlockPos center, RandomSource random) {
		for (int i = 0; i < 12; i++) {
			// Offsets run from -12 to 12 on each axis, and the next check skips anything within a
			// radius of 4. Up to 12 columns are tried, each from 6 above to 8 below the center.
			int x = random.nextInt(25) - 12;
			int z = random.nextInt(25) - 12;
			if (x * x + z * z < 16) continue; // not too close to the center
			for (int y = 6; y >= -8; y--) {
				BlockPos pos = center.offset(x, y, z);
				if (standable(level, pos)) return pos;
			}
		}
		return null;
	}

	/** first standable spot in rings out from the middle, away from the
	 *  spots already taken */
	private static BlockPos middleSpot(ServerLevel level, BlockPos middle, List<BlockPos> taken) {
		for (int ring = 0; ring <= 12; ring++) {
			for (int x = -ring; x <= ring; x++) {
				for (int z = -ring; z <= ring; z++) {
					// Only the square ring's edge is visited, so the search grows one block at a
					// time by the larger of the two offsets.
					if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
					for (int y = 8; y >= -8; y--) {
						BlockPos pos = middle.offset(x, y, z);
						// within 5 blocks of a taken spot: skip this column
						if (taken.stream().anyMatch(other -> other.distSqr(pos) < 25)) break;
						if (standable(level, pos)) return pos;
					}
				}
			}
		}
		return null;
	}

	private static boolean standable(ServerLevel level, BlockPos pos) {
		// A spot needs a sturdy top face to stand on and two open blocks for the body.
		return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
				&& isOpen(level, pos) && isOpen(level, pos.above());
	}

	/** no collision and no fluid */
	private static boolean isOpen(ServerLevel level, BlockPos pos) {
		var state = level.getBlockState(pos);
		return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
	}

	public record MegaForm(Species species, FormData form, String aspect) {
		public String name() {
			// The aspect "mega" gives just the species path, and "mega_x" gives the path plus
			// "_x".
			return species.getResourceIdentifier().getPath()
					+ (aspect.equals("mega") ? "" : aspect.substring(4));
		}
	}
}
