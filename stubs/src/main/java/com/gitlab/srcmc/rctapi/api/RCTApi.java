/** Stand-in for the RCT API's RCTApi: one mod's trainer registry, battle manager and event context, kept in memory. */
package com.gitlab.srcmc.rctapi.api;

import com.gitlab.srcmc.rctapi.api.battle.BattleManager;
import com.gitlab.srcmc.rctapi.api.events.EventContext;
import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonDeserializer;
import java.util.HashMap;
import java.util.Map;

public class RCTApi {
    private static final Map<String, RCTApi> instances = new HashMap<>();
    private final String modId;
    private final TrainerRegistry trainerRegistry = new TrainerRegistry();
    private final EventContext eventContext = new EventContext();
    private final BattleManager battleManager = new BattleManager(eventContext);

    private RCTApi(String modId) {
        this.modId = modId;
    }

    public static RCTApi initInstance(String modId) {
        return instances.computeIfAbsent(modId, RCTApi::new);
    }

    public String getModId() { return modId; }
    public TrainerRegistry getTrainerRegistry() { return trainerRegistry; }
    public EventContext getEventContext() { return eventContext; }
    public BattleManager getBattleManager() { return battleManager; }

    public GsonBuilder gsonBuilder() {
        return new GsonBuilder().registerTypeAdapter(TrainerModel.Name.class,
            (JsonDeserializer<TrainerModel.Name>) (json, type, context) -> new TrainerModel.Name(json.getAsString()))
            .registerTypeAdapter(TrainerModel.Name.class,
            (JsonSerializer<TrainerModel.Name>) (name, type, context) -> new JsonPrimitive(name.getText()));
    }
}
