/** Stand-in for Cobblemon's MiscUtils.kt top-level functions: the running server and Cobblemon ids. */
package com.cobblemon.mod.common.util;

import net.minecraft.server.MinecraftServer;

public final class MiscUtilsKt {
    static MinecraftServer server;

    private MiscUtilsKt() {
    }

    /** The running server, known from the server-start event (Cobblemon listens from its own start). */
    public static MinecraftServer server() {
        return server;
    }

    public static void setServer(MinecraftServer running) {
        server = running;
    }
}
