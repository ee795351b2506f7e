/*
 * Loads a JSON catalog of Node.js core module names from a classpath resource once, in the static
 * initializer, and answers name lookups against it. parse opens the resource, doParse reads the
 * top-level keys into three name lists and a path-to-name map, and the private constructor copies
 * them into immutable collections. If loading throws an IOException, the error is logged and an
 * empty catalog is published instead, so every membership check returns false and every
 * replacement lookup returns null. After that the shared instance is read-only.
 */
package com.intellij.javascript.nodejs.library.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.stream.JsonReader;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreModulesCatalog {

  private static final Logger LOG = Logger.getInstance(NodeCoreModulesCatalog.class);
  private static final String FILE_NAME = "node-core-modules-catalog.json";

  @NotNull
  public static final NodeCoreModulesCatalog INSTANCE;

  static {
    // Any IOException from parse, including a missing resource, ends here; the empty fallback
    // keeps class initialization from failing.
    NodeCoreModulesCatalog catalog;
    try {
      catalog = parse();
    } catch (IOException e) {
      LOG.error("Failed to list core modules", e);
      List<String> empty = Collections.emptyList();
      catalog = new NodeCoreModulesCatalog(empty, empty, empty, Collections.emptyMap());
    }
    INSTANCE = catalog;
  }

  // all known public core module names
  private final Set<String> myPublicAllCoreModules;
  // public core module names that are not treated as included
  private final Set<String> myPublicExcludedCoreModules;
  // non-public names that are still treated as included
  private final Set<String> myPrivateIncludedCoreModules;

  @NotNull
  private final Map<String, String> myPublicReplacementMap;

  private NodeCoreModulesCatalog(@NotNull List<String> publicAllCoreModules,
                                 @NotNull List<String> publicExcludedCoreModules,
                                 @NotNull List<String> privateIncludedCoreModules,
                                 @NotNull Map<String, String> publicReplacementMap) {
    // ImmutableSet.copyOf drops duplicate names and keeps first-occurrence order, so
    // getPublicCoreModules lists names in file order.
    myPublicAllCoreModules = ImmutableSet.copyOf(publicAllCoreModules);
    myPublicExcludedCoreModules = ImmutableSet.copyOf(publicExcludedCoreModules);
    myPrivateIncludedCoreModules = ImmutableSet.copyOf(privateIncludedCoreModules);
    myPublicReplacementMap = ImmutableMap.copyOf(publicReplacementMap);
  }

  @NotNull
  public ImmutableList<String> getPublicCoreModules() {
    // Builds a new list on each call from the stored set.
    return ImmutableList.copyOf(myPublicAllCoreModules);
  }

  public boolean isPublicCoreModule(@Nullable String name) {
    // Guava's ImmutableSet.contains returns false for null, so a null name is simply not a core
    // module.
    return myPublicAllCoreModules.contains(name);
  }

  public boolean isIncludedCoreModule(String name) {
    // The && binds tighter than the ||. For example, a name listed in both public-all and
    // public-excluded yields false unless it also appears in private-included.
    return myPublicAllCoreModules.contains(name) && !myPublicExcludedCoreModules.contains(name) ||
           myPrivateIncludedCoreModules.contains(name);
  }

  public boolean isPublicExcludedCoreModule(String name) {
    return myPublicExcludedCoreModules.contains(name);
  }

  public boolean isPrivateIncludedCoreModule(String name) {
    return myPrivateIncludedCoreModules.contains(name);
  }

  @Nullable
  public String getPublicReplacementName(@NotNull String path) {
    // Returns null when the path has no entry, including when the catalog fell back to empty.
    return myPublicReplacementMap.get(path);
  }

  @NotNull
  private static NodeCoreModulesCatalog parse() throws IOException {
    // The name has no leading slash, so it is resolved relative to this class's package.
    InputStream stream = NodeCoreModulesCatalog.class.getResourceAsStream(FILE_NAME);
    try {
      if (stream == null) {
        // Throwing instead of returning lets the static initializer apply its empty-catalog
        // fallback.
        throw new IOException("NodeJS plugin installation is possibly broken. Cannot find " + FILE_NAME);
      }
      return doParse(stream);
    }
    finally {
      // The stream is closed in finally whether parsing succeeded or threw; a close failure is
      // only logged, so an already parsed catalog is still returned.
      if (stream != null) {
        try {
          stream.close();
        }
        catch (IOException e) {
          LOG.error("Failed to close stream", e);
        }
      }
    }
  }

  @NotNull
  private static NodeCoreModulesCatalog doParse(@NotNull InputStream stream) throws IOException {
    JsonReader reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    reader.beginObject();

    // These defaults leave any key absent from the JSON as an empty collection rather than null.
    List<String> publicAllNames = Collections.emptyList();
    List<String> publicExcludedNames = Collections.emptyList();
    List<String> privateIncludedNames = Collections.emptyList();
    Map<String, String> publicReplacement = Collections.emptyMap();
    while (reader.hasNext()) {
      String type = reader.nextName();
      if ("public-all".equals(type)) {
        // If a key appears twice, the later value replaces the earlier one.
        publicAllNames = JsonUtil.nextStringList(reader);
      }
      else if ("public-excluded".equals(type)) {
        publicExcludedNames = JsonUtil.nextStringList(reader);
      }
      else if ("private-included".equals(type)) {
        privateIncludedNames = JsonUtil.nextStringList(reader);
      }
      else if ("public-replacement".equals(type)) {
        Map<String, Object> map = JsonUtil.nextMap(reader);
        publicReplacement = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
          // The cast assumes each map value is a JSON string.
          publicReplacement.put(entry.getKey(), (String)entry.getValue());
        }
      }
    }

    reader.endObject();
    return new NodeCoreModulesCatalog(publicAllNames, publicExcludedNames, privateIncludedNames, publicReplacement);
  }
}
