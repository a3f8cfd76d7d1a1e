package net.minecraft.commands;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/** Stand-in for the host type SharedSuggestionProvider, not the real one. */
public interface SharedSuggestionProvider {
    /** Suggests each candidate that starts with the word typed so far. */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        for (String c : candidates) {
            if (c.startsWith(builder.getRemaining())) builder.suggest(c);
        }
        return builder.buildFuture();
    }
}
