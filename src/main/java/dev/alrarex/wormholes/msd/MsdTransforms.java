/*
 * Produces patched resource bytes from the piece and output entries of a bundled JSON manifest,
 * using one of four operations. The operations rewrite JSON through slash-separated pointers,
 * paste an image onto a PNG, darken rectangles of a PNG by a stage, or shift animation rotations
 * by a pose. pieces() parses the manifest once into a static field and then builds records from
 * it. dim reads that field directly, so pieces() must have run before build reaches a dim output.
 * A caller can check source bytes with intact against an output's digest, then pass piece, output
 * and source to build, which picks the operation from the spec's "op".
 */
package dev.alrarex.wormholes.msd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the operations declared in the bundled {@code /msd_patches/manifest.json}
 * to source resources, producing the patched outputs.
 */
public final class MsdTransforms {
    /**
     * Classpath folder for the manifest and every patch asset; patch() appends names to it
     * directly, so it keeps its trailing slash.
     */
    private static final String PATCHES = "/msd_patches/";
    /**
     * Pointer prefix for "gradient" entries: each key becomes the last step under it. The colon
     * segment stays one step because steps() splits only on slashes.
     */
    private static final String GRADIENT =
        "/particle_effect/components/minecraft:particle_appearance_tinting/color/gradient/";
    /**
     * Shared serializer; with HTML escaping off, characters such as < > & = stay literal in the
     * written JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Null until the first pieces() call; dim dereferences it without loading it.
     */
    @Nullable private static JsonObject manifest;

    private MsdTransforms() {}

    /**
     * spec is the manifest's own object for this output, not a copy, and holds "op" plus that
     * operation's parameters; sha256 is the hex digest that intact compares against.
     */
    public record Output(String path, String source, String sha256, JsonObject spec) {}

    /**
     * skipJson and text are null when the manifest entry lacks them; text maps substrings to
     * replacements that patchJson applies to every string value.
     */
    public record Piece(
        String name,
        @Nullable String skipFile,
        @Nullable JsonElement skipJson,
        @Nullable JsonObject text,
        List<Output> outputs
    ) {}

    /**
     * Returns a new list on each call, but the Output specs are shared manifest objects, so
     * changing one changes what later calls return; synchronized so the manifest is parsed once.
     */
    public static synchronized List<Piece> pieces() throws IOException {
        if (manifest == null) {
            // Decoded as UTF-8; a manifest whose root is not an object makes getAsJsonObject
            // throw.
            manifest = JsonParser.parseString(new String(patch("manifest.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<Piece> out = new ArrayList<>();
        for (JsonElement raw : manifest.getAsJsonArray("pieces")) {
            JsonObject object = raw.getAsJsonObject();
            List<Output> outputs = new ArrayList<>();
            for (JsonElement node : object.getAsJsonArray("outputs")) {
                JsonObject value = node.getAsJsonObject();
                outputs.add(new Output(
                    value.get("path").getAsString(),
                    value.get("source").getAsString(),
                    value.get("sha256").getAsString(),
                    value
                ));
            }
            out.add(new Piece(
                object.get("name").getAsString(),
                object.has("skip_file") ? object.get("skip_file").getAsString() : null,
                object.get("skip_json"),
                object.getAsJsonObject("text"),
                outputs
            ));
        }
        return out;
    }

    /**
     * Null source gives false; otherwise the digest is formatted as lowercase hex and compared
     * exactly, so an uppercase expected value never matches.
     */
    public static boolean intact(@Nullable byte[] source, String sha256) {
        if (source == null) {
            return false;
        }
        try {
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(source));
            return actual.equals(sha256);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only turns an impossible checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The source is parsed as JSON for "json" and "motion" and decoded as an image for "overlay"
     * and "dim"; for "motion" the result is the patched motion asset, with the source only
     * supplying the pose.
     */
    public static byte[] build(Piece piece, Output output, byte[] source) throws IOException {
        return switch (output.spec().get("op").getAsString()) {
            case "json" -> patchJson(piece, output.spec(), source);
            case "overlay" -> overlay(output.spec(), source);
            case "dim" -> dim(output.spec(), source);
            case "motion" -> motion(output.spec(), source);
            default -> throw new IOException("unknown op in " + output.path());
        };
    }

    /**
     * Serializes the piece's skip JSON compactly as UTF-8 bytes.
     */
    public static byte[] skipBytes(Piece piece) {
        return GSON.toJson(piece.skipJson()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Loads a whole asset into memory; the stream is closed by try-with-resources, and a missing
     * resource becomes an IOException naming the full path.
     */
    private static byte[] patch(String name) throws IOException {
        try (InputStream in = MsdTransforms.class.getResourceAsStream(PATCHES + name)) {
            if (in == null) {
                throw new IOException("missing " + PATCHES + name);
            }
            return in.readAllBytes();
        }
    }

    /**
     * Steps run in a fixed order: text replacement, remove, set, rename, gradient, append,
     * insert_before, split_bones. Each step sees the results of the earlier ones. Values supplied
     * by the spec are added after text replacement, so they are never rewritten by it.
     */
    private static byte[] patchJson(Piece piece, JsonObject spec, byte[] bytes) {
        JsonElement root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        if (piece.text() != null) {
            // replaceText builds a new tree, so root is reassigned rather than edited.
            root = replaceText(root, piece.text());
        }
        if (spec.has("remove")) {
            for (JsonElement raw : spec.getAsJsonArray("remove")) {
                String[] steps = steps(raw.getAsString());
                // The parent must be an object; removing a key that is absent does nothing.
                parent(root, steps).getAsJsonObject().remove(steps[steps.length - 1]);
            }
        }
        if (spec.has("set")) {
            for (var entry : spec.getAsJsonObject("set").entrySet()) {
                set(root, entry.getKey(), entry.getValue());
            }
        }
        if (spec.has("rename")) {
            for (var entry : spec.getAsJsonObject("rename").entrySet()) {
                String[] steps = steps(entry.getKey());
                // Moves a value to a new pointer; if the old key is absent, the removed value is
                // null and a JSON null is stored at the new place.
                JsonElement value = parent(root, steps).getAsJsonObject().remove(steps[steps.length - 1]);
                set(root, entry.getValue().getAsString(), value);
            }
        }
        if (spec.has("gradient")) {
            for (var entry : spec.getAsJsonObject("gradient").entrySet()) {
                set(root, GRADIENT + entry.getKey(), entry.getValue());
            }
        }
        if (spec.has("append")) {
            for (var entry : spec.getAsJsonObject("append").entrySet()) {
                // The pointer must name an array, and the value is added as one element, so an
                // array value ends up nested instead of spread.
                walk(root, steps(entry.getKey())).getAsJsonArray().add(entry.getValue());
            }
        }
        if (spec.has("insert_before")) {
            for (JsonElement raw : spec.getAsJsonArray("insert_before")) {
                JsonObject value = raw.getAsJsonObject();
                // Each entry gives "at" (pointer to an object), "before" (an existing key), and
                // the new "key" and "value".
                insertBefore(
                    walk(root, steps(value.get("at").getAsString())).getAsJsonObject(),
                    value.get("before").getAsString(),
                    value.get("key").getAsString(),
                    value.get("value")
                );
            }
        }
        if (spec.has("split_bones")) {
            JsonObject value = spec.getAsJsonObject("split_bones");
            // Splits are applied in manifest order, so a later cube index refers to the parent's
            // cube list after earlier splits removed cubes from it.
            JsonArray bones = walk(root, steps(value.get("at").getAsString())).getAsJsonArray();
            for (JsonElement bone : value.getAsJsonArray("bones")) {
                splitBone(bones, bone.getAsJsonObject());
            }
        }
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Deep-copies the tree, rewriting only string values; object keys are untouched and numbers,
     * booleans and nulls are reused. Replacements run in manifest order, each on the previous
     * result, so with {"a":"b","b":"c"} the string "a" becomes "c".
     */
    private static JsonElement replaceText(JsonElement node, JsonObject replacements) {
        if (node.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (var entry : node.getAsJsonObject().entrySet()) {
                out.add(entry.getKey(), replaceText(entry.getValue(), replacements));
            }
            return out;
        }
        if (node.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement entry : node.getAsJsonArray()) {
                out.add(replaceText(entry, replacements));
            }
            return out;
        }
        if (node.isJsonPrimitive() && node.getAsJsonPrimitive().isString()) {
            String value = node.getAsString();
            for (var entry : replacements.entrySet()) {
                value = value.replace(entry.getKey(), entry.getValue().getAsString());
            }
            return new JsonPrimitive(value);
        }
        return node;
    }

    /**
     * For "/a/0/b" the steps are [a, 0, b] and the parent is a[0]. Every step but the last must
     * already exist. An array parent has an existing index replaced, so an index past the end
     * throws; an object parent gets the key added or overwritten.
     */
    private static void set(JsonElement root, String pointer, JsonElement value) {
        String[] steps = steps(pointer);
        JsonElement parent = parent(root, steps);
        String key = steps[steps.length - 1];
        if (parent.isJsonArray()) {
            parent.getAsJsonArray().set(Integer.parseInt(key), value);
        } else {
            parent.getAsJsonObject().add(key, value);
        }
    }

    /**
     * Rebuilds the object so the new key sits just before the pivot: {a, b, c} with pivot b and
     * key k becomes {a, k, b, c}. If the pivot is absent, the key is never added.
     */
    private static void insertBefore(JsonObject object, String pivot, String key, JsonElement value) {
        Map<String, JsonElement> values = new LinkedHashMap<>();
        for (var entry : object.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        // Every key is removed first because re-adding a key that is still present keeps its old
        // position.
        values.keySet().forEach(object::remove);
        values.forEach((name, existing) -> {
            if (name.equals(pivot)) {
                object.add(key, value);
            }
            object.add(name, existing);
        });
    }

    private static void splitBone(JsonArray bones, JsonObject split) {
        String parentName = split.get("parent").getAsString();
        // JsonArray cannot insert at an index, so the bones are copied to a list, the new bone is
        // inserted there, and the array is refilled.
        List<JsonElement> elements = new ArrayList<>(bones.asList());
        for (int i = 0; i < elements.size(); i++) {
            JsonObject bone = elements.get(i).getAsJsonObject();
            if (!bone.get("name").getAsString().equals(parentName)) {
                continue;
            }
            // Move one cube out of the parent bone into a new child bone placed right after it.
            JsonObject extracted = new JsonObject();
            extracted.add("name", split.get("bone"));
            extracted.add("parent", split.get("parent"));
            extracted.add("pivot", split.get("pivot"));
            JsonArray cubes = new JsonArray();
            // Removing the cube at this index shifts the parent's later cubes down by one; the new
            // bone takes its name and pivot from the split entry and names the source bone as its
            // parent.
            cubes.add(bone.getAsJsonArray("cubes").remove(split.get("cube").getAsInt()));
            extracted.add("cubes", cubes);
            elements.add(i + 1, extracted);
            // Cleared in place so the array object already held by root is updated rather than
            // replaced.
            while (!bones.isEmpty()) {
                bones.remove(bones.size() - 1);
            }
            elements.forEach(bones::add);
            return;
        }
        // Only the first bone with the parent name is split; if none matches, the whole patch
        // fails.
        throw new IllegalStateException("no bone " + parentName);
    }

    private static String[] steps(String pointer) {
        // Drops the first character, taken to be the leading slash, and splits the rest on "/", so
        // "/a/b" gives [a, b]; there is no escaping, so keys that contain "/" cannot be addressed.
        return pointer.substring(1).split("/");
    }

    private static JsonElement parent(JsonElement root, String[] steps) {
        // All steps except the last, so callers act on the final key themselves.
        return walk(root, Arrays.copyOf(steps, steps.length - 1));
    }

    /**
     * A step indexes by number when the current node is an array, and by member name otherwise. A
     * missing member yields null, which the next step dereferences.
     */
    private static JsonElement walk(JsonElement node, String[] steps) {
        JsonElement current = node;
        for (String step : steps) {
            current = current.isJsonArray()
                ? current.getAsJsonArray().get(Integer.parseInt(step))
                : current.getAsJsonObject().get(step);
        }
        return current;
    }

    /**
     * Pixels of the patch image that are fully transparent are skipped; every other pixel replaces
     * the target pixel outright, alpha included, without blending. The patch must fit inside the
     * image at (x, y), or setRGB throws.
     */
    private static byte[] overlay(JsonObject spec, byte[] bytes) throws IOException {
        BufferedImage image = read(bytes);
        BufferedImage patch = read(patch(spec.get("image").getAsString()));
        int left = spec.get("x").getAsInt();
        int top = spec.get("y").getAsInt();
        for (int y = 0; y < patch.getHeight(); y++) {
            for (int x = 0; x < patch.getWidth(); x++) {
                int value = patch.getRGB(x, y);
                if ((value >>> 24) != 0) {
                    image.setRGB(left + x, top + y, value);
                }
            }
        }
        return write(image);
    }

    private static byte[] dim(JsonObject spec, byte[] bytes) throws IOException {
        // The darkening rule and rectangles are shared by all dim outputs in the manifest; only
        // "stage" comes from each output's spec.
        JsonObject rule = manifest.getAsJsonObject("dim");
        double stage = spec.get("stage").getAsDouble();
        double stages = rule.get("stages").getAsDouble();
        double[] base = doubles(rule.getAsJsonArray("dark_base"));
        double[] per = doubles(rule.getAsJsonArray("dark_per_brightness"));
        BufferedImage image = read(bytes);
        for (JsonElement node : rule.getAsJsonArray("glow_rects")) {
            JsonArray rect = node.getAsJsonArray();
            int left = rect.get(0).getAsInt();
            int top = rect.get(1).getAsInt();
            // Each rectangle is [x, y, width, height].
            for (int y = top; y < top + rect.get(3).getAsInt(); y++) {
                for (int x = left; x < left + rect.get(2).getAsInt(); x++) {
                    int value = image.getRGB(x, y);
                    int[] rgb = {(value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF};
                    // Brightness is the plain mean of the three channels.
                    double brightness = (rgb[0] + rgb[1] + rgb[2]) / 3.0;
                    int out = value & 0xFF000000;
                    // Blend each channel towards its dark target by stage / stages.
                    for (int channel = 0; channel < 3; channel++) {
                        double target = base[channel] + per[channel] * brightness;
                        // Example: base 10, per 0.5, channel 200 and brightness 200 give target
                        // 110. At stage 1 of 4 the result is 200 + (110 - 200) × 0.25 = 177.5,
                        // which the cast truncates to 177. Stage 0 leaves the pixel as it is, and
                        // stage equal to stages reaches the target; alpha is kept from the
                        // original.
                        out |= (int) (rgb[channel] + (target - rgb[channel]) * stage / stages) << (16 - 8 * channel);
                    }
                    image.setRGB(x, y, out);
                }
            }
        }
        return write(image);
    }

    private static byte[] motion(JsonObject spec, byte[] bytes) throws IOException {
        JsonElement motion = JsonParser.parseString(
            new String(patch(spec.get("motion").getAsString()), StandardCharsets.UTF_8)
        );
        // "at" selects the per-bone animation object inside the patch asset, and "pose" selects
        // the bone object inside the source.
        JsonObject animations = walk(motion, steps(spec.get("at").getAsString())).getAsJsonObject();
        JsonObject pose = walk(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)),
            steps(spec.get("pose").getAsString())).getAsJsonObject();
        for (var bone : pose.entrySet()) {
            JsonElement rotation = bone.getValue().getAsJsonObject().get("rotation");
            if (rotation == null) {
                continue;
            }
            JsonArray sample = first(rotation);
            // A bone with no animation gets a new rotation channel holding the pose rotation
            // itself.
            if (!animations.has(bone.getKey())) {
                JsonObject channel = new JsonObject();
                channel.add("rotation", sample);
                animations.add(bone.getKey(), channel);
                continue;
            }
            JsonObject animation = animations.getAsJsonObject(bone.getKey()).getAsJsonObject("rotation");
            // Offset every rotation keyframe by the pose's rotation, rounded to two decimals.
            for (var key : animation.entrySet()) {
                JsonArray values = key.getValue().getAsJsonArray();
                JsonArray adjusted = new JsonArray();
                for (int i = 0; i < 3; i++) {
                    // Example: keyframe 10.004 plus pose 2.5 gives 12.504; times 100 rounds to
                    // 1250, so 12.5 is stored. Only the first three components are kept, and each
                    // keyframe must be an array.
                    adjusted.add(Math.round((values.get(i).getAsDouble() + sample.get(i).getAsDouble()) * 100.0) / 100.0);
                }
                key.setValue(adjusted);
            }
        }
        return GSON.toJson(motion).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A rotation is either an array, or an object of keyframes whose first entry (in insertion
     * order) is an array or an object whose "post" array is used.
     */
    private static JsonArray first(JsonElement rotation) {
        if (rotation.isJsonArray()) {
            return rotation.getAsJsonArray();
        }
        JsonElement value = rotation.getAsJsonObject().entrySet().iterator().next().getValue();
        return value.isJsonArray() ? value.getAsJsonArray() : value.getAsJsonObject().getAsJsonArray("post");
    }

    private static double[] doubles(JsonArray array) {
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsDouble();
        }
        return values;
    }

    private static BufferedImage read(byte[] bytes) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the bytes, so any
        // supported image format is accepted, not only PNG.
        BufferedImage image = ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes)));
        if (image == null) {
            throw new IOException("not a PNG");
        }
        return image;
    }

    private static byte[] write(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            // ImageIO.write returns false rather than throwing when no PNG writer is available.
            if (!ImageIO.write(image, "png", out)) {
                throw new IOException("no PNG writer");
            }
        }
        return bytes.toByteArray();
    }
}
