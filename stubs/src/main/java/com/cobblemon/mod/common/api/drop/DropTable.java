/** Stand-in for Cobblemon's DropTable: the items a Pokémon drops; an empty table drops nothing. */
package com.cobblemon.mod.common.api.drop;

public class DropTable {
}
