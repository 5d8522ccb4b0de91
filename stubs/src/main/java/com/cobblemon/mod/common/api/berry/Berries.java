/** Stand-in for Cobblemon's Berries: the berry registry, holding the berries the mod names. */
package com.cobblemon.mod.common.api.berry;

import com.cobblemon.mod.common.api.cooking.Flavour;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class Berries {
    public static final Berries INSTANCE = new Berries();
    private static final Map<ResourceLocation, Berry> BERRIES = new HashMap<>();

    // name then flavours in the order spicy/dry/sweet/bitter/sour
    static {
        // Only these berries exist in this stub, with their flavours fixed in code, unlike
        // Cobblemon, which loads its berries from data.
        String[] data = """
            cheri 10/0/0/0/0 chesto 0/10/0/0/0 pecha 0/0/10/0/0 rawst 0/0/0/10/0 aspear 0/0/0/0/10
            oran 10/10/10/10/10 persim 10/10/10/0/10 lum 10/10/10/10/0 sitrus 0/10/10/10/10 pomeg 10/0/10/10/0
            kelpsy 0/10/0/10/10 qualot 10/0/10/0/10 hondew 10/10/0/10/0 grepa 0/10/10/0/10 tamato 20/10/0/0/0
            occa 15/0/10/0/0 passho 0/15/0/10/0 wacan 0/0/15/0/10 rindo 10/0/0/15/0 yache 0/10/0/0/15
            chople 15/0/0/10/0 kebia 0/15/0/0/10 shuca 10/0/15/0/0 coba 0/10/0/15/0 payapa 0/0/10/0/15
            tanga 20/0/0/0/10 charti 10/20/0/0/0 kasib 0/10/20/0/0 haban 0/0/10/20/0 colbur 0/0/0/10/20
            babiri 25/10/0/0/0 chilan 0/25/10/0/0 roseli 0/0/25/0/10
            """.strip().split("\\s+");
        for (int i = 0; i < data.length; i += 2) {
            String[] v = data[i + 1].split("/");
            Map<Flavour, Integer> flavours = new EnumMap<>(Flavour.class);
            for (Flavour f : Flavour.values()) flavours.put(f, Integer.parseInt(v[f.ordinal()]));
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", data[i] + "_berry");
            BERRIES.put(id, new Berry(id, flavours));
        }
    }

    private Berries() {
    }

    public static Berry getByIdentifier(ResourceLocation identifier) {
        return BERRIES.get(identifier);
    }
}
