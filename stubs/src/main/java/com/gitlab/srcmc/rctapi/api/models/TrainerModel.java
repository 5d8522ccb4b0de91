/** Stand-in for the RCT API's TrainerModel: a trainer's name and team as read from JSON. */
package com.gitlab.srcmc.rctapi.api.models;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class TrainerModel {
    private Name name = new Name("Trainer");
    private List<PokemonModel> team = new ArrayList<>();

    public Name getName() { return name; }
    public List<PokemonModel> getTeam() { return team; }

    public static class Name {
        private final String text;

        public Name(String text) {
            this.text = text;
        }

        public String getText() { return text; }
        public MutableComponent getComponent() { return Component.literal(text); }
    }
}
