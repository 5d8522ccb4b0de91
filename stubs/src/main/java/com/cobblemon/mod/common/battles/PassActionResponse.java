/** Stand-in for Cobblemon's PassActionResponse object: choose nothing for a slot. */
package com.cobblemon.mod.common.battles;

public final class PassActionResponse extends ShowdownActionResponse {
    public static final PassActionResponse INSTANCE = new PassActionResponse();

    private PassActionResponse() {}

    @Override
    public String toShowdownString() { return "pass"; }
}
