/** Stand-in for Minecraft's StructurePlaceSettings: how a template is placed. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * No rotation, mirror or pivot is held, unlike Minecraft's settings, so templates placed with
 * these are never turned.
 */
public class StructurePlaceSettings {
    private final List<StructureProcessor> processors = new ArrayList<>();
    private boolean ignoreEntities, knownShape;
    private LiquidSettings liquidSettings = LiquidSettings.APPLY_WATERLOGGING;
    private BoundingBox boundingBox;

    public StructurePlaceSettings setIgnoreEntities(boolean ignore) { ignoreEntities = ignore; return this; }
    public StructurePlaceSettings setKnownShape(boolean known) { knownShape = known; return this; }
    public StructurePlaceSettings setLiquidSettings(LiquidSettings settings) { liquidSettings = settings; return this; }
    public StructurePlaceSettings setBoundingBox(BoundingBox box) { boundingBox = box; return this; }
    public StructurePlaceSettings addProcessor(StructureProcessor processor) { processors.add(processor); return this; }

    public BoundingBox getBoundingBox() { return boundingBox; }
    public List<StructureProcessor> getProcessors() { return processors; }
}
