/** Stand-in for the RCT API's TrainerPlayer: a player registered as a trainer. */
package com.gitlab.srcmc.rctapi.api.trainer;

import net.minecraft.server.level.ServerPlayer;

public class TrainerPlayer extends Trainer {
    private final ServerPlayer player;

    public TrainerPlayer(String id, ServerPlayer player) {
        super(id);
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }
}
