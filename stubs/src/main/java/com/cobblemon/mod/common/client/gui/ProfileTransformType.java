/** Stand-in for Cobblemon's ProfileTransformType: which profile transform a GUI model uses. */
package com.cobblemon.mod.common.client.gui;

public enum ProfileTransformType {
    SUMMARY
}
