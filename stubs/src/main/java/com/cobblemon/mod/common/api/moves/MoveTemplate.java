/** Stand-in for Cobblemon's MoveTemplate: a move's data (type, category, power, PP, target). */
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class MoveTemplate {
    private final String name;
    private final ElementalType elementalType;
    private final DamageCategory damageCategory;
    private final double power;
    private final int pp;
    private final String target;

    public MoveTemplate(String name, ElementalType elementalType, DamageCategory damageCategory, double power, int pp, String target) {
        this.name = name;
        this.elementalType = elementalType;
        this.damageCategory = damageCategory;
        this.power = power;
        this.pp = pp;
        this.target = target;
    }

    public String getName() { return name; }
    public ElementalType getElementalType() { return elementalType; }
    public DamageCategory getDamageCategory() { return damageCategory; }
    public double getPower() { return power; }
    public int getPp() { return pp; }
    public String getTarget() { return target; }
    public MutableComponent getDisplayName() { return Component.translatable("cobblemon.move." + name); }

    public Move create() { return new Move(this, pp, 0); }
}
