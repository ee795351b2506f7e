// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VfsUtilCore {
  public static boolean isAncestor(@NotNull VirtualFile ancestor, @NotNull VirtualFile file, boolean strict) {
    VirtualFile parent = strict ? file.getParent() : file;
    while (parent != null) {
      if (parent.equals(ancestor)) return true;
      parent = parent.getParent();
    }
    return false;
  }

  public static boolean isAncestor(@NotNull File ancestor, @NotNull File file, boolean strict) {
    File parent = strict ? file.getParentFile() : file;
    while (parent != null) {
      if (parent.equals(ancestor)) return true;
      parent = parent.getParentFile();
    }
    return false;
  }

  public static boolean isUnder(@NotNull VirtualFile file, @Nullable Collection<? extends VirtualFile> roots) {
    if (roots == null || roots.isEmpty()) return false;
    VirtualFile parent = file;
    while (parent != null) {
      if (roots.contains(parent)) return true;
      parent = parent.getParent();
    }
    return false;
  }

  @Nullable
  public static String getRelativePath(@NotNull VirtualFile file, @NotNull VirtualFile ancestor) {
    return getRelativePath(file, ancestor, '/');
  }

  @Nullable
  public static String getRelativePath(@NotNull VirtualFile file, @NotNull VirtualFile ancestor, char separator) {
    if (!isAncestor(ancestor, file, false)) return null;
    StringBuilder builder = new StringBuilder();
    VirtualFile current = file;
    while (!current.equals(ancestor)) {
      if (builder.length() > 0) builder.insert(0, separator);
      builder.insert(0, current.getName());
      current = current.getParent();
    }
    return builder.toString();
  }

  @Nullable
  public static String findRelativePath(@NotNull VirtualFile src, @NotNull VirtualFile dst, char separatorChar) {
    VirtualFile srcDir = src.isDirectory() ? src : src.getParent();
    if (srcDir == null) return null;
    VirtualFile commonAncestor = getCommonAncestor(srcDir, dst);
    if (commonAncestor == null) return null;
    StringBuilder builder = new StringBuilder();
    VirtualFile current = srcDir;
    while (!current.equals(commonAncestor)) {
      builder.append("..").append(separatorChar);
      current = current.getParent();
    }
    String rest = getRelativePath(dst, commonAncestor, separatorChar);
    builder.append(rest);
    return builder.toString();
  }

  @Nullable
  public static VirtualFile getCommonAncestor(@NotNull VirtualFile file1, @NotNull VirtualFile file2) {
    List<VirtualFile> parents1 = new ArrayList<>();
    for (VirtualFile f = file1; f != null; f = f.getParent()) parents1.add(0, f);
    List<VirtualFile> parents2 = new ArrayList<>();
    for (VirtualFile f = file2; f != null; f = f.getParent()) parents2.add(0, f);
    VirtualFile common = null;
    for (int i = 0; i < Math.min(parents1.size(), parents2.size()); i++) {
      if (!parents1.get(i).equals(parents2.get(i))) break;
      common = parents1.get(i);
    }
    return common;
  }

  @NotNull
  public static File virtualToIoFile(@NotNull VirtualFile file) {
    return new File(FileUtil.toSystemDependentName(file.getPath()));
  }

  public static VirtualFile @NotNull [] toVirtualFileArray(@NotNull Collection<? extends VirtualFile> files) {
    return files.isEmpty() ? VirtualFile.EMPTY_ARRAY : files.toArray(VirtualFile.EMPTY_ARRAY);
  }

  public static boolean hasInvalidFiles(@NotNull Iterable<? extends VirtualFile> files) {
    for (VirtualFile file : files) {
      if (!file.isValid()) return true;
    }
    return false;
  }

  @NotNull
  public static String loadText(@NotNull VirtualFile file) throws IOException {
    return new String(file.contentsToByteArray(), file.getCharset());
  }

  @NotNull
  public static String pathToUrl(@NotNull String path) {
    return VirtualFileManager.constructUrl(LocalFileSystem.PROTOCOL, FileUtil.toSystemIndependentName(path));
  }

  @NotNull
  public static String urlToPath(@Nullable String url) {
    if (url == null) return "";
    return VirtualFileManager.extractPath(url);
  }

  @NotNull
  public static String convertFromUrl(@NotNull URL url) {
    String protocol = url.getProtocol();
    String path = url.getPath();
    if (protocol.equals("jar") && path.startsWith("file:")) {
      path = path.substring("file:".length());
      protocol = "jar";
    }
    return protocol + "://" + StringUtil.trimStart(path, "//");
  }

  /**
   * Unlike the IDE, the visitor's afterChildrenVisited is never called here.
   */
  public static boolean visitChildrenRecursively(@NotNull VirtualFile file, @NotNull VirtualFileVisitor<?> visitor) {
    if (!visitor.visitFile(file)) return true;
    if (file.isDirectory()) {
      VirtualFile[] children = file.getChildren();
      if (children != null) {
        for (VirtualFile child : children) {
          visitChildrenRecursively(child, visitor);
        }
      }
    }
    return true;
  }

  public static boolean iterateChildrenRecursively(@NotNull VirtualFile root,
                                                   @Nullable VirtualFileFilter filter,
                                                   @NotNull com.intellij.openapi.roots.ContentIterator iterator) {
    if (filter != null && !filter.accept(root)) return true;
    if (!iterator.processFile(root)) return false;
    if (root.isDirectory()) {
      VirtualFile[] children = root.getChildren();
      if (children != null) {
        for (VirtualFile child : children) {
          if (!iterateChildrenRecursively(child, filter, iterator)) return false;
        }
      }
    }
    return true;
  }
}
