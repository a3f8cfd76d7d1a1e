/*
 * Tags are read directly from classpath files and merged. Unlike Minecraft, "replace", nested "#"
 * tag references and object entries with "required" are not handled.
 */
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for the host type TagKey, not the real one: a tag whose members are read from every
 * {@code data/<ns>/tags/<folder>/<path>.json} on the classpath.
 */
public record TagKey<T>(String folder, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    /** The ids listed by every file of this tag, read once. */
    public Set<ResourceLocation> members() {
        return MEMBERS.computeIfAbsent(this, TagKey::read);
    }

    private static Set<ResourceLocation> read(TagKey<?> key) {
        ResourceLocation location = key.location;
        String folder = key.folder;
        Set<ResourceLocation> ids = new HashSet<>();
        String file = "data/" + location.getNamespace() + "/tags/" + folder + "/" + location.getPath() + ".json";
        try {
            Enumeration<URL> urls = TagKey.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (var r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement v : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("values")) {
                        ids.add(new ResourceLocation(v.getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }
}
