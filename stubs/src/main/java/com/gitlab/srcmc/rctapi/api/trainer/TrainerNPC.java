/** Stand-in for the RCT API's TrainerNPC: a trainer from a model, bound to the entity that fights for it. */
package com.gitlab.srcmc.rctapi.api.trainer;

import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import net.minecraft.world.entity.LivingEntity;

public class TrainerNPC extends Trainer {
    private final TrainerModel model;
    private LivingEntity entity;

    public TrainerNPC(String id, TrainerModel model) {
        super(id);
        this.model = model;
    }

    public TrainerModel getModel() { return model; }
    public LivingEntity getEntity() { return entity; }
    public void setEntity(LivingEntity entity) { this.entity = entity; }
}
