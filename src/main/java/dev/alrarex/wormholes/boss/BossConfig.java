package dev.alrarex.wormholes.boss;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.alrarex.wormholes.Wormholes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/** Global boss-battle knobs, editable in config/hyperspace_wormholes_boss.json. */
public final class BossConfig {

    /**
     * Pretty printing keeps the file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds the built-in defaults until load() replaces it.
     */
    private static BossConfig instance = new BossConfig();

    public double hpPerTrainer = 5;     // HP multiplier per participating trainer
    public float scale = 1.5f;          // boss size
    public int maxTrainers = 4;         // trainer limit per fight
    public double catchBelow = 0;       // HP fraction threshold for catching
    public int catchSeconds = 180;      // seconds into the fight before catching is allowed
    public int aiSkill = 5;             // skill the boss AI runs at
    public int emptyHealSeconds = 120;  // interval in seconds for healing escaped participants

    public static BossConfig get() {
        return instance;
    }

    /**
     * A parsed file replaces the instance only when Gson returns non-null, which is not the case
     * for an empty file. Fields missing from the file keep their field defaults. Writing back
     * creates the file and adds those fields. On a read or parse error the write is skipped and
     * the current instance is kept.
     */
    public static void load() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("hyperspace_wormholes_boss.json");
        try {
            if (Files.exists(path)) {
                BossConfig loaded = GSON.fromJson(Files.readString(path), BossConfig.class);
                if (loaded != null) {
                    instance = loaded;
                }
            }
            Files.writeString(path, GSON.toJson(instance));
        } catch (IOException | RuntimeException e) {
            Wormholes.LOGGER.error("Failed to read {}, using defaults", path, e);
        }
    }
}
