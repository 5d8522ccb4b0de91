/** Stand-in for Cobblemon's PokemonSpecies: the species registry, holding the species the mod and its data name. */
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.ai.PokemonBehaviour;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;

public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();
    private static final Map<ResourceLocation, Species> SPECIES = new LinkedHashMap<>();

    // dex name "Display" types hp/atk/def/spa/spd/spe height(m) labels(fly = can fly, swim = can't walk) abilities
    // then " | Form:aspect,aspect:types:stats" per form (empty types or stats keep the species').
    private static final String DATA = """
        1 bulbasaur Bulbasaur grass/poison 45/49/49/65/65/45 0.7 gen1 overgrow,chlorophyll
        4 charmander Charmander fire 39/52/43/60/50/65 0.6 gen1 blaze,solarpower
        6 charizard Charizard fire/flying 78/84/78/109/85/100 1.7 gen1 blaze,solarpower | Mega-X:mega_x:fire/dragon:78/130/111/130/85/100 | Mega-Y:mega_y::78/104/78/159/115/100
        7 squirtle Squirtle water 44/48/65/50/64/43 0.5 gen1 torrent,raindish
        10 caterpie Caterpie bug 45/30/35/20/20/45 0.3 gen1 shielddust,runaway
        16 pidgey Pidgey normal/flying 40/45/40/35/35/56 0.3 gen1 keeneye,tangledfeet,bigpecks
        25 pikachu Pikachu electric 35/55/40/50/50/90 0.4 gen1 static,lightningrod
        27 sandshrew Sandshrew ground 50/75/85/20/30/40 0.6 gen1 sandveil,sandrush
        35 clefairy Clefairy fairy 70/45/48/60/65/35 0.6 gen1 cutecharm,magicguard,friendguard
        41 zubat Zubat poison/flying 40/45/35/30/40/55 0.8 gen1 innerfocus,infiltrator
        66 machop Machop fighting 70/80/50/35/35/35 0.8 gen1 guts,noguard,steadfast
        76 golem Golem rock/ground 80/120/130/55/65/45 1.4 gen1 rockhead,sturdy,sandveil
        81 magnemite Magnemite electric/steel 25/35/70/95/55/45 0.3 gen1,fly magnetpull,sturdy,analytic
        92 gastly Gastly ghost/poison 30/35/30/100/35/80 1.3 gen1,fly levitate
        122 mrmime "Mr. Mime" psychic/fairy 40/45/65/100/120/90 1.3 gen1 soundproof,filter,technician
        129 magikarp Magikarp water 20/10/55/15/20/80 0.9 gen1,swim swiftswim,rattled
        133 eevee Eevee normal 55/55/50/45/65/55 0.3 gen1 runaway,adaptability,anticipation
        143 snorlax Snorlax normal 160/110/65/65/110/30 2.1 gen1 immunity,thickfat,gluttony
        144 articuno Articuno ice/flying 90/85/100/95/125/85 1.7 gen1,legendary pressure,snowcloak
        145 zapdos Zapdos electric/flying 90/90/85/125/90/100 1.6 gen1,legendary pressure,static
        146 moltres Moltres fire/flying 90/100/90/125/85/90 2.0 gen1,legendary pressure,flamebody
        147 dratini Dratini dragon 41/64/45/50/50/50 1.8 gen1 shedskin,marvelscale
        149 dragonite Dragonite dragon/flying 91/134/95/100/100/80 2.2 gen1 innerfocus,multiscale
        150 mewtwo Mewtwo psychic 106/110/90/154/90/130 2.0 gen1,legendary pressure,unnerve | Mega-X:mega_x:psychic/fighting:106/190/100/154/100/130 | Mega-Y:mega_y::106/150/70/194/120/140
        151 mew Mew psychic 100/100/100/100/100/100 0.4 gen1,mythical,fly synchronize
        215 sneasel Sneasel dark/ice 55/95/55/35/75/115 0.9 gen2 innerfocus,keeneye,pickpocket
        220 swinub Swinub ice/ground 50/50/40/30/30/50 0.4 gen2 oblivious,snowcloak,thickfat
        243 raikou Raikou electric 90/85/75/115/100/115 1.9 gen2,legendary pressure,innerfocus
        244 entei Entei fire 115/115/85/90/75/100 2.1 gen2,legendary pressure,innerfocus
        245 suicune Suicune water 100/75/115/90/115/85 2.0 gen2,legendary pressure,innerfocus
        249 lugia Lugia psychic/flying 106/90/130/90/154/110 5.2 gen2,legendary pressure,multiscale
        250 hooh Ho-Oh fire/flying 106/130/90/110/154/90 3.8 gen2,legendary pressure,regenerator
        251 celebi Celebi psychic/grass 100/100/100/100/100/100 0.6 gen2,mythical,fly naturalcure
        377 regirock Regirock rock 80/100/200/50/100/50 1.7 gen3,legendary clearbody,sturdy
        378 regice Regice ice 80/50/100/100/200/50 1.8 gen3,legendary clearbody,icebody
        379 registeel Registeel steel 80/75/150/75/150/50 1.9 gen3,legendary clearbody,lightmetal
        380 latias Latias dragon/psychic 80/80/90/110/130/110 1.4 gen3,legendary,fly levitate | Mega:mega::80/100/120/140/150/110
        381 latios Latios dragon/psychic 80/90/80/130/110/110 2.0 gen3,legendary,fly levitate | Mega:mega::80/130/100/160/120/110
        382 kyogre Kyogre water 100/100/90/150/140/90 4.5 gen3,legendary,swim drizzle | Primal:primal::100/150/90/180/160/90
        383 groudon Groudon ground 100/150/140/100/90/90 3.5 gen3,legendary drought | Primal:primal:ground/fire:100/180/160/150/90/90
        384 rayquaza Rayquaza dragon/flying 105/150/90/150/90/95 7.0 gen3,legendary airlock | Mega:mega::105/180/100/180/100/115
        448 lucario Lucario fighting/steel 70/110/70/115/70/90 1.2 gen4 steadfast,innerfocus,justified | Mega:mega::70/145/88/140/70/112
        480 uxie Uxie psychic 75/75/130/75/130/95 0.3 gen4,legendary,fly levitate
        481 mesprit Mesprit psychic 80/105/105/105/105/80 0.3 gen4,legendary,fly levitate
        482 azelf Azelf psychic 75/125/70/125/70/115 0.3 gen4,legendary,fly levitate
        483 dialga Dialga steel/dragon 100/120/120/150/100/90 5.4 gen4,legendary pressure,telepathy | Origin:origin::100/100/120/150/120/90
        484 palkia Palkia water/dragon 90/120/100/150/120/100 4.2 gen4,legendary pressure,telepathy | Origin:origin::90/100/100/150/120/120
        485 heatran Heatran fire/steel 91/90/106/130/106/77 1.7 gen4,legendary flashfire,flamebody
        486 regigigas Regigigas normal 110/160/110/80/110/100 3.7 gen4,legendary slowstart
        487 giratina Giratina ghost/dragon 150/100/120/100/120/90 4.5 gen4,legendary pressure,telepathy | Origin:origin::150/120/100/120/100/90
        488 cresselia Cresselia psychic 120/70/110/75/120/85 1.5 gen4,legendary,fly levitate
        491 darkrai Darkrai dark 70/90/90/135/90/125 1.5 gen4,mythical,fly baddreams
        494 victini Victini psychic/fire 100/100/100/100/100/100 0.4 gen5,mythical victorystar
        638 cobalion Cobalion steel/fighting 91/90/129/90/72/108 2.1 gen5,legendary justified
        639 terrakion Terrakion rock/fighting 91/129/90/72/90/108 1.9 gen5,legendary justified
        640 virizion Virizion grass/fighting 91/90/72/90/129/108 2.0 gen5,legendary justified
        643 reshiram Reshiram dragon/fire 100/120/100/150/120/90 3.2 gen5,legendary,fly turboblaze
        644 zekrom Zekrom dragon/electric 100/150/120/120/100/90 2.9 gen5,legendary,fly teravolt
        646 kyurem Kyurem dragon/ice 125/130/90/130/90/95 3.0 gen5,legendary pressure | White:white::125/120/90/170/100/95 | Black:black::125/170/100/120/90/95
        647 keldeo Keldeo water/fighting 91/72/90/129/90/108 1.4 gen5,mythical justified | Resolute:resolute::
        648 meloetta Meloetta normal/psychic 100/77/77/128/128/90 0.6 gen5,mythical serenegrace | Pirouette:pirouette:normal/fighting:100/128/90/77/77/128
        658 greninja Greninja water/dark 72/95/67/103/71/122 1.5 gen6 torrent,protean | Ash:battle-bond::72/145/67/153/71/132
        678 meowstic Meowstic psychic 74/48/76/83/81/104 0.6 gen6 keeneye,infiltrator,prankster
        716 xerneas Xerneas fairy 126/131/95/131/98/99 3.0 gen6,legendary fairyaura
        717 yveltal Yveltal dark/flying 126/131/95/131/98/99 5.8 gen6,legendary darkaura
        718 zygarde Zygarde dragon/ground 108/100/121/81/95/95 5.0 gen6,legendary aurabreak,powerconstruct | 10%:10-percent::54/100/71/61/85/115 | Complete:complete::216/100/121/91/95/85
        720 hoopa Hoopa psychic/ghost 80/110/60/150/130/70 0.5 gen6,mythical,fly magician | Unbound:unbound:psychic/dark:80/160/60/170/130/80
        721 volcanion Volcanion fire/water 80/110/120/130/90/70 1.7 gen6,mythical waterabsorb
        744 rockruff Rockruff rock 45/65/40/30/40/60 0.5 gen7 keeneye,vitalspirit,steadfast | Dusk:dusk::
        745 lycanroc Lycanroc rock 75/115/65/55/65/112 0.8 gen7 keeneye,sandrush,steadfast | Midnight:midnight::85/115/75/55/75/82 | Dusk:dusk::75/117/65/55/65/110
        789 cosmog Cosmog psychic 43/29/31/29/31/37 0.2 gen7,legendary,fly unaware
        790 cosmoem Cosmoem psychic 43/29/131/29/131/37 0.1 gen7,legendary sturdy
        791 solgaleo Solgaleo psychic/steel 137/137/107/113/89/97 3.4 gen7,legendary fullmetalbody
        792 lunala Lunala psychic/ghost 137/113/89/137/107/97 4.0 gen7,legendary,fly shadowshield
        793 nihilego Nihilego rock/poison 109/53/47/127/131/103 1.2 gen7,ultra_beast,fly beastboost
        794 buzzwole Buzzwole bug/fighting 107/139/139/53/53/79 2.4 gen7,ultra_beast,fly beastboost
        795 pheromosa Pheromosa bug/fighting 71/137/37/137/37/151 1.8 gen7,ultra_beast beastboost
        796 xurkitree Xurkitree electric 83/89/71/173/71/83 3.8 gen7,ultra_beast beastboost
        797 celesteela Celesteela steel/flying 97/101/103/107/101/61 9.2 gen7,ultra_beast beastboost
        798 kartana Kartana grass/steel 59/181/131/59/31/109 0.3 gen7,ultra_beast,fly beastboost
        799 guzzlord Guzzlord dark/dragon 223/101/53/97/53/43 5.5 gen7,ultra_beast beastboost
        800 necrozma Necrozma psychic 97/107/101/127/89/79 2.4 gen7,legendary,fly prismarmor | Dusk-Mane:dusk-fusion:psychic/steel:97/157/127/113/109/77 | Dawn-Wings:dawn-fusion:psychic/ghost:97/113/109/157/127/77 | Ultra:ultra-fusion:psychic/dragon:97/167/97/167/97/129
        802 marshadow Marshadow fighting/ghost 90/125/80/90/90/125 0.7 gen7,mythical technician
        803 poipole Poipole poison 67/73/67/73/67/73 0.6 gen7,ultra_beast beastboost
        804 naganadel Naganadel poison/dragon 73/73/73/127/73/121 3.6 gen7,ultra_beast,fly beastboost
        805 stakataka Stakataka rock/steel 61/131/211/53/101/13 5.5 gen7,ultra_beast beastboost
        806 blacephalon Blacephalon fire/ghost 53/127/53/151/79/107 1.8 gen7,ultra_beast beastboost
        876 indeedee Indeedee psychic/normal 60/65/55/105/95/95 0.9 gen8 innerfocus,synchronize,psychicsurge
        888 zacian Zacian fairy 92/120/115/80/115/138 2.8 gen8,legendary intrepidsword | Crowned:crowned:fairy/steel:92/150/115/80/115/148
        889 zamazenta Zamazenta fighting 92/120/115/80/115/138 2.9 gen8,legendary dauntlessshield | Crowned:crowned:fighting/steel:92/120/140/80/140/128
        890 eternatus Eternatus poison/dragon 140/85/95/145/95/130 20.0 gen8,legendary,fly pressure
        894 regieleki Regieleki electric 80/100/50/100/50/200 1.2 gen8,legendary transistor
        895 regidrago Regidrago dragon 200/100/50/100/50/80 2.1 gen8,legendary dragonsmaw
        896 glastrier Glastrier ice 100/145/130/65/110/30 2.2 gen8,legendary chillingneigh
        897 spectrier Spectrier ghost 100/65/60/145/80/130 2.0 gen8,legendary grimneigh
        898 calyrex Calyrex psychic/grass 100/80/80/80/80/80 1.1 gen8,legendary unnerve
        902 basculegion Basculegion water/ghost 120/112/65/80/75/78 3.0 gen8,swim swiftswim,adaptability,moldbreaker
        905 enamorus Enamorus fairy/flying 74/115/70/135/80/106 1.6 gen8,legendary cutecharm,contrary
        916 oinkologne Oinkologne normal 110/100/75/59/80/65 1.0 gen9 lingeringaroma,gluttony,thickfat
        1001 wochien Wo-Chien dark/grass 85/85/100/95/135/70 1.5 gen9,legendary tabletsofruin
        1002 chienpao Chien-Pao dark/ice 80/120/80/90/65/135 1.9 gen9,legendary swordofruin
        1003 tinglu Ting-Lu dark/ground 155/110/125/55/80/45 2.7 gen9,legendary vesselofruin
        1004 chiyu Chi-Yu dark/fire 55/80/80/135/120/100 0.4 gen9,legendary beadsofruin
        1009 walkingwake "Walking Wake" water/dragon 99/83/91/125/83/109 3.5 gen9,paradox protosynthesis
        1010 ironleaves "Iron Leaves" grass/psychic 90/130/88/70/108/104 1.5 gen9,paradox quarkdrive
        1017 ogerpon Ogerpon grass 80/120/84/60/96/110 1.2 gen9,legendary defiant | Wellspring:wellspring-mask:grass/water: | Hearthflame:hearthflame-mask:grass/fire: | Cornerstone:cornerstone-mask:grass/rock:
        1020 gougingfire "Gouging Fire" fire/dragon 105/115/121/65/93/91 3.5 gen9,paradox protosynthesis
        1021 ragingbolt "Raging Bolt" electric/dragon 125/73/91/137/89/75 5.2 gen9,paradox protosynthesis
        1022 ironboulder "Iron Boulder" rock/psychic 90/120/80/68/108/124 1.5 gen9,paradox quarkdrive
        1023 ironcrown "Iron Crown" steel/psychic 90/72/100/122/108/98 1.6 gen9,paradox quarkdrive
        """;

    static {
        for (String line : DATA.strip().split("\n")) {
            String[] parts = line.strip().split("\\s*\\|\\s*");
            List<String> f = words(parts[0]);
            Set<String> labels = Set.of(f.get(6).split(","));
            float height = Float.parseFloat(f.get(5));
            // Hitboxes come from height here rather than from species data as in the real mod:
            // width is 0.7 times the height clamped to 0.4–4, and height is clamped to 0.4–6, so a
            // 1.7 m Charizard gets width 1.19 and height 1.7.
            float width = Math.max(0.4f, Math.min(4f, height * 0.7f));
            Species species = new Species(f.get(2), Integer.parseInt(f.get(0)), ResourceLocation.fromNamespaceAndPath("cobblemon", f.get(1)),
                    types(f.get(3)), stats(f.get(4)), labels, EntityDimensions.scalable(width, Math.max(0.4f, Math.min(6f, height))),
                    new PokemonBehaviour(!labels.contains("swim"), labels.contains("fly") || f.get(3).contains("flying")));
            species.setAbilities(List.of(f.get(7).split(",")));
            // Every legendary, mythical or ultra beast gets catch rate 3, whereas the real mod
            // reads each species' catch rate from its data.
            if (labels.contains("legendary") || labels.contains("mythical") || labels.contains("ultra_beast")) species.setCatchRate(3);
            for (int i = 1; i < parts.length; i++) {
                String[] form = (parts[i] + " ").split(":");
                species.addForm(new FormData(form[0], List.of(form[1].split(",")),
                        form.length > 2 && !form[2].isBlank() ? types(form[2].strip()) : null,
                        form.length > 3 && !form[3].isBlank() ? stats(form[3].strip()) : null, null));
            }
            register(species);
        }
    }

    // species level:move ... (the level-up moves the species learn of the moves seeded in Moves)
    private static final String LEARNSETS = """
        bulbasaur 1:tackle
        charmander 4:ember
        squirtle 1:tackle
        pikachu 1:thundershock
        eevee 1:tackle
        """;

    static {
        for (String line : LEARNSETS.strip().split("\n")) {
            String[] f = line.strip().split(" ");
            for (int i = 1; i < f.length; i++) {
                String[] move = f[i].split(":");
                getByName(f[0]).getLevelUpMoves().add(new Species.LevelUpMove(Integer.parseInt(move[0]), move[1]));
            }
        }
    }

    static {
        // These evolutions name only the resulting species and have no level or item requirement,
        // unlike the real ones; where one side isn't in the table (ivysaur, riolu), only the half
        // whose species exists is added.
        for (String pair : ("bulbasaur>ivysaur charmander>charmeleon charmeleon>charizard squirtle>wartortle caterpie>metapod pidgey>pidgeotto"
                + " pikachu>raichu sandshrew>sandslash clefairy>clefable zubat>golbat machop>machoke graveler>golem magnemite>magneton"
                + " gastly>haunter magikarp>gyarados eevee>vaporeon dratini>dragonair dragonair>dragonite sneasel>weavile swinub>piloswine"
                + " riolu>lucario froakie>frogadier frogadier>greninja espurr>meowstic rockruff>lycanroc cosmog>cosmoem cosmoem>solgaleo"
                + " cosmoem>lunala poipole>naganadel basculin>basculegion lechonk>oinkologne").split(" ")) {
            String[] p = pair.split(">");
            Species from = getByName(p[0]), to = getByName(p[1]);
            if (from != null) from.getEvolutions().add(new Species.Evolution(p[0] + "_" + p[1], PokemonProperties.Companion.parse("species=" + p[1])));
            if (to != null) to.setPreEvolution(new Species.PreEvolution(p[0]));
        }
    }

    private PokemonSpecies() {
    }

    private static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        var m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) out.add(m.group(1) != null ? m.group(1) : m.group(2));
        return out;
    }

    private static List<ElementalType> types(String names) {
        return Arrays.stream(names.split("/")).map(ElementalTypes::get).toList();
    }

    private static Map<Stat, Integer> stats(String values) {
        String[] v = values.split("/");
        Map<Stat, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < 6; i++) map.put(Stats.PERMANENT.get(i), Integer.parseInt(v[i]));
        return map;
    }

    public static void register(Species species) {
        SPECIES.put(species.getResourceIdentifier(), species);
    }

    public static Collection<Species> getSpecies() {
        return SPECIES.values();
    }

    public static Collection<Species> getImplemented() {
        return SPECIES.values().stream().filter(Species::getImplemented).toList();
    }

    public static Species getByIdentifier(ResourceLocation identifier) {
        return SPECIES.get(identifier);
    }

    public static Species getByName(String name) {
        // The host looks the name up as cobblemon:<name>, so a name no id path can hold throws.
        ResourceLocation.fromNamespaceAndPath("cobblemon", name);
        String key = name.toLowerCase(Locale.ROOT);
        // After that check the stub scans every species for a matching showdownId rather than
        // looking the id up.
        for (Species s : SPECIES.values()) if (s.showdownId().equals(key)) return s;
        return null;
    }

    public static Species random() {
        List<Species> all = List.copyOf(getImplemented());
        return all.get(new java.util.Random().nextInt(all.size()));
    }
}
