package com.intellij.lang.typescript.library;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import gnu.trove.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The standard library declarations of one TypeScript installation (the lib.*.d.ts files of the
 * bundled compiler, or of the compiler a project uses) and the choice among them for a language
 * target or a "lib" option.
 */
public final class TypeScriptLibraries {
  private static final Logger LOG = Logger.getInstance(TypeScriptLibraries.class);
  /**
   * Matches the lib name of a reference, single or double quoted; group 1 is the name, such as
   * es2015.promise.
   */
  private static final Pattern REFERENCE_LIB = Pattern.compile("<reference\\s+lib=[\"']([^\"']+)[\"']");

  @NotNull private final File myLibFolder;
  private final boolean myBundled;
  /**
   * Keyed by file name, in folder order; a later file with the same name replaces an earlier one.
   */
  @NotNull private final Map<String, VirtualFile> myFilesByName = new LinkedHashMap<>();
  private final long myModificationId;

  /**
   * The libraries of the bundled compiler.
   */
  public TypeScriptLibraries() {
    this(TypeScriptUtil.getTypeScriptExternalFolderFile(), true);
  }

  /**
   * The libraries in a folder of lib.*.d.ts files, such as the lib folder of a typescript package.
   */
  public TypeScriptLibraries(@NotNull File libFolder, boolean bundled) {
    myLibFolder = libFolder;
    myBundled = bundled;
    // Hash of each path and stamp in folder order. Adding, removing, renaming or touching a file
    // almost always changes it. Long overflow wraps silently; only equality of the value matters.
    // With one file it is 31 * (31 * 0 + pathHash) + stamp.
    long modificationId = 0;
    for (VirtualFile file : TypeScriptUtil.getLibFiles(libFolder, Conditions.alwaysTrue(), true)) {
      myFilesByName.put(file.getName(), file);
      modificationId = 31 * modificationId + file.getPath().hashCode();
      modificationId = 31 * modificationId + file.getTimeStamp();
    }
    // 0 for a folder with no lib files.
    myModificationId = modificationId;
  }

  /**
   * A new instance for the same folder that reads its files again.
   */
  @NotNull
  public TypeScriptLibraries copy() {
    // Reads the folder again, so the copy may differ in files and modification id.
    return new TypeScriptLibraries(myLibFolder, myBundled);
  }

  public boolean isBundled() {
    return myBundled;
  }

  /**
   * Whether the folder still exists and every library file is still valid.
   */
  public boolean isValid() {
    return myLibFolder.isDirectory() && !VfsUtilCore.hasInvalidFiles(myFilesByName.values());
  }

  /**
   * Changes when the set of files or one of their stamps changes.
   */
  public long getModificationId() {
    return myModificationId;
  }

  @NotNull
  public Collection<VirtualFile> getAllLibs() {
    // A read-only view of the map, not a copy.
    return Collections.unmodifiableCollection(myFilesByName.values());
  }

  @NotNull
  public Collection<VirtualFile> getFilesToRefresh() {
    return getAllLibs();
  }

  @NotNull
  public TIntHashSet getAllIds() {
    TIntHashSet result = new TIntHashSet();
    for (VirtualFile file : myFilesByName.values()) {
      // Files without an id are left out.
      if (file instanceof VirtualFileWithId) result.add(((VirtualFileWithId)file).getId());
    }
    return result;
  }

  /**
   * Whether the file is one of these library files (not just a file with the name of one).
   */
  public boolean includeFile(@NotNull VirtualFile file) {
    // Looks up by name, then compares, so a file with the same name in another folder does not
    // count.
    return file.equals(myFilesByName.get(file.getName()));
  }

  public boolean includeFileWithName(@NotNull String fileName) {
    return myFilesByName.containsKey(fileName);
  }

  /**
   * The file of a library named as in the "lib" option, such as "es2015" for lib.es2015.d.ts.
   */
  @Nullable
  public VirtualFile getLibraryByName(@NotNull String shortLibraryName) {
    // Case and outer spaces are ignored: " ES2015 " finds the file named TypeScriptUtil.LIB_PREFIX
    // + "es2015.d.ts". A name ending in .d.ts is taken as the full file name.
    String name = StringUtil.toLowerCase(shortLibraryName.trim());
    VirtualFile file = myFilesByName.get(name.endsWith(".d.ts") ? name : TypeScriptUtil.LIB_PREFIX + name + ".d.ts");
    // Null if missing or no longer valid.
    return file != null && file.isValid() ? file : null;
  }

  /**
   * The default libraries of a language target, with the libraries they reference.
   */
  @NotNull
  public Set<VirtualFile> getLibsForTarget(@NotNull Project project, @Nullable TypeScriptConfig.LanguageTarget target) {
    // A null target means the default target.
    TypeScriptConfig.LanguageTarget effective = target != null ? target : TypeScriptConfig.DEFAULT_LANGUAGE_TARGET;
    return getLibraries(project, effective.libName);
  }

  /**
   * The library of a "lib" option value, with the libraries it references through
   * {@code /// <reference lib="..."/>}, transitively.
   */
  @NotNull
  public Set<VirtualFile> getLibraries(@NotNull Project project, @NotNull String libName) {
    Set<VirtualFile> result = new LinkedHashSet<>();
    Deque<String> toVisit = new ArrayDeque<>();
    toVisit.add(libName);
    Set<String> visited = new LinkedHashSet<>();
    while (!toVisit.isEmpty()) {
      String name = toVisit.poll();
      // visited stops the walk from looping when libraries reference each other.
      if (!visited.add(name)) continue;
      VirtualFile file = getLibraryByName(name);
      // A missing library is skipped, not reported. A file already reached under another name is
      // not read again.
      if (file == null || !result.add(file)) continue;
      // Breadth-first, so the requested library comes first in the result, then what it
      // references.
      toVisit.addAll(getReferencedLibs(file));
    }
    return result;
  }

  @NotNull
  private static List<String> getReferencedLibs(@NotNull VirtualFile file) {
    List<String> result = new ArrayList<>();
    try {
      Matcher matcher = REFERENCE_LIB.matcher(VfsUtilCore.loadText(file));
      while (matcher.find()) {
        result.add(matcher.group(1));
      }
    }
    catch (IOException e) {
      // An unreadable file gives no references; the walk goes on.
      LOG.warn("Cannot read " + file.getPath(), e);
    }
    return result;
  }

  @Override
  public String toString() {
    return "TypeScriptLibraries{" + myLibFolder + (myBundled ? ", bundled" : "") + '}';
  }
}
