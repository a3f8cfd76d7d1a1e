package com.mojang.brigadier.suggestion;

import java.util.List;

/** Stand-in for Brigadier's Suggestions, not the real one: the suggested completions. */
public record Suggestions(List<String> getList) {
}
