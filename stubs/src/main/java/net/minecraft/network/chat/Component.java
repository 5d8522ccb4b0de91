/** Stand-in for Minecraft's Component: chat text built from literal and translatable parts. */
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends com.mojang.brigadier.Message {
    ComponentContents getContents();
    Style getStyle();
    List<Component> getSiblings();

    default String getString() {
        StringBuilder out = new StringBuilder(getContents().resolve());
        for (Component c : getSiblings()) out.append(c.getString());
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents()).setStyle(getStyle());
        getSiblings().forEach(c -> m.append(c.copy()));
        return m;
    }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }
    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(new TranslatableContents(key, fallback, new Object[0])); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return new MutableComponent(new TranslatableContents(key, fallback, args)); }

    final class Serializer {
        private Serializer() {}

        /**
         * The registries argument is ignored here, whereas Minecraft encodes with registry-aware
         * ops; this stub also always writes an object, where Minecraft writes unstyled plain text
         * with no siblings as a bare string.
         */
        public static String toJson(Component c, HolderLookup.Provider registries) { return json(c).toString(); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) { return json == null ? null : parse(JsonParser.parseString(json)); }

        private static MutableComponent parse(JsonElement e) {
            if (e.isJsonPrimitive()) return literal(e.getAsString());
            // An array becomes an empty parent with every element as a sibling; Minecraft instead
            // makes the first element the parent and appends the rest to it, so they inherit its
            // style.
            if (e.isJsonArray()) {
                MutableComponent out = empty();
                e.getAsJsonArray().forEach(x -> out.append(parse(x)));
                return out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = o.has("with") ? o.getAsJsonArray("with").asList().stream().map(a -> a.isJsonPrimitive() ? a.getAsString() : parse(a)).toArray() : new Object[0];
                c = new MutableComponent(new TranslatableContents(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args));
            } else c = literal(o.has("text") ? o.get("text").getAsString() : "");
            // Click and hover events and other keys that Minecraft reads are dropped here.
            Style s = Style.EMPTY;
            if (o.has("color")) {
                String name = o.get("color").getAsString();
                net.minecraft.ChatFormatting f = net.minecraft.ChatFormatting.valueOf(name.startsWith("#") ? "WHITE" : name.toUpperCase(java.util.Locale.ROOT));
                s = name.startsWith("#") ? s.withColor(Integer.parseInt(name.substring(1), 16)) : s.withColor(f);
            }
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("font")) s = s.withFont(net.minecraft.resources.ResourceLocation.parse(o.get("font").getAsString()));
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(parse(x));
            return c;
        }

        private static JsonObject json(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) if (a instanceof Component ac) with.add(json(ac)); else with.add(String.valueOf(a));
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", c.getContents().resolve());
            }
            Style s = c.getStyle();
            if (s.color() != null) o.addProperty("color", s.color().serialize());
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (s.underlined() != null) o.addProperty("underlined", s.underlined());
            if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
            if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
            if (s.font() != null) o.addProperty("font", s.font().toString());
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                c.getSiblings().forEach(x -> extra.add(json(x)));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
