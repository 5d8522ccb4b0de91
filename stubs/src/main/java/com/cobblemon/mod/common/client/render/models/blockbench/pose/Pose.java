/** Stand-in for Cobblemon's Pose: a named pose of a posable model. */
package com.cobblemon.mod.common.client.render.models.blockbench.pose;

public class Pose {
    private final String poseName;

    public Pose(String poseName) {
        this.poseName = poseName;
    }

    public String getPoseName() { return poseName; }
}
