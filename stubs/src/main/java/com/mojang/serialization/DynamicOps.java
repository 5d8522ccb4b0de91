/** Stand-in for DataFixerUpper's DynamicOps: builds and reads values of one tree format (NBT, JSON). */
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> values);
    T createMap(Stream<Pair<T, T>> entries);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createByte(byte value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }

    /** Reads a map value into string keys, in order. */
    default DataResult<Map<String, T>> getStringMap(T input) {
        return getMapValues(input).flatMap(entries -> {
            Map<String, T> out = new LinkedHashMap<>();
            for (Pair<T, T> e : (Iterable<Pair<T, T>>) entries::iterator) {
                DataResult<String> key = getStringValue(e.getFirst());
                if (key.isError()) return DataResult.error(() -> "Map key is not a string: " + e.getFirst());
                out.put(key.getOrThrow(), e.getSecond());
            }
            return DataResult.success(out);
        });
    }

    /** Adds the entries of a map value to a map prefix; the empty prefix takes the value as it is. */
    default DataResult<T> mergeInto(T prefix, T value) {
        if (prefix == null || prefix.equals(empty())) return DataResult.success(value);
        return getMapValues(prefix).flatMap(a -> getMapValues(value).map(b -> createMap(Stream.concat(a, b))));
    }
}
