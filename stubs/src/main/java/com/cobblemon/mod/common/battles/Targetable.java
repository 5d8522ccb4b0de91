/** Stand-in for Cobblemon's Targetable: something a move can aim at, by its Showdown position. */
package com.cobblemon.mod.common.battles;

public interface Targetable {
    String getPNX();
}
