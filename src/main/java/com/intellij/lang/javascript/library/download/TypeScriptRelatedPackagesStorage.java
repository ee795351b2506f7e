/*
 * Keeps, for a types directory, a map from a name to its related package names, stored as JSON in
 * a ".relatedFilesStorage" file in that directory and cached in one field. Reads go through
 * getDataMap, which returns the cached map or, on first use, loads it under the object lock via
 * readData and readDataImpl. writeData copies the current map, adds or replaces one entry,
 * rewrites the whole file and only then swaps the cache. A file that cannot be read, parsed or
 * written is deleted, so the next read starts from an empty map.
 */
package com.intellij.lang.javascript.library.download;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptRelatedPackagesStorage {
  /**
   * Gson type token for a map of string to collection of strings; both readDataFromFile and
   * writeDataToFile use it, so the JSON is read back with the same generic shape it was written
   * with.
   */
  @NotNull
  public static final Type STORED_VALUE_TYPE = new TypeToken<Map<String, Collection<String>>>(){}.getType();

  /**
   * Null until the first read or write; volatile so the unlocked read in getDataMap sees a map set
   * inside the synchronized readData or writeData.
   */
  @Nullable private volatile Map<String, Collection<String>> myRegularMap;

  /**
   * Project-level service lookup; the result is marked nullable, so callers must check it.
   */
  @Nullable
  public static TypeScriptRelatedPackagesStorage getStorage(@NotNull Project project) {
    return ServiceManager.getService(project, TypeScriptRelatedPackagesStorage.class);
  }

  /**
   * A missing name yields an empty set, e.g. asking for "foo" when only "bar" is stored returns an
   * empty collection.
   */
  @NotNull
  public Collection<String> getRelatedPackageNames(@NotNull VirtualFile typesDirectory, @NotNull String name) {
    Map<String, Collection<String>> map = getDataMap(typesDirectory);
    final Collection<String> strings = map.get(name);
    return strings == null ? Collections.emptySet() : strings;
  }

  @NotNull
  public Map<String, Collection<String>> getDataMap(@NotNull VirtualFile file) {
    // The field is read once into a local so it cannot change between the null check and the
    // return; once any map is cached it is returned without consulting the file argument.
    final Map<String, Collection<String>> localDataMap = myRegularMap;
    return localDataMap != null ? localDataMap : readData(file);
  }

  /**
   * Synchronized so two writers cannot both copy the same old map and lose one entry; if the file
   * neither exists nor can be created, nothing is written and the cache stays as it was.
   */
  public synchronized void writeData(@NotNull VirtualFile file, @NotNull String name, @NotNull Collection<String> relatedPackageNames) {
    final File relatedFilesStorage = new File(VfsUtilCore.virtualToIoFile(file), ".relatedFilesStorage");
    try {
      if (relatedFilesStorage.exists() || relatedFilesStorage.createNewFile()) {
        final Map<String, Collection<String>> existingMap = getDataMap(file);
        // Writes go to a copy, so the map other threads may already hold from getDataMap is not
        // changed in place.
        final Map<String, Collection<String>> map = new HashMap<String, Collection<String>>(existingMap);
        map.put(name, relatedPackageNames);
        writeDataToFile(relatedFilesStorage, map);
        // The cache is replaced only after the file write returns, so a failed write leaves the
        // previous map in place.
        myRegularMap = map;
      }
    }
    catch (IOException e) {
      // Any file left after an IO failure is removed so later reads fall back to an empty map.
      if (relatedFilesStorage.exists()) {
        FileUtil.delete(relatedFilesStorage);
      }
    }
  }

  @NotNull
  private static Map<String, Collection<String>> readDataFromFile(@NotNull File relatedFilesStorage) throws IOException {
    final String text = Files.toString(relatedFilesStorage, Charsets.UTF_8);
    if (StringUtil.isEmpty(text)) {
      return new HashMap<String, Collection<String>>();
    }
    else {
      try {
        return new Gson().fromJson(text, STORED_VALUE_TYPE);
      }
      catch (JsonParseException e) {
        throw new IOException(e);
      }
    }
  }

  private static void writeDataToFile(@NotNull File relatedFilesStorage, @NotNull Map<String, Collection<String>> data) throws IOException {
    final String result = new Gson().toJson(data, STORED_VALUE_TYPE);
    FileUtil.writeToFile(relatedFilesStorage, result);
  }

  @NotNull
  private synchronized Map<String, Collection<String>> readData(@NotNull VirtualFile file) {
    final Map<String, Collection<String>> result = readDataImpl(file);
    myRegularMap = result;
    return result;
  }

  @NotNull
  private Map<String, Collection<String>> readDataImpl(@NotNull VirtualFile file) {
    final Map<String, Collection<String>> tempMap = myRegularMap;
    if (tempMap != null) {
      return tempMap;
    }

    final File relatedFilesStorage = new File(file.getPath(), ".relatedFilesStorage");
    // A missing storage file means no entries yet; readData still caches this empty map.
    if (!relatedFilesStorage.exists()) {
      return new HashMap<String, Collection<String>>();
    }

    try {
      return readDataFromFile(relatedFilesStorage);
    }
    catch (IOException e) {
      // An unreadable or unparsable file is deleted and treated as empty.
      if (relatedFilesStorage.exists()) {
        FileUtil.delete(relatedFilesStorage);
      }
      return new HashMap<String, Collection<String>>();
    }
  }
}
