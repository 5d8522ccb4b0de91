/** Stand-in for the RCT API's TrainerRegistry: trainers by id. */
package com.gitlab.srcmc.rctapi.api.trainer;

import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class TrainerRegistry {
    private final Map<String, Trainer> trainers = new HashMap<>();
    private MinecraftServer server;

    public void init(MinecraftServer server) {
        this.server = server;
        trainers.clear();
    }

    public MinecraftServer getServer() { return server; }

    public TrainerNPC registerNPC(String id, TrainerModel model) {
        if (trainers.containsKey(id)) throw new IllegalArgumentException("Trainer " + id + " is already registered");
        TrainerNPC npc = new TrainerNPC(id, model);
        trainers.put(id, npc);
        return npc;
    }

    public TrainerPlayer registerPlayer(String id, ServerPlayer player) {
        if (trainers.containsKey(id)) throw new IllegalArgumentException("Trainer " + id + " is already registered");
        TrainerPlayer trainer = new TrainerPlayer(id, player);
        trainers.put(id, trainer);
        return trainer;
    }

    public Trainer unregisterById(String id) {
        return trainers.remove(id);
    }

    public <T extends Trainer> T getById(String id, Class<T> type) {
        Trainer trainer = trainers.get(id);
        return type.isInstance(trainer) ? type.cast(trainer) : null;
    }
}
