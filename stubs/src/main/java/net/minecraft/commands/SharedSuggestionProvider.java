/** Stand-in for Minecraft's SharedSuggestionProvider: helpers that offer the candidates matching the typed text. */
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) { return suggest(candidates::iterator, builder); }

    /** Whether the candidate starts with the typed text, or does so after one of its underscores. */
    static boolean matchesSubStr(String typed, String candidate) {
        for (int at = 0; !candidate.startsWith(typed, at); at++) {
            at = candidate.indexOf('_', at);
            if (at < 0) return false;
        }
        return true;
    }
}
