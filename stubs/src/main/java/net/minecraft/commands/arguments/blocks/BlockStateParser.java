/** Stand-in for Minecraft's BlockStateParser: reads and writes block states as "namespace:block[property=value,...]". */
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

public class BlockStateParser {
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, @Nullable CompoundTag nbt) {}

    private static CommandSyntaxException error(StringReader reader, String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != '[' && reader.peek() != '{' && reader.peek() != ' ') reader.skip();
        String name = input.substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(name);
        Optional<Block> found = id == null ? Optional.empty() : blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value());
        if (found.isEmpty()) {
            reader.setCursor(start);
            throw error(reader, "Unknown block type '" + name + "'");
        }
        Block block = found.get();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String key = reader.readString();
                Property<?> property = block.getStateDefinition().getProperty(key);
                if (property == null) {
                    reader.setCursor(at);
                    throw error(reader, "Block " + id + " does not have property '" + key + "'");
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueAt = reader.getCursor();
                String value = reader.readString();
                // A repeated property just takes the later value; the game rejects a property set
                // twice.
                state = set(state, property, value, properties);
                if (state == null) {
                    reader.setCursor(valueAt);
                    throw error(reader, "Block " + id + " does not accept '" + value + "' for " + key + " property");
                }
                reader.skipWhitespace();
                // A missing comma is let through, so "[a=1 b=2]" parses; the game demands ',' or
                // ']' after each value.
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            if (!reader.canRead()) throw error(reader, "Expected closing ] for block state properties");
            reader.skip();
        }
        // Any {...} data fails here even when allowNbt is true; the game parses it into the
        // result's nbt.
        if (reader.canRead()) throw error(reader, "Unexpected trailing data");
        return new BlockResult(state, properties, null);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String value, Map<Property<?>, Comparable<?>> properties) {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) return null;
        properties.put(property, parsed.get());
        return state.setValue(property, parsed.get());
    }

    public static String serialize(BlockState state) {
        StringBuilder out = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }
}
