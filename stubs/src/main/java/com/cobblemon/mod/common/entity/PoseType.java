/** Stand-in for Cobblemon's PoseType: the kinds of pose a posable entity can be in. */
package com.cobblemon.mod.common.entity;

public enum PoseType {
    STAND, WALK, SLEEP, HOVER, FLY, FLOAT, SWIM, SHOULDER_LEFT, SHOULDER_RIGHT, PROFILE, PORTRAIT, NONE
}
