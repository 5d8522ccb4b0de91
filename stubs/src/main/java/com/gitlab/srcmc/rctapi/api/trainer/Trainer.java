/** Stand-in for the RCT API's Trainer: a participant RCT can put in a battle. */
package com.gitlab.srcmc.rctapi.api.trainer;

public abstract class Trainer {
    private final String id;

    protected Trainer(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
