/** Stand-in for Minecraft's PathNavigation: keeps the path and speed it is given; no pathfinding is done. */
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Path path;
    private double speedModifier;
    private float maxVisitedNodesMultiplier = 1f;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    /**
     * Always null in this stub, unlike the real method, which searches for a path.
     */
    public Path createPath(BlockPos pos, int accuracy) { return null; }
    public Path createPath(Set<BlockPos> targets, int accuracy) { return null; }
    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }
    public void stop() { path = null; }
    /**
     * Real navigation also counts as done once the end of the path is reached.
     */
    public boolean isDone() { return path == null; }
    public Path getPath() { return path; }
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }
    public double getSpeedModifier() { return speedModifier; }
    public void setMaxVisitedNodesMultiplier(float m) { this.maxVisitedNodesMultiplier = m; }
    public void resetMaxVisitedNodesMultiplier() { this.maxVisitedNodesMultiplier = 1f; }
}
