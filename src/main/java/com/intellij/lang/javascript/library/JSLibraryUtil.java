/*
 * Provides static helpers that decide whether a JavaScript file or path probably belongs to a
 * third-party library, and that turn minified script locations into readable names. Detection
 * walks a VirtualFile's parent chain looking for names in LIBRARY_DIR_NAMES, or matches those
 * names as whole segments of a plain path string, and also counts bundled predefined library
 * files. The string helpers share MIN_TO_DEV_VERSION_MAP and MIN_SUFFIXES: the map is checked
 * first and suffix stripping is the fallback. The remaining methods resolve content roots, the
 * nearest node_modules directory and a project content scope with library files removed.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.util.HtmlUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLibraryUtil {
  public static final Logger LOG = Logger.getInstance(JSLibraryUtil.class);

  /**
   * Checked in this order, and only the first suffix found in a name is replaced by a single dot.
   */
  private static final String[] MIN_SUFFIXES = new String[]{".min.", "-min.", "-yui-compressed"};
  /**
   * Exact file names whose development build cannot be derived by suffix stripping. It is filled
   * in the static block and consulted before MIN_SUFFIXES.
   */
  private static final HashMap<String, String> MIN_TO_DEV_VERSION_MAP;
  public static final String NODE_MODULES = "node_modules";
  private static final String BOWER_COMPONENTS = "bower_components";
  private static final String JSPM_PACKAGES = "jspm_packages";
  public static final String[] LIBRARY_DIR_NAMES = new String[] {
    NODE_MODULES,
    BOWER_COMPONENTS,
    JSPM_PACKAGES
  };
  /**
   * Set form of LIBRARY_DIR_NAMES, used by the name lookup in getLibraryFolder.
   */
  public static final Set<String> LIBRARY_ROOT_DIR_NAME_SET = Collections.unmodifiableSet(ContainerUtil.newHashSet(LIBRARY_DIR_NAMES));
  private static final String JS_EXT = ".js";
  private static final String[] HTTP_PREFIXES = new String[]{"http://", "https://"};

  static {
    MIN_TO_DEV_VERSION_MAP = new HashMap<>();
    MIN_TO_DEV_VERSION_MAP.put("dojo.xd.js", "dojo.xd.js.uncompressed.js");
    MIN_TO_DEV_VERSION_MAP.put("dojo.js", "dojo.js.uncompressed.js");
    MIN_TO_DEV_VERSION_MAP.put("ext-core.js", "ext-core-debug.js");
    MIN_TO_DEV_VERSION_MAP.put("swfobject.js", "swfobject_src.js");
    MIN_TO_DEV_VERSION_MAP.put("webfont.js", "webfont_debug.js");
  }

  private JSLibraryUtil() {

  }

  public static boolean containsLibURL(String location) {
    return HtmlUtil.hasHtmlPrefix(location) && location.endsWith(JS_EXT);
  }

  public static String getDevVersionLocation(@NotNull String location) {
    if (!location.endsWith(JS_EXT)) {
      return location;
    }
    final String oldFileName = extractFileName(location);
    String fileName = oldFileName;
    if (MIN_TO_DEV_VERSION_MAP.containsKey(fileName)) {
      // String.replace substitutes every occurrence of the file name in the location, not only the
      // trailing one.
      return location.replace(oldFileName, MIN_TO_DEV_VERSION_MAP.get(fileName));
    }
    else {
      for (String minSuffix : MIN_SUFFIXES) {
        if (fileName.contains(minSuffix)) {
          fileName = oldFileName.replace(minSuffix, ".");
          return location.replace(oldFileName, fileName);
        }
      }
    }
    return location;
  }

  public static String makeUniqueFileName(String filePath, boolean adjustFileName) {
    String path = filePath;
    for (String prefix : HTTP_PREFIXES) {
      if (filePath.contains(prefix)) {
        path = filePath.replace(prefix, "http_");
        break;
      }
    }
    if (adjustFileName) {
      final String fileName = extractFileName(filePath);
      if (!MIN_TO_DEV_VERSION_MAP.containsKey(fileName)) {
        for (String minSuffix : MIN_SUFFIXES) {
          // The suffix test reads the original filePath, but the replacement is applied to the
          // prefix-rewritten path and covers all of its occurrences.
          if (filePath.contains(minSuffix)) {
            path = path.replace(minSuffix, ".");
            return path.replace('/', '_').replace('\\', '_');
          }
        }
        return path.replace('/', '_').replace('\\', '_');
      }
      // Example: "dojo.js" becomes "dojo.js.uncompressed.js" before the separators are flattened.
      path = path.replace(fileName, MIN_TO_DEV_VERSION_MAP.get(fileName));
    }
    return path.replace('/', '_').replace('\\', '_');
  }

  /**
   * '/' is tried first so that URLs split the same way on every OS. The platform separator is the
   * fallback, and the whole string is returned when neither is present.
   */
  private static String extractFileName(String filePath) {
    int fileSepIndex = filePath.lastIndexOf('/');
    if (fileSepIndex < 0) {
      fileSepIndex = filePath.lastIndexOf(File.separatorChar);
    }
    return fileSepIndex >= 0 ? filePath.substring(fileSepIndex + 1) : filePath;
  }

  /**
   * Example: "lib/jquery-min.js" becomes "jquery-min.js", then "jquery.js", then "jquery". Mapped
   * names skip suffix stripping, so "dojo.xd.js" becomes "dojo.xd".
   */
  public static String getLibName(String location) {
    String libName = extractFileName(location);
    if (!MIN_TO_DEV_VERSION_MAP.containsKey(libName)) {
      for (String minSuffix : MIN_SUFFIXES) {
        if (libName.contains(minSuffix)) {
          libName = libName.replace(minSuffix, ".");
          break;
        }
      }
    }
    int dotIndex = libName.lastIndexOf('.');
    if (dotIndex >= 0) {
      libName = libName.substring(0, dotIndex);
    }
    return libName;
  }

  /**
   * The project base directory is the stop folder, so directory names above the project are not
   * counted.
   */
  public static boolean isProbableLibraryFile(@NotNull VirtualFile file, @Nullable Project project) {
    return isProbableLibraryFile(file, project == null? null : project.getBaseDir());
  }

  /**
   * With no stop folder, every ancestor up to the file system root is checked.
   */
  public static boolean isProbableLibraryFile(@NotNull VirtualFile file) {
    return isPredefinedLibraryFile(file) || hasDirectoryInPath(file, LIBRARY_DIR_NAMES, null);
  }

  public static boolean isProbableLibraryFile(@NotNull VirtualFile file, @Nullable VirtualFile fileToStop) {
    return isPredefinedLibraryFile(file) || hasDirectoryInPath(file, LIBRARY_DIR_NAMES, fileToStop);
  }

  private static boolean isPredefinedLibraryFile(@NotNull VirtualFile file) {
    return JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(file);
  }

  /**
   * Finds the outermost enclosing package directory under folders named libraryFolder. For
   * /p/node_modules/a/node_modules/b/x.js, the first candidate is
   * /p/node_modules/a/node_modules/b. The search then restarts from /p/node_modules/a, whose
   * candidate is /p/node_modules/a. From /p nothing is found, so /p/node_modules/a is returned. If
   * no library folder encloses the file, the file itself is returned. A candidate not strictly
   * under stopFolder ends the search.
   */
  public static VirtualFile getTopLibraryFolder(@NotNull VirtualFile file, @NotNull String libraryFolder, @Nullable VirtualFile stopFolder) {
    VirtualFile currentTarget = file;
    VirtualFile current = file;
    while (true) {
      VirtualFile candidate = getLibraryFolder(currentTarget, libraryFolder);
      if (candidate == null || stopFolder != null && !VfsUtilCore.isAncestor(stopFolder, candidate, true)) {
        return current;
      }
      current = candidate;
      // The candidate's parent is the library folder itself, and its grandparent is the directory
      // containing that folder, where the next outer search starts.
      if (current.getParent() != null && current.getParent().getParent() != null) {
        currentTarget = current.getParent().getParent();
      }
      else {
        break;
      }
    }
    return current;
  }

  /**
   * Only strict ancestors are compared, so fileOrDir's own name never matches. The nearest match
   * wins.
   */
  @Nullable
  public static VirtualFile findAncestorLibraryDir(@NotNull VirtualFile fileOrDir, @NotNull String libraryName) {
    for (VirtualFile f = fileOrDir.getParent(); f != null; f = f.getParent()) {
      if (StringUtil.equals(libraryName, f.getNameSequence())) {
        return f;
      }
    }
    return null;
  }



  public static VirtualFile getLibraryFolder(@NotNull VirtualFile file) {
    return getLibraryFolder(file, LIBRARY_ROOT_DIR_NAME_SET);
  }

  public static VirtualFile getLibraryFolder(@NotNull VirtualFile file, @NotNull String parentLibraryFolder) {
    return getLibraryFolder(file, Collections.singleton(parentLibraryFolder));
  }

  /**
   * Returns the nearest ancestor-or-self whose parent's name is in the set, which is the package
   * directory directly inside a library folder. For /p/node_modules/a/lib/x.js this is
   * /p/node_modules/a. It returns null when no ancestor qualifies.
   */
  @Nullable
  private static VirtualFile getLibraryFolder(@NotNull VirtualFile file, @NotNull Set<String> parentLibraryFolders) {
    VirtualFile current = file;
    while (current != null) {
      final VirtualFile parent = current.getParent();
      final CharSequence parentName = parent == null ? null : parent.getNameSequence();
      if (parentName != null && parentLibraryFolders.contains(parentName.toString())) {
        return current;
      }
      current = parent;
    }
    return null;
  }

  /**
   * The file's own name is not checked. The walk stops before fileToStop without testing it, and a
   * null fileToStop means the walk runs to the root.
   */
  @SuppressWarnings("Duplicates")
  public static boolean hasDirectoryInPath(@NotNull VirtualFile file, @NotNull String[] dirNames, @Nullable VirtualFile fileToStop) {
    VirtualFile parent = file.getParent();
    while (parent != null && !parent.equals(fileToStop)) {
      CharSequence name = parent.getNameSequence();
      for (String dirName : dirNames) {
        if (StringUtil.equals(dirName, name)) {
          return true;
        }
      }
      parent = parent.getParent();
    }
    return false;
  }

  @SuppressWarnings("Duplicates")
  public static boolean hasDirectoryInPath(@NotNull VirtualFile file, @NotNull String directoryName,@Nullable VirtualFile fileToStop) {
    VirtualFile parent = file.getParent();
    while (parent != null && !parent.equals(fileToStop)) {
      if (StringUtil.equals(directoryName, parent.getNameSequence())) {
        return true;
      }
      parent = parent.getParent();
    }
    return false;
  }

  /**
   * Backslashes are normalised to '/' first, so Windows paths match the segment test below.
   */
  public static boolean isProbableLibraryPath(@NotNull String filePath) {
    filePath = FileUtil.toSystemIndependentName(filePath);
    for (String dirName : LIBRARY_DIR_NAMES) {
      if (containsDirInPath(filePath, dirName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A match counts only when it is bounded by '/' or the string ends on both sides. For
   * "a/node_modules_x/node_modules/b", the hit at index 2 is followed by '_' and rejected. The
   * search resumes after it, and the hit at 17 sits between slashes, so the result is true.
   */
  private static boolean containsDirInPath(@NotNull String filePath, @NotNull String dirName) {
    int ind = filePath.indexOf(dirName);
    while (ind >= 0) {
      if ((ind == 0 || filePath.charAt(ind-1) == '/') &&
          (ind + dirName.length() == filePath.length() || filePath.charAt(ind + dirName.length()) == '/')) {
        return true;
      }
      ind = filePath.indexOf(dirName, ind + dirName.length());
    }
    return false;
  }

  /**
   * Requires an existing regular file on disk before the VFS lookup. Both failure paths log a
   * warning and return null.
   */
  @Nullable
  public static VirtualFile findFileByIoFile(@NotNull LocalFileSystem localFileSystem, @NotNull File ioFile) {
    if (!ioFile.isFile()) {
      LOG.warn("Cannot find " + ioFile.getAbsolutePath() + ", the installation is possibly broken.");
      return null;
    }
    VirtualFile file = localFileSystem.findFileByIoFile(ioFile);
    if (file == null) {
      LOG.warn("Cannot find virtual file for " + ioFile.getAbsolutePath());
    } else {
      return file;
    }
    return null;
  }

  /**
   * Starts from the file's parent and returns the node_modules child directory of the nearest
   * ancestor that has one, not the ancestor itself.
   */
  @Nullable
  public static VirtualFile findUpClosestNodeModulesResolveRoot(@NotNull final VirtualFile file) {
    for (VirtualFile parent = file.getParent(); parent != null; parent = parent.getParent()) {
      final VirtualFile nodeModulesDir = parent.findChild(NODE_MODULES);
      if (nodeModulesDir != null && nodeModulesDir.isDirectory()) {
        return nodeModulesDir;
      }
    }
    return null;
  }

  /**
   * Returns null when URL conversion fails, which is logged as an error, or when the VFS has no
   * file. Invalid files are returned only if includeInvalid is set.
   */
  @Nullable
  public static VirtualFile findFileByIO(@NotNull final File ioFile, boolean includeInvalid) {
    URL libFileUrl = null;
    try {
      libFileUrl = ioFile.toURI().toURL();
    } catch (MalformedURLException ignore) {
    }

    if (libFileUrl == null) {
      LOG.error("Cannot find " + ioFile.getName() + ", the installation is possibly broken.");
      return null;
    }
    VirtualFile file = VfsUtil.findFileByURL(libFileUrl);
    if (file != null && (includeInvalid || file.isValid())) return file;
    LOG.warn("Cannot find virtual file " + ioFile.getName() + " by url " + libFileUrl.toExternalForm());
    return null;
  }

  /**
   * Null results are stored too, wrapped in a Ref, so a Ref holding null is distinguishable from
   * an absent key. The argument is returned unchanged.
   */
  @Contract("_, null, _-> null")
  @Nullable
  public static VirtualFile cacheFile(@NotNull String libFileName, @Nullable VirtualFile file, @NotNull final Map<String, Ref<VirtualFile>> cache) {
    cache.put(libFileName, Ref.create(file));
    return file;
  }

  @Contract("_, null -> null")
  public static VirtualFile getContentRootForFile(@NotNull Project project, @Nullable VirtualFile file) {
    return getContentRootForFile(ProjectFileIndex.getInstance(project), file);
  }

  /**
   * Tries the file's content root, then its parent's. For a library file, it then tries the
   * content root of the directory containing its source root.
   */
  @Contract("_, null -> null")
  public static VirtualFile getContentRootForFile(@NotNull ProjectFileIndex fileIndex, @Nullable VirtualFile file) {
    if (file == null) return null;
    VirtualFile contentRoot = fileIndex.getContentRootForFile(file, false);
    if (contentRoot == null) {
      file = file.getParent();
      if (file != null) {
        contentRoot = fileIndex.getContentRootForFile(file, false);
      }
    }
    if (contentRoot == null && file != null && fileIndex.isInLibrary(file)) {
      VirtualFile sourceRoot = fileIndex.getSourceRootForFile(file);
      file = sourceRoot != null ? sourceRoot.getParent() : null;
      if (file != null) {
        contentRoot = fileIndex.getContentRootForFile(file, false);
      }
    }
    return contentRoot;
  }

  /**
   * Intersects the project content scope with a filter that rejects invalid files, directories,
   * probable library files and anything the index places in a library.
   */
  @NotNull
  public static GlobalSearchScope getContentScopeWithoutLibraries(@NotNull Project project) {
    GlobalSearchScope scope = ProjectScope.getContentScope(project);

    final ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
    return scope.intersectWith(new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return file.isValid() && !file.isDirectory() && !isProbableLibraryFile(file) && !fileIndex.isInLibrary(file);
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return true;
      }

      @Override
      public boolean isSearchInLibraries() {
        return false;
      }
    });
  }

  /**
   * Requires a content root and no library directory name between the file and that root. The
   * root's own name is not checked.
   */
  public static boolean isUnderContentRootsAndOutsideOfLibraryRoots(@NotNull Project project, @NotNull VirtualFile file) {
    VirtualFile contentRoot = ProjectFileIndex.getInstance(project).getContentRootForFile(file, false);
    return contentRoot != null &&
           !hasDirectoryInPath(file, LIBRARY_DIR_NAMES, contentRoot);
  }
}
