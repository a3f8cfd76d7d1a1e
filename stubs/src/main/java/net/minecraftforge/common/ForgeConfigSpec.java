/*
 * Imitates Forge's config spec. Builder records each value with its section path and pending
 * comment, build links the values to one spec, and load reads, checks and rewrites the TOML file.
 * Reading a value before load has run throws.
 */
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.logging.LogUtils;

/**
 * Stand-in for the host type ForgeConfigSpec, not the real one: a list of typed, validated values
 * stored in a TOML file through night-config.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean isLoaded() { return loaded; }

    /**
     * Reads the file (when it exists), takes each valid value, resets each missing or invalid one to
     * its default, and writes the file back with every key and its comment.
     */
    public void load(Path file) {
        try {
            CommentedConfig read = TomlFormat.newConfig();
            if (Files.exists(file)) {
                try (Reader r = Files.newBufferedReader(file)) {
                    read = TomlFormat.instance().createParser().parse(r);
                }
            }
            CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
            for (ConfigValue<?> v : values) {
                Object raw = read.get(v.path);
                Object value = v.accept(raw);
                if (value == null) {
                    value = v.def;
                    if (raw != null) {
                        LogUtils.getLogger().warn("Config value {} = {} in {} is invalid, reset to its default {}",
                                String.join(".", v.path), raw, file.getFileName(), v.def);
                    }
                }
                v.current = value;
                out.set(v.path, value);
                if (v.comment != null) out.setComment(v.path, v.comment);
            }
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                TomlFormat.instance().createWriter().write(out, w);
            }
            loaded = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final Deque<String> section = new ArrayDeque<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            // A pending comment stays for the next value here instead of going to the pushed
            // section as in Forge.
            section.addLast(name);
            return this;
        }

        public Builder pop() {
            // Popping with no open section throws NoSuchElementException here, where Forge throws
            // IllegalArgumentException.
            section.removeLast();
            return this;
        }

        /** The comment of the next defined value, one line per argument. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T def) {
            return define(name, def, o -> o != null && def.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String name, T def, Predicate<Object> validator) {
            return add(new ConfigValue<>(def, validator), name);
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(def), name);
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            rangeComment(min, max);
            return add(new IntValue(def, min, max), name);
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            rangeComment(min, max);
            return add(new DoubleValue(def, min, max), name);
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values));
            values.forEach(v -> v.spec = spec);
            return spec;
        }

        private void rangeComment(Object min, Object max) {
            comment = (comment == null ? "" : comment + "\n") + "Range: " + min + " ~ " + max;
        }

        private <V extends ConfigValue<?>> V add(V v, String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            ConfigValue<?> value = v;
            value.path = path;
            value.comment = comment;
            comment = null;
            values.add(v);
            return v;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T def;
        private final Predicate<Object> valid;
        private List<String> path;
        private String comment;
        private ForgeConfigSpec spec;
        private volatile Object current;

        ConfigValue(T def, Predicate<Object> valid) {
            this.def = def;
            this.valid = valid;
        }

        /** The raw value in this value's type when it is valid, else null. */
        Object accept(Object raw) {
            return raw != null && valid.test(raw) ? raw : null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return (T) current;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) {
            super(def, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int def, int min, int max) {
            super(def, o -> o instanceof Number n && n.doubleValue() == n.longValue()
                    && n.longValue() >= min && n.longValue() <= max);
        }

        @Override Object accept(Object raw) {
            return super.accept(raw) == null ? null : ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double def, double min, double max) {
            super(def, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override Object accept(Object raw) {
            return super.accept(raw) == null ? null : ((Number) raw).doubleValue();
        }
    }
}
