/** Stand-in for DataFixerUpper's Type: a data-fixer type description (unused here beyond the name). */
package com.mojang.datafixers.types;

/**
 * An empty body here, unlike DataFixerUpper's Type, which declares many type operations.
 */
public abstract class Type<A> {
}
