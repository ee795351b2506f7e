/*
 * Answers prefix lookups over a bundled JSON list of popular Node packages. findByPrefix loads the
 * list on first use through parse, which opens the classpath resource and hands a UTF-8 JsonReader
 * to doParse. The result is cached in a volatile, weakly referenced field, so the garbage
 * collector may drop it and a later call will parse the file again. A missing or malformed
 * resource is logged and replaced by an empty list, so lookups then find nothing.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight.popularPackages;

import com.google.gson.stream.JsonReader;
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import com.intellij.reference.SoftReference;
import com.intellij.util.TimeoutUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PopularNodePackagesProvider {
  private static final Logger LOG = Logger.getInstance(PopularNodePackagesProvider.class);

  private static final String FILE_NAME = "popular-node-packages.json";
  private static final PopularNodePackagesProvider INSTANCE = new PopularNodePackagesProvider();

  private volatile WeakReference<List<NodePackageBasicInfo>> myInfosRef;

  @NotNull
  public static PopularNodePackagesProvider getInstance() {
    return INSTANCE;
  }

  @NotNull
  public List<NodePackageBasicInfo> findByPrefix(@NotNull String prefix, int maxCount, @NotNull Condition<NodePackageBasicInfo> filter) {
    // Callers racing on an empty cache may each parse and store their own list; the last write
    // wins, and every copy holds the same entries.
    List<NodePackageBasicInfo> infos = SoftReference.dereference(myInfosRef);
    if (infos == null) {
      try {
        long started = System.nanoTime();
        infos = parse();
        LOG.info("Popular node package list loaded in " + TimeoutUtil.getDurationMillis(started) + " ms");
      }
      catch (IOException e) {
        LOG.warn("Cannot parse popular node package list from " + FILE_NAME, e);
        infos = Collections.emptyList();
      }
      myInfosRef = new WeakReference<>(infos);
    }
    // Matches keep file order and the loop stops once maxCount is reached; the size check runs
    // after adding, so a maxCount of 0 still returns the first match.
    List<NodePackageBasicInfo> filtered = new ArrayList<>();
    for (NodePackageBasicInfo info : infos) {
      if (!info.getName().startsWith(prefix)) {
        continue;
      }
      if (!filter.value(info)) {
        continue;
      }
      filtered.add(info);
      if (filtered.size() >= maxCount) {
        break;
      }
    }
    return filtered;
  }

  @NotNull
  private static List<NodePackageBasicInfo> parse() throws IOException {
    // The name has no leading slash, so the resource is looked up in this class's own package.
    InputStream inputStream = PopularNodePackagesProvider.class.getResourceAsStream(FILE_NAME);
    try {
      if (inputStream == null) {
        throw new IOException("NodeJS plugin installation is possibly broken. Cannot find " + FILE_NAME);
      }
      return doParse(new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)));
    }
    finally {
      // A failure to close is only logged, so it neither replaces the parsed list nor hides an
      // exception thrown by the parse.
      if (inputStream != null) {
        try {
          inputStream.close();
        }
        catch (IOException e) {
          LOG.error("Failed to close stream", e);
        }
      }
    }
  }

  /**
   * Reads an array of entries, each being an array of a package name followed by an optional description.
   */
  @NotNull
  private static List<NodePackageBasicInfo> doParse(@NotNull JsonReader reader) throws IOException {
    reader.beginArray();
    final List<NodePackageBasicInfo> infos = new ArrayList<>();
    while (reader.hasNext()) {
      reader.beginArray();
      String packageName = null;
      String description = null;
      // Entry ["a"] gives name "a" with a null description, and ["a","d","x"] gives "a" and "d"
      // with "x" skipped by the loop below.
      if (reader.hasNext()) {
        packageName = reader.nextString();
      }
      if (reader.hasNext()) {
        description = reader.nextString();
      }
      while (reader.hasNext()) {
        reader.skipValue();
      }
      reader.endArray();
      // An empty entry [] leaves the name null and is dropped.
      if (packageName != null) {
        infos.add(new NodePackageBasicInfo(packageName, description));
      }
    }
    reader.endArray();
    return infos;
  }
}
