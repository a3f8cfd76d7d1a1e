package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host type Language, not the real one: en_us translations read from every
 * {@code assets/<namespace>/lang/en_us.json} on the classpath, for the namespaces loaded.
 */
public final class Language {
    /**
     * Until load runs, keys map to themselves; the real default already holds the built-in English
     * text.
     */
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() { return instance; }

    public String getOrDefault(String key) { return strings.getOrDefault(key, key); }

    /** Loads the translation files of the given namespaces. */
    public static void load(Iterable<String> namespaces) {
        Map<String, String> all = new HashMap<>();
        try {
            for (String ns : namespaces) {
                Enumeration<URL> urls = Language.class.getClassLoader()
                        .getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (var r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        // Unlike the real loader, format specifiers such as %d are kept unchanged.
                        o.entrySet().forEach(e -> all.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        instance = new Language(all);
    }
}
