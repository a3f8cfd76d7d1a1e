package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's CommandSyntaxException, not the real one: a parse error with its message. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
