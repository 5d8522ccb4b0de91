/** Stand-in for Brigadier's Message: text shown for a command error or suggestion tooltip. */
package com.mojang.brigadier;

public interface Message {
    String getString();
}
