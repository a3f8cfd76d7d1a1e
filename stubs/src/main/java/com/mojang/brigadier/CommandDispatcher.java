package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

/**
 * Stand-in for Brigadier's CommandDispatcher, not the real one: parses space-separated tokens
 * down the tree (literals before arguments, only nodes the source may use) and runs the command
 * of the node reached.
 */
public class CommandDispatcher<S> {
    public static final String UNKNOWN = "Unknown or incomplete command";

    private final CommandNode<S> root = new LiteralCommandNode<>("", s -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        // Input is trimmed and split on runs of spaces, so no argument can hold a space or quotes;
        // Brigadier reads input with a StringReader and supports quoted strings.
        for (String token : input.trim().split(" +")) {
            node = child(node, token, source, args);
        }
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN);
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    /** Completions for the last word of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        String[] tokens = input.split(" ", -1);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        for (int i = 0; i < tokens.length - 1; i++) node = child(node, tokens[i], source, args);
        String last = tokens[tokens.length - 1];
        List<String> all = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) {
            if (!c.canUse(source)) continue;
            if (c instanceof LiteralCommandNode && c.getName().startsWith(last)) all.add(c.getName());
            // An argument node without custom suggestions adds nothing here, whereas Brigadier
            // falls back to its argument type's listSuggestions.
            if (c instanceof ArgumentCommandNode<S, ?> a && a.getCustomSuggestions() != null) {
                all.addAll(a.getCustomSuggestions().getSuggestions(new CommandContext<>(source, args),
                        new SuggestionsBuilder(last)).join().getList());
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(all));
    }

    private CommandNode<S> child(CommandNode<S> node, String token, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        for (CommandNode<S> c : node.getChildren()) {
            if (c instanceof LiteralCommandNode && c.getName().equals(token) && c.canUse(source)) return c;
        }
        CommandSyntaxException error = null;
        for (CommandNode<S> c : node.getChildren()) {
            if (!(c instanceof ArgumentCommandNode<S, ?> a) || !c.canUse(source)) continue;
            try {
                args.put(a.getName(), a.getType().parse(token));
                return c;
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException(UNKNOWN);
    }
}
