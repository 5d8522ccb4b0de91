/** Stand-in for Cobblemon's ShowdownActionResponse: one choice sent to Showdown. */
package com.cobblemon.mod.common.battles;

public abstract class ShowdownActionResponse {
    public abstract String toShowdownString();
}
