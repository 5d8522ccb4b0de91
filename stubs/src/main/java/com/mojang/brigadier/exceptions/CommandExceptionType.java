/** Stand-in for Brigadier's CommandExceptionType: the kind of a CommandSyntaxException. */
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
