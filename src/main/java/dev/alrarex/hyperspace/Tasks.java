package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import dev.alrarex.Packets;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

// Each island gets a board of three randomly drawn Hyperspace tasks, shared by every player whose trip is on that island.
// Finishing a task rewards every member with a candy. When all are done, each member is offered a golden ball once.
public class Tasks {
	/**
	 * The ordinal of each constant is what boards store under "kinds" and "special", so reordering
	 * or inserting constants changes the meaning of saved boards. The goal is the count at which a
	 * line is done.
	 */
	public enum Kind {
		DEFEAT("Defeat 3 Pokémon.", 3),
		CATCH("Catch 3 Pokémon.", 3),
		BALLS("Destroy 3 Hyperspace Poké Balls.", 3),
		QUICK("Quick battle and defeat 5 Pokémon.", 5),
		LEGENDARY("Catch or defeat the legendary Pokémon.", 1);

		final String text;
		final int goal;

		Kind(String text, int goal) {
			this.text = text;
			this.goal = goal;
		}
	}

	// The kinds a board's tasks are drawn from, "Legendary" is only ever the separate mission.
	private static final List<Kind> COMMON = List.of(Kind.DEFEAT, Kind.CATCH, Kind.BALLS, Kind.QUICK);

	/**
	 * Kinds are drawn without replacement from COMMON, so this must not exceed its size of four,
	 * or the draw runs the pool empty and nextInt(0) throws.
	 */
	private static final int COUNT = 3;

	// One task line for the sidebar, with its reward text and live progress.
	public record Line(String text, String reward, int progress, int goal) {
		public static final StreamCodec<ByteBuf, Line> CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, Line::text,
			ByteBufCodecs.STRING_UTF8, Line::reward,
			ByteBufCodecs.VAR_INT, Line::progress,
			ByteBufCodecs.VAR_INT, Line::goal,
			Line::new);

		public boolean done() {
			return progress >= goal;
		}
	}

	// The whole board for a player's current island, "tasks" are the collective objectives and "missions" the
	// separate legendary mission, kept apart so the sidebar can title them differently.
	public record Sync(List<Line> tasks, List<Line> missions) implements CustomPacketPayload {
		public static final Type<Sync> TYPE = new Type<>(Hyperspace.id("tasks"));
		public static final StreamCodec<ByteBuf, Sync> CODEC = StreamCodec.composite(
			Line.CODEC.apply(ByteBufCodecs.list()), Sync::tasks,
			Line.CODEC.apply(ByteBufCodecs.list()), Sync::missions,
			Sync::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public static void register() {
		Packets.toClient(Sync.TYPE, Sync.CODEC);

		// A capture always counts as a catch, and also as the legendary mission when the caught
		// Pokémon is the boss.
		CobblemonEvents.POKEMON_CAPTURED.subscribe(Priority.HIGH, event -> {
			ServerPlayer player = event.getPlayer();
			if (Hyperspace.inHyperspace(player)) {
				progress(player, Kind.CATCH);
				if (Spawns.isBoss(event.getPokemon())) {
					progress(player, Kind.LEGENDARY);
				}
			}
			return Unit.INSTANCE;
		});

		// Wild Pokémon fainted in a battle count for the first battling player in Hyperspace.
		CobblemonEvents.BATTLE_FAINTED.subscribe(Priority.LOW, event -> {
			BattlePokemon killed = event.getKilled();
			if (killed.getActor().getType() != ActorType.WILD) {
				return Unit.INSTANCE;
			}
			for (ServerPlayer player : event.getBattle().getPlayers()) {
				if (Hyperspace.inHyperspace(player)) {
					progress(player, Kind.DEFEAT);
					if (Spawns.isBoss(killed.getEffectedPokemon())) {
						progress(player, Kind.LEGENDARY);
					}
					// Only one player is credited per faint, so a battle with several Hyperspace
					// players counts a defeat once.
					break;
				}
			}
			return Unit.INSTANCE;
		});

		// Wild Pokémon killed directly by a player. The death is ignored when the Pokémon already fainted in a battle, so
		// the same defeat cannot be counted twice.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, event -> {
			if (!(event.getEntity() instanceof PokemonEntity entity)
				|| !(event.getSource().getEntity() instanceof ServerPlayer player)) {
				return;
			}
			Pokemon wild = entity.getPokemon();
			if (wild.isWild() && !HyperspaceLegendaries.faintedInBattle(wild) && Hyperspace.inHyperspace(player)) {
				progress(player, Kind.DEFEAT);
				if (Spawns.isBoss(wild)) {
					progress(player, Kind.LEGENDARY);
				}
			}
		});

		// Re-send the board once a player logs in.
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> send((ServerPlayer) event.getEntity()));
	}

	// Called on a quick battle win. It counts toward both the quick battle task and the defeat task.
	public static void quickDefeat(ServerPlayer player) {
		progress(player, Kind.QUICK);
		progress(player, Kind.DEFEAT);
	}

	// Roll the tasks the first time anyone from this trip's island arrives.
	public static void arrive(ServerPlayer player, WorldData.Trip trip) {
		MinecraftServer server = player.server;
		WorldData data = WorldData.get(server);
		// The board is rolled only by the first arrival; later arrivals on the island reuse it.
		CompoundTag board = data.tasks.computeIfAbsent(trip.island, island -> create(player.getRandom()));
		// A trip with a pending legendary turns the board into a mission-only board, clearing any
		// drawn tasks and their progress. It then never counts as complete, so it offers no golden
		// ball.
		if (!board.contains("special") && trip.legendaryPending) {
			board.putInt("special", Kind.LEGENDARY.ordinal());
			board.putIntArray("kinds", new int[0]);
			board.putIntArray("progress", new int[0]);
		}
		data.setDirty();
		// A board finished earlier still offers its golden ball to a newly arriving player.
		if (complete(board)) {
			golden(player, trip.island, board);
		}
		sendAll(server, trip.island);
	}

	// Clear the sidebar for a player leaving the wormhole.
	public static void left(ServerPlayer player) {
		PacketDistributor.sendToPlayer(player, new Sync(List.of(), List.of()));
	}

	// Forget an island's board once no trip is on that island any more.
	public static void ended(MinecraftServer server, int island) {
		WorldData data = WorldData.get(server);
		if (data.trips.values().stream().anyMatch(trip -> trip.island == island)) {
			return;
		}
		if (data.tasks.remove(island) != null) {
			data.setDirty();
			ServerLevel hyperspace = server.getLevel(Hyperspace.HYPERSPACE);
			if (hyperspace != null) {
				FloatingBalls.clearGolden(hyperspace, island);
			}
		}
	}

	// Advance one matching task for a player's island, crediting the whole group on each completion.
	public static void progress(ServerPlayer player, Kind kind) {
		// This runs before the island check, so it happens even for a player with no trip.
		if (kind == Kind.BALLS) {
			FloatingBalls.popping(player);
		}
		int island = island(player);
		// -1 means the player has no trip, so nothing is credited.
		if (island < 0) {
			return;
		}
		MinecraftServer server = player.server;
		WorldData data = WorldData.get(server);
		CompoundTag board = data.tasks.get(island);
		if (board == null) {
			return;
		}
		int[] kinds = ints(board, "kinds");
		int[] progress = ints(board, "progress");
		boolean changed = false;
		for (int i = 0; i < kinds.length; i++) {
			// Progress stops at the goal, so a slot completes exactly once and its candy is handed
			// out only on that step.
			if (kinds[i] == kind.ordinal() && progress[i] < kind.goal) {
				progress[i]++;
				changed = true;
				if (progress[i] >= kind.goal) {
					for (ServerPlayer member : members(server, island)) {
						give(member, HoopaStars.candy(member), 1);
						member.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.MASTER, 0.6F, 1.2F);
					}
				}
			}
		}
		// The incremented array is written back so the board keeps the new counts.
		board.putIntArray("progress", progress);

		// Only the call that changed progress while finishing the last task gets here. golden()
		// skips members already given a ball.
		if (changed && complete(board)) {
			for (ServerPlayer member : members(server, island)) {
				Trips.notifySound(member, SoundEvents.PLAYER_LEVELUP, 0.7F, 1.2F);
				golden(member, island, board);
				HyperspaceAdvancements.tasks(member);
			}
		}

		// The separate legendary mission rewards each member directly on its single completion.
		if (board.contains("special") && board.getInt("special") == kind.ordinal()
			&& !board.getBoolean("specialDone")) {
			board.putBoolean("specialDone", true);
			changed = true;
			for (ServerPlayer member : members(server, island)) {
				Trips.notifySound(member, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.6F, 1.0F);
				if (kind == Kind.LEGENDARY) {
					give(member, Items.ENCHANTED_GOLDEN_APPLE, 1);
					give(member, HoopaStars.candy(member), 3);
				}
			}
		}

		// Unchanged boards are neither saved nor re-sent.
		if (changed) {
			data.setDirty();
			sendAll(server, island);
		}
	}

	/**
	 * For example, with the pool of four, three distinct kinds are picked, progress starts at
	 * 0,0,0, and no one has had a golden ball.
	 */
	private static CompoundTag create(RandomSource random) {
		List<Kind> pool = new ArrayList<>(COMMON);
		int[] kinds = new int[COUNT];
		for (int i = 0; i < COUNT; i++) {
			kinds[i] = pool.remove(random.nextInt(pool.size())).ordinal();
		}
		CompoundTag board = new CompoundTag();
		board.putIntArray("kinds", kinds);
		board.putIntArray("progress", new int[COUNT]);
		board.put("golden", new ListTag());
		return board;
	}

	// A board is complete once it has tasks and every one of them is done, gating the golden ball.
	private static boolean complete(CompoundTag board) {
		int[] kinds = ints(board, "kinds");
		int[] progress = ints(board, "progress");
		for (int i = 0; i < kinds.length; i++) {
			if (progress[i] < Kind.values()[kinds[i]].goal) {
				return false;
			}
		}
		return kinds.length > 0;
	}

	// Place a golden ball for a player, only once per player on this board.
	private static void golden(ServerPlayer player, int island, CompoundTag board) {
		// Players who already got a ball are kept as UUIDs stored as int arrays.
		ListTag given = board.getList("golden", Tag.TAG_INT_ARRAY);
		for (Tag tag : given) {
			if (NbtUtils.loadUUID(tag).equals(player.getUUID())) {
				return;
			}
		}
		ServerLevel hyperspace = player.server.getLevel(Hyperspace.HYPERSPACE);
		// A player is recorded only when the ball was actually placed, so a failed placement or a
		// missing dimension is tried again on the next call.
		if (hyperspace != null && FloatingBalls.golden(hyperspace, island, player.getUUID())) {
			given.add(NbtUtils.createUUID(player.getUUID()));
			board.put("golden", given);
			WorldData.get(player.server).setDirty();
		}
	}

	private static int island(ServerPlayer player) {
		WorldData.Trip trip = WorldData.get(player.server).trips.get(player.getUUID());
		return trip == null ? -1 : trip.island;
	}

	// Every online player whose trip is on the given island.
	private static List<ServerPlayer> members(MinecraftServer server, int island) {
		// Only online players count, so a member who is offline at a completion gets no candy for
		// it.
		return server.getPlayerList().getPlayers().stream().filter(player -> island(player) == island).toList();
	}

	private static void sendAll(MinecraftServer server, int island) {
		for (ServerPlayer player : members(server, island)) {
			send(player);
		}
	}

	private static void send(ServerPlayer player) {
		int island = island(player);
		// A player without a trip or without a board gets an empty sidebar.
		CompoundTag board = island < 0 ? null : WorldData.get(player.server).tasks.get(island);
		if (board == null) {
			left(player);
			return;
		}
		String candy = HoopaStars.candyName(player);
		List<Line> tasks = new ArrayList<>();
		int[] kinds = ints(board, "kinds");
		int[] progress = ints(board, "progress");
		for (int i = 0; i < kinds.length; i++) {
			Kind kind = Kind.values()[kinds[i]];
			// The reward text is built per player, because the candy name depends on the player.
			tasks.add(new Line(kind.text, candy + " x1", Math.min(progress[i], kind.goal), kind.goal));
		}
		List<Line> missions = new ArrayList<>();
		if (board.contains("special")) {
			Kind kind = Kind.values()[board.getInt("special")];
			missions.add(new Line(kind.text, "Enchanted Golden Apple x1, " + candy + " x3",
				board.getBoolean("specialDone") ? 1 : 0, 1));
		}
		PacketDistributor.sendToPlayer(player, new Sync(tasks, missions));
	}

	private static int[] ints(CompoundTag board, String key) {
		return board.getIntArray(key);
	}

	/**
	 * The count is split into stacks no larger than the item's maximum. For example, 3 candies
	 * with a maximum of 64 make one stack of 3, and a count of 0 gives nothing.
	 */
	private static void give(ServerPlayer player, Item item, int count) {
		while (count > 0) {
			ItemStack stack = new ItemStack(item, Math.min(count, item.getDefaultMaxStackSize()));
			count -= stack.getCount();
			give(player, stack);
		}
	}

	static void give(ServerPlayer player, ItemStack stack) {
		// Whatever the inventory will not take is dropped at the player instead of being lost.
		if (!player.getInventory().add(stack)) {
			player.drop(stack, false);
		}
	}
}
