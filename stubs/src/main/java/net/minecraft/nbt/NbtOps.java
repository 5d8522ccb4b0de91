/** Stand-in for Minecraft's NbtOps: lets codecs read and write NBT tags. */
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Arrays;
import java.util.stream.Stream;

@SuppressWarnings("unchecked")
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    /**
     * Each boxed type gets its own tag type here, for example a Long gives a LongTag, whereas
     * Minecraft's NbtOps.createNumeric always builds a DoubleTag from doubleValue().
     */
    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    /**
     * This stub always returns a ListTag, while Minecraft's NbtOps collapses a stream made only of
     * byte, int or long tags into the matching array tag.
     */
    @Override public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(p -> tag.put(p.getFirst().getAsString(), p.getSecond()));
        return tag;
    }

    @Override public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + t);
    }

    @Override public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + t);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag t) {
        if (t instanceof ListTag l) return DataResult.success(l.stream());
        if (t instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (t instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (t instanceof ByteArrayTag a) {
            byte[] b = a.getAsByteArray();
            return DataResult.success(java.util.stream.IntStream.range(0, b.length).mapToObj(i -> ByteTag.valueOf(b[i])));
        }
        return DataResult.error(() -> "Not a list: " + t);
    }

    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag t) {
        if (!(t instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + t);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    public <U> U convertTo(DynamicOps<U> out, Tag t) {
        if (out == this) return (U) t;
        if (t instanceof NumericTag n) return out.createNumeric(n.getAsNumber());
        if (t instanceof StringTag) return out.createString(t.getAsString());
        if (t instanceof CompoundTag c) return out.createMap(c.getAllKeys().stream().map(k -> Pair.of(out.createString(k), convertTo(out, c.get(k)))));
        if (t instanceof EndTag) return out.empty();
        return out.createList(getStream(t).getOrThrow().map(x -> convertTo(out, x)));
    }

    public <U> Tag convertFrom(DynamicOps<U> in, U value) {
        if (in == this) return (Tag) value;
        DataResult<Stream<Pair<U, U>>> map = in.getMapValues(value);
        if (map.isSuccess()) return createMap(map.getOrThrow().map(p -> Pair.of(createString(in.getStringValue(p.getFirst()).getOrThrow()), convertFrom(in, p.getSecond()))));
        DataResult<Stream<U>> list = in.getStream(value);
        if (list.isSuccess()) return createList(list.getOrThrow().map(x -> convertFrom(in, x)));
        DataResult<Number> number = in.getNumberValue(value);
        if (number.isSuccess()) return createNumeric(number.getOrThrow());
        return in.getStringValue(value).map(this::createString).result().orElse(empty());
    }

    @Override public String toString() { return "NBT"; }
}
