/** Stand-in for Cobblemon's DefaultActionResponse: let Showdown pick the default choice. */
package com.cobblemon.mod.common.battles;

public class DefaultActionResponse extends ShowdownActionResponse {
    @Override
    public String toShowdownString() { return "default"; }
}
