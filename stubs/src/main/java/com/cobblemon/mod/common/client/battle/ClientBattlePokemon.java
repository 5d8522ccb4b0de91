/** Stand-in for Cobblemon's ClientBattlePokemon: what the client knows of a Pokémon in battle (health flat for allies, a fraction for foes). */
package com.cobblemon.mod.common.client.battle;

import java.util.UUID;
import net.minecraft.network.chat.MutableComponent;

public class ClientBattlePokemon {
    private final UUID uuid;
    private final MutableComponent displayName;
    private float hpValue;
    private final float maxHp;
    private final boolean isHpFlat;

    public ClientBattlePokemon(UUID uuid, MutableComponent displayName, float hpValue, float maxHp, boolean isHpFlat) {
        this.uuid = uuid;
        this.displayName = displayName;
        this.hpValue = hpValue;
        this.maxHp = maxHp;
        this.isHpFlat = isHpFlat;
    }

    public UUID getUuid() { return uuid; }
    public MutableComponent getDisplayName() { return displayName; }
    public float getHpValue() { return hpValue; }
    public void setHpValue(float hpValue) { this.hpValue = hpValue; }
    public float getMaxHp() { return maxHp; }
    public boolean isHpFlat() { return isHpFlat; }
}
