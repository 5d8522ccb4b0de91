/** Stand-in for Cobblemon's PersistentStatus: a status that lasts outside battle (burn, sleep, ...). */
package com.cobblemon.mod.common.pokemon.status;

public record PersistentStatus(String showdownName) {
    public String getShowdownName() {
        return showdownName;
    }
}
