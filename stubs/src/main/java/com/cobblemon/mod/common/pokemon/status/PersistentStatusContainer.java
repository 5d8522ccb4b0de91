/** Stand-in for Cobblemon's PersistentStatusContainer: a Pokémon's persistent status and how long it lasts. */
package com.cobblemon.mod.common.pokemon.status;

public record PersistentStatusContainer(PersistentStatus status, int secondsLeft) {
    public PersistentStatus getStatus() {
        return status;
    }
}
