package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;

/** Stand-in for Brigadier's LiteralCommandNode, not the real one: matches its name. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String name, Predicate<S> requirement, Command<S> command) {
        super(name, requirement, command);
    }
}
