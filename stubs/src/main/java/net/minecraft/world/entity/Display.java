/** Stand-in for Minecraft's Display entity and its item, text and block kinds: keeps what is set on them. */
package net.minecraft.world.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Transformation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class Display extends Entity {
    public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Transformation transformation = new Transformation(null, null, null, null);
    private int interpolationDuration, interpolationDelay;
    private BillboardConstraints billboard = BillboardConstraints.FIXED;
    private Brightness brightnessOverride;
    private float viewRange = 1f;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        noCulling = true;
    }

    /**
     * Nothing is defined in the synched data here, and the display settings live in plain fields;
     * Minecraft keeps every display property in synched data so that clients see it.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public int getTransformationInterpolationDuration() { return interpolationDuration; }
    public void setTransformationInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
    public int getTransformationInterpolationDelay() { return interpolationDelay; }
    public void setTransformationInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    public BillboardConstraints getBillboardConstraints() { return billboard; }
    public void setBillboardConstraints(BillboardConstraints billboard) { this.billboard = billboard; }
    public Brightness getBrightnessOverride() { return brightnessOverride; }
    public void setBrightnessOverride(Brightness brightness) { this.brightnessOverride = brightness; }
    public float getViewRange() { return viewRange; }
    public void setViewRange(float range) { this.viewRange = range; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("transformation", Tag.TAG_COMPOUND)) {
            CompoundTag t = tag.getCompound("transformation");
            transformation = new Transformation(vector(t, "translation"), quaternion(t, "left_rotation"), vector(t, "scale"), quaternion(t, "right_rotation"));
        }
        if (tag.contains("interpolation_duration")) interpolationDuration = tag.getInt("interpolation_duration");
        if (tag.contains("start_interpolation")) interpolationDelay = tag.getInt("start_interpolation");
        // An unknown billboard name throws IllegalArgumentException here; Minecraft decodes it
        // with a codec that logs the error and keeps the current value.
        if (tag.contains("billboard")) billboard = BillboardConstraints.valueOf(tag.getString("billboard").toUpperCase());
        if (tag.contains("brightness", Tag.TAG_COMPOUND)) {
            CompoundTag b = tag.getCompound("brightness");
            // Any ints are kept here; Minecraft's brightness codec accepts only levels 0 to 15.
            brightnessOverride = new Brightness(b.getInt("block"), b.getInt("sky"));
        }
        // Other display keys that Minecraft reads, such as shadow_radius, shadow_strength, width,
        // height and glow_color_override, are not read here.
        if (tag.contains("view_range")) viewRange = tag.getFloat("view_range");
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        t.put("translation", floats(transformation.getTranslation().x, transformation.getTranslation().y, transformation.getTranslation().z));
        Quaternionf l = transformation.getLeftRotation(), r = transformation.getRightRotation();
        t.put("left_rotation", floats(l.x, l.y, l.z, l.w));
        t.put("scale", floats(transformation.getScale().x, transformation.getScale().y, transformation.getScale().z));
        t.put("right_rotation", floats(r.x, r.y, r.z, r.w));
        tag.put("transformation", t);
        tag.putInt("interpolation_duration", interpolationDuration);
        tag.putInt("start_interpolation", interpolationDelay);
        tag.putString("billboard", billboard.name().toLowerCase());
        if (brightnessOverride != null) {
            CompoundTag b = new CompoundTag();
            b.putInt("block", brightnessOverride.block());
            b.putInt("sky", brightnessOverride.sky());
            tag.put("brightness", b);
        }
        tag.putFloat("view_range", viewRange);
    }

    private static Vector3f vector(CompoundTag t, String key) {
        ListTag l = t.getList(key, Tag.TAG_FLOAT);
        return l.size() == 3 ? new Vector3f(l.getFloat(0), l.getFloat(1), l.getFloat(2)) : null;
    }

    private static Quaternionf quaternion(CompoundTag t, String key) {
        ListTag l = t.getList(key, Tag.TAG_FLOAT);
        return l.size() == 4 ? new Quaternionf(l.getFloat(0), l.getFloat(1), l.getFloat(2), l.getFloat(3)) : null;
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(net.minecraft.nbt.FloatTag.valueOf(v));
        return list;
    }

    public static class ItemDisplay extends Display {
        public record ItemRenderState(ItemStack itemStack, ItemDisplayContext itemTransform) {}

        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }

        public ItemStack getItemStack() { return itemStack; }
        public void setItemStack(ItemStack stack) { this.itemStack = stack; }
        public ItemRenderState itemRenderState() { return itemStack.isEmpty() ? null : new ItemRenderState(itemStack, itemTransform); }

        @Override protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("item", Tag.TAG_COMPOUND)) itemStack = ItemStack.parseOptional(registryAccess(), tag.getCompound("item"));
            if (tag.contains("item_display")) itemTransform = ItemDisplayContext.valueOf(tag.getString("item_display").toUpperCase());
        }

        @Override protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            if (!itemStack.isEmpty()) tag.put("item", itemStack.save(registryAccess()));
            tag.putString("item_display", itemTransform.name().toLowerCase());
        }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private int background = 0x40000000, lineWidth = 200;

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        public Component getText() { return text; }
        public void setText(Component text) { this.text = text; }
        public int getBackgroundColor() { return background; }

        @Override protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("text")) text = fromJson(JsonParser.parseString(tag.getString("text")));
            if (tag.contains("background")) background = tag.getInt("background");
            // Other text display keys that Minecraft reads, such as text_opacity, shadow,
            // see_through, default_background and alignment, are ignored here.
            if (tag.contains("line_width")) lineWidth = tag.getInt("line_width");
        }

        /** Reads the text, translate, with and extra parts of a chat component's JSON (not its style). */
        private static Component fromJson(JsonElement json) {
            // A JSON array goes to getAsString here, which Gson answers only for a one-element
            // array holding a primitive and otherwise throws; Minecraft reads an array as its
            // first component with the rest appended.
            if (!json.isJsonObject()) return Component.literal(json.getAsString());
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = o.has("with") ? o.getAsJsonArray("with").asList().stream()
                        .map(a -> a.isJsonObject() ? fromJson(a) : (Object) a.getAsString()).toArray() : new Object[0];
                c = Component.translatable(o.get("translate").getAsString(), args);
            } else {
                c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            if (o.has("extra")) o.getAsJsonArray("extra").forEach(e -> c.append(fromJson(e)));
            return c;
        }

        @Override protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putString("text", Component.Serializer.toJson(text, registryAccess()));
            tag.putInt("background", background);
            tag.putInt("line_width", lineWidth);
        }
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
}
