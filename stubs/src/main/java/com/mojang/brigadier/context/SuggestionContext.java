/** Stand-in for Brigadier's SuggestionContext: the parent node and start position for completing input. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record SuggestionContext<S>(CommandNode<S> parent, int startPos) {
}
