/*
 * Reads a package.json text into an immutable snapshot of what the IDE asks about: name, entry
 * points, typings, bin commands, version, workspaces and dependency names by kind. parse loads the
 * text, and doParse walks the top-level object with a lenient streaming reader. Each key goes to a
 * reader-based custom parser, a simple string setter, or the dependency reader, and all of them
 * fill one mutable Holder. The private constructor then copies the Holder into final fields,
 * building a name-to-kind map and a scope set. A parse failure falls back to an empty Holder, so
 * bad input yields an empty snapshot instead of an exception.
 */
package com.intellij.javascript.nodejs;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PairConsumer;
import com.intellij.util.ThrowablePairConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharSequenceReader;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonData {
  private static final Logger LOG = Logger.getInstance(PackageJsonData.class);
  private static final String DESCRIPTION = "description";
  private static final String JSNEXT_MAIN = "jsnext:main";
  private static final String ESNEXT = "esnext";
  private static final String MODULE = "module";
  private static final String ES2015 = "es2015";
  private static final String MAIN = "main";
  private static final String WEB_TYPES = "web-types";
  /**
   * Keys whose value is read as one string. Both "types" and "typings" set the same field, so
   * whichever appears later in the file wins. The four alternative entry points are stored in the
   * additional-mains map under their own key names.
   */
  private static final Map<String, PairConsumer<Holder, String>> ourParsers = ContainerUtil.<String, PairConsumer<Holder, String>>immutableMapBuilder()
    .put("name", (holder, value1) -> holder.myName = value1)
    .put(MAIN, (holder, value1) -> holder.myMain = value1)
    .put(DESCRIPTION, (holder, value1) -> holder.myDescription = value1)
    .put("version", (holder, value1) -> holder.myVersion = value1)
    .put("types", (holder, value1) -> holder.myTypings = value1)
    .put("typings", (holder, value1) -> holder.myTypings = value1)
    .put(WEB_TYPES, (holder, value1) -> holder.myWebTypes = value1)
    .put(JSNEXT_MAIN, (holder, value1) -> holder.myAdditionalMainProperties.put(JSNEXT_MAIN, value1))
    .put(MODULE, (holder, value1) -> holder.myAdditionalMainProperties.put(MODULE, value1))
    .put(ES2015, (holder, value1) -> holder.myAdditionalMainProperties.put(ES2015, value1))
    .put("tsconfig", (holder, value1) -> holder.myTsConfig = value1)
    .build();


  /**
   * Keys that need the JsonReader itself because their value may be an object, an array or a
   * string. doParse checks this map before ourParsers.
   */
  private static final Map<String, ThrowablePairConsumer<Holder, JsonReader, IOException>>
    ourCustomParsers = ContainerUtil.newHashMap(
    Pair.create("bin", (holder, reader) -> {
      // Object form maps each command name to its script path; pairs whose name or value comes
      // back null are dropped.
      if (reader.peek() == JsonToken.BEGIN_OBJECT) {
        reader.beginObject();
        holder.myBinMap = new HashMap<>(1);
        while (reader.hasNext()) {
          String executableBinName = reader.nextName();
          String value = JsonUtil.nextStringOrSkip(reader);
          if (executableBinName != null && value != null) {
            holder.myBinMap.put(executableBinName, value);
          }
        }
        reader.endObject();
      }
      else {
        // String form is stored under a null key, which singletonMap permits. With "name": "foo"
        // and "bin": "cli.js", getBinPath("foo") returns "cli.js".
        holder.myBinMap = Collections.singletonMap(null, JsonUtil.nextStringOrSkip(reader));
      }
    }),
    new Pair<>("workspaces", (holder, reader) -> holder.myWorkspaces = parseWorkspaces(reader)),
    Pair.create(ESNEXT, (holder, reader) -> {
      JsonToken tokenType = reader.peek();
      final String value;
      // Object form takes its "main" child. The value is stored even when null, and getJsNextMain
      // then treats it as absent.
      if (tokenType == JsonToken.BEGIN_OBJECT) {
        value = JsonUtil.getChildAsString(reader, MAIN, null);
      }
      else {
        value = JsonUtil.nextStringOrSkip(reader);
      }
      holder.myAdditionalMainProperties.put(ESNEXT, value);
    })
  );

  private final String myName;
  private final String myMain;
  private final String myTypings;
  private final String myDescription;
  private final Map<String, String> myBinMap;
  private final SemVer myVersion;
  private final Map<String, PackageJsonDependency> myTypeByDependencyNameMap;
  private final Map<String, String> myAdditionalMainProperties;
  private final Set<String> myScopes;
  private final Set<String> myTopLevelProperties;
  private final List<String> myWorkspaces;
  private final String myTsConfig;
  private final String myWebTypes;

  /**
   * Accepts both {"packages": [...]} and a plain array. Any other shape, or a missing list, yields
   * an empty list rather than null.
   */
  @NotNull
  private static List<String> parseWorkspaces(@NotNull JsonReader reader) {
    final JsonElement element = new JsonParser().parse(reader);
    List<String> result = null;
    if (element instanceof JsonObject) {
      result = JsonUtil.getChildAsStringList((JsonObject)element, "packages");
    }
    else if (element instanceof JsonArray) {
      result = JsonUtil.getAsStringList(element);
    }
    return ContainerUtil.notNullize(result);
  }

  private PackageJsonData(@NotNull Holder holder) {
    myName = holder.myName;
    myMain = holder.myMain;
    myAdditionalMainProperties = holder.myAdditionalMainProperties;
    myDescription = holder.myDescription;
    myTypings = holder.myTypings;
    myTopLevelProperties = holder.myTopLevelProperties;
    myBinMap = holder.myBinMap;
    myTsConfig = holder.myTsConfig;
    // A missing version is passed as an empty string rather than null.
    myVersion = SemVer.parseFromText(StringUtil.notNullize(holder.myVersion));
    myWebTypes = holder.myWebTypes;

    Map<String, PackageJsonDependency> typeByDependencyNameMap = new HashMap<>();
    Set<String> scopes = new HashSet<>();
    // EnumMap iterates in enum declaration order, so a name listed under several kinds keeps the
    // last one. A package in both dependencies and devDependencies maps to devDependencies.
    for (Map.Entry<PackageJsonDependency, List<String>> entry : holder.myDependenciesByType.entrySet()) {
      for (String dependencyName : entry.getValue()) {
        typeByDependencyNameMap.put(dependencyName, entry.getKey());
        addScope(dependencyName, scopes);
      }
    }
    myScopes = ImmutableSet.copyOf(scopes);
    myTypeByDependencyNameMap = ImmutableMap.copyOf(typeByDependencyNameMap);
    myWorkspaces = ImmutableList.copyOf(holder.myWorkspaces);
  }

  /**
   * Only names for which getScopeByPackageName returns a scope add to the set, which backs
   * containsDependencyWithScope.
   */
  private static void addScope(@NotNull String dependencyName, @NotNull Set<String> scopes) {
    String scope = NodeModuleSearchUtil.getScopeByPackageName(dependencyName);
    if (scope != null) {
      scopes.add(scope);
    }
  }

  public boolean containsDependencyWithScope(@NotNull String scope) {
    return myScopes.contains(scope);
  }

  @Nullable
  public String getName() {
    return myName;
  }

  @Nullable
  public String getTsConfig() {
    return myTsConfig;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public String getMain() {
    return myMain;
  }

  /**
   * Priority is esnext, module, es2015, jsnext:main. esnext and module are returned even when
   * blank, because only null skips them, while es2015 and jsnext:main are skipped when blank. With
   * module "" and es2015 "x.js", the result is "".
   */
  @Nullable
  public String getJsNextMain() {
    String esnext = myAdditionalMainProperties.get(ESNEXT);
    if (esnext != null) return esnext;
    String module = myAdditionalMainProperties.get(MODULE);
    if (module != null) return module;
    String es2015 = myAdditionalMainProperties.get(ES2015);
    if (!StringUtil.isEmptyOrSpaces(es2015)) return es2015;
    String jsNext = myAdditionalMainProperties.get(JSNEXT_MAIN);
    return StringUtil.isEmptyOrSpaces(jsNext) ? null : jsNext;
  }

  public Set<String> getTopLevelProperties() {
    return myTopLevelProperties;
  }

  @NotNull
  public Collection<String> getAdditionalMains() {
    // May include a null value stored by the esnext parser.
    return myAdditionalMainProperties.values();
  }

  public boolean hasTypings() {
    return !StringUtil.isEmptyOrSpaces(myTypings);
  }

  /**
   * Order is typings, then the jsnext-style main, then main. A blank jsnext-style value from
   * getJsNextMain falls through to main here.
   */
  @Nullable
  public String getDefaultMain() {
    if (!StringUtil.isEmptyOrSpaces(myTypings)) {
      return myTypings;
    }
    String additionalMain = getJsNextMain();
    if (!StringUtil.isEmptyOrSpaces(additionalMain)) {
      return additionalMain;
    }
    return myMain;
  }

  /**
   * @deprecated use {@link #getBinPath(String)}
   */
  @Deprecated
  @Nullable
  public String getBinPath() {
    return myName != null ? getBinPath(myName) : null;
  }

  /**
   * Returns the path to the main script for the given bin command.
   */
  @Nullable
  public String getBinPath(@NotNull String executableName) {
    // The unnamed string-form bin applies only when the command equals the package name.
    // Otherwise, or if it is absent, the named entry is used.
    String value = Objects.equals(myName, executableName) ? myBinMap.get(null) : null;
    if (value == null) {
      value = myBinMap.get(executableName);
    }
    return value;
  }

  @Nullable
  public SemVer getVersion() {
    return myVersion;
  }

  public String getWebTypes() {
    return myWebTypes;
  }

  public boolean isDependencyOfAnyType(@NotNull String name) {
    return myTypeByDependencyNameMap.containsKey(name);
  }

  public boolean containsOneOfDependencyOfAnyType(@NotNull String... names) {
    for (String name : names) {
      if (myTypeByDependencyNameMap.containsKey(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only devDependencies is excluded. A name listed in both dependencies and devDependencies maps
   * to devDependencies, so it returns false.
   */
  public boolean isDependencyOfAnyTypeExcludeDev(@NotNull String name) {
    PackageJsonDependency field = myTypeByDependencyNameMap.get(name);
    return field != null && field != PackageJsonDependency.devDependencies;
  }

  @NotNull
  public Set<String> getAllDependencies() {
    return myTypeByDependencyNameMap.keySet();
  }

  @NotNull
  public List<String> getWorkspaces() {
    return myWorkspaces;
  }

  @Override
  public String toString() {
    return myTypeByDependencyNameMap.keySet().toString();
  }

  @NotNull
  public static PackageJsonData getOrCreate(@NotNull final VirtualFile packageJsonFile) {
    return PackageJsonUtil.getOrCreateData(packageJsonFile);
  }

  @NotNull
  public static PackageJsonData parse(@NotNull final VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    CharSequence text = loadText(packageJsonFile, packageJsonDocument);
    // Empty text, or a file that could not be read, skips parsing and yields the empty snapshot.
    if (!StringUtil.isEmpty(text)) {
      try {
        return new PackageJsonData(doParse(packageJsonFile, text));
      }
      catch (Exception e) {
        // Covers both malformed JSON and a non-object top level thrown by doParse.
        LOG.info("Failed to parse " + packageJsonFile.getPath() + ": " + e.getMessage());
      }
    }
    return new PackageJsonData(new Holder());
  }

  @Nullable
  private static CharSequence loadText(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    // The document is preferred so unsaved edits are parsed. The file is read from disk only when
    // no document is given.
    if (packageJsonDocument != null) {
      return packageJsonDocument.getCharsSequence();
    }
    try {
      return VfsUtilCore.loadText(packageJsonFile);
    }
    catch (IOException e) {
      return null;
    }
  }

  @NotNull
  private static Holder doParse(@NotNull VirtualFile packageJson, @NotNull CharSequence text) throws IOException {
    JsonReader reader = new JsonReader(new CharSequenceReader(text));
    // Lenient mode lets Gson accept non-standard JSON such as comments instead of failing the
    // whole parse.
    reader.setLenient(true);
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      throw new IOException("Top level element should be object");
    }
    reader.beginObject();
    Holder holder = new Holder();
    Map<PackageJsonDependency, List<String>> dependenciesByType = new EnumMap<>(PackageJsonDependency.class);
    while (reader.hasNext()) {
      final String key = reader.nextName();
      // Every top-level key is recorded, including ones whose values are skipped.
      holder.myTopLevelProperties.add(key);
      if (ourCustomParsers.containsKey(key)) {
        ourCustomParsers.get(key).consume(holder, reader);
      }
      else if (ourParsers.containsKey(key)) {
        final String value = JsonUtil.nextStringOrSkip(reader);
        ourParsers.get(key).consume(holder, value);
      }
      else {
        PackageJsonDependency dependencyType = PackageJsonDependency.findDependencyByName(key);
        if (dependencyType != null) {
          // A repeated dependency section replaces the earlier list instead of merging with it.
          List<String> dependencies = readPackages(reader, packageJson, dependencyType);
          dependenciesByType.put(dependencyType, dependencies);
        }
        else {
          // Unknown values must be consumed so the reader is positioned at the next name.
          reader.skipValue();
        }
      }
    }
    holder.myDependenciesByType = dependenciesByType;
    reader.endObject();
    return holder;
  }

  @NotNull
  private static List<String> readPackages(@NotNull JsonReader reader,
                                           @NotNull VirtualFile packageJson,
                                           @NotNull PackageJsonDependency dependencyType) throws IOException {
    // A non-object section is logged and skipped, leaving an empty list instead of aborting the
    // whole file.
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      LOG.info("Failed to parse '" + dependencyType + "' of " + packageJson.getPath() + ": expected " + JsonToken.BEGIN_OBJECT
               + ", actual " + reader.peek());
      reader.skipValue();
      return Collections.emptyList();
    }
    reader.beginObject();
    List<String> packages = new ArrayList<>();
    while (reader.hasNext()) {
      String key = reader.nextName();
      packages.add(key);
      // Only dependency names are kept; the version ranges are discarded.
      reader.skipValue();
    }
    reader.endObject();
    return packages;
  }

  /**
   * Mutable accumulator filled during parsing. Its defaults are all empty, so a bare Holder
   * produces an empty snapshot. The additional-mains map and the top-level key set are handed to
   * the data object as they are, without copying.
   */
  private static class Holder {
    private String myWebTypes;
    private String myName;
    private final Map<String, String> myAdditionalMainProperties = new HashMap<>();
    private String myMain;
    private String myTypings;
    private String myDescription;
    private Map<String, String> myBinMap = Collections.emptyMap();
    private String myTsConfig;
    private String myVersion;
    private Map<PackageJsonDependency, List<String>> myDependenciesByType = Collections.emptyMap();
    private final Set<String> myTopLevelProperties = new HashSet<>();
    private List<String> myWorkspaces = ImmutableList.of();
  }
}
