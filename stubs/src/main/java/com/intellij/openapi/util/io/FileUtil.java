// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.SystemProperties;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Path computations on strings and plain file operations through java.io.
 */
public class FileUtil extends FileUtilRt {
  // ---------- paths

  @Contract(pure = true)
  public static boolean isAbsolute(@NotNull String path) {
    return new File(path).isAbsolute() || isAbsolutePlatformIndependent(path);
  }

  @Contract(pure = true)
  public static boolean isAbsolutePlatformIndependent(@NotNull String path) {
    return isUnixAbsolutePath(path) || isWindowsAbsolutePath(path);
  }

  @Contract(pure = true)
  public static boolean isUnixAbsolutePath(@NotNull String path) {
    return path.startsWith("/");
  }

  /**
   * "C:\..." or "C:/..." or a UNC path "\\server\...".
   */
  @Contract(pure = true)
  public static boolean isWindowsAbsolutePath(@NotNull String path) {
    if (path.startsWith("\\\\") || path.startsWith("//")) return true;
    return path.length() >= 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' &&
           (path.charAt(2) == '/' || path.charAt(2) == '\\');
  }

  /**
   * Removes "." and ".." parts and repeated separators; the result uses '/'.
   */
  @Contract("null -> null; !null -> !null")
  public static String toCanonicalPath(@Nullable String path) {
    return toCanonicalPath(path, File.separatorChar);
  }

  @Contract("null, _ -> null; !null, _ -> !null")
  public static String toCanonicalPath(@Nullable String path, char separatorChar) {
    if (path == null) return null;
    String normalized = path.replace(separatorChar, '/').replace('\\', '/');
    boolean absolute = normalized.startsWith("/");
    String prefix = "";
    if (normalized.startsWith("//")) {
      prefix = "//";
    }
    else if (absolute) {
      prefix = "/";
    }
    else if (normalized.length() >= 2 && Character.isLetter(normalized.charAt(0)) && normalized.charAt(1) == ':') {
      prefix = normalized.substring(0, 2) + (normalized.startsWith("/", 2) ? "/" : "");
    }
    String rest = normalized.substring(prefix.length());
    List<String> parts = new ArrayList<>();
    for (String part : rest.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..") && !parts.isEmpty() && !parts.get(parts.size() - 1).equals("..")) {
        parts.remove(parts.size() - 1);
      }
      else if (!part.equals("..") || prefix.isEmpty()) {
        parts.add(part);
      }
    }
    return prefix + String.join("/", parts);
  }

  /**
   * '\' becomes '/' and repeated slashes become one (a leading "//" is kept).
   */
  @NotNull
  @Contract(pure = true)
  public static String normalize(@NotNull String path) {
    String result = toSystemIndependentName(path);
    boolean unc = result.startsWith("//");
    while (result.contains("//")) {
      result = result.replace("//", "/");
    }
    return unc ? "/" + result : result;
  }

  @NotNull
  @Contract(pure = true)
  public static List<String> splitPath(@NotNull String path) {
    List<String> result = new ArrayList<>();
    for (String part : path.split("[/\\\\]")) {
      if (!part.isEmpty()) result.add(part);
    }
    return result;
  }

  public static boolean pathsEqual(@Nullable String path1, @Nullable String path2) {
    if (path1 == null || path2 == null) return path1 == path2;
    String p1 = toCanonicalPath(path1);
    String p2 = toCanonicalPath(path2);
    return SystemInfo.isFileSystemCaseSensitive ? p1.equals(p2) : p1.equalsIgnoreCase(p2);
  }

  public static boolean isAncestor(@NotNull File ancestor, @NotNull File file, boolean strict) {
    return isAncestor(ancestor.getPath(), file.getPath(), strict);
  }

  public static boolean isAncestor(@NotNull String ancestor, @NotNull String file, boolean strict) {
    String a = toCanonicalPath(ancestor);
    String f = toCanonicalPath(file);
    if (!SystemInfo.isFileSystemCaseSensitive) {
      a = a.toLowerCase();
      f = f.toLowerCase();
    }
    if (a.equals(f)) return !strict;
    String prefix = a.endsWith("/") ? a : a + "/";
    return f.startsWith(prefix);
  }

  /**
   * The path of the file relative to the base, with the given separator; null when there is none.
   */
  @Nullable
  public static String getRelativePath(@NotNull String basePath, @NotNull String filePath, char separator) {
    List<String> base = splitPath(toCanonicalPath(basePath));
    List<String> file = splitPath(toCanonicalPath(filePath));
    if (isAbsolutePlatformIndependent(basePath) != isAbsolutePlatformIndependent(filePath)) return null;
    int common = 0;
    while (common < base.size() && common < file.size() &&
           (SystemInfo.isFileSystemCaseSensitive ? base.get(common).equals(file.get(common))
                                                 : base.get(common).equalsIgnoreCase(file.get(common)))) {
      common++;
    }
    if (common == 0 && !base.isEmpty() && !file.isEmpty() && base.get(0).endsWith(":")) return null;
    StringBuilder result = new StringBuilder();
    for (int i = common; i < base.size(); i++) {
      if (result.length() > 0) result.append(separator);
      result.append("..");
    }
    for (int i = common; i < file.size(); i++) {
      if (result.length() > 0) result.append(separator);
      result.append(file.get(i));
    }
    return result.length() == 0 ? "." : result.toString();
  }

  @NotNull
  public static String expandUserHome(@NotNull String path) {
    if (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\")) {
      return SystemProperties.getUserHome() + path.substring(1);
    }
    return path;
  }

  /**
   * The path with the user home at its start written as "~".
   */
  @NotNull
  public static String getLocationRelativeToUserHome(@Nullable String path) {
    if (path == null) return "";
    String home = SystemProperties.getUserHome();
    if (!home.isEmpty() && isAncestor(home, path, false)) {
      return "~" + path.substring(home.length());
    }
    return path;
  }

  // ---------- files

  public static boolean exists(@Nullable String path) {
    return path != null && new File(path).exists();
  }

  public static boolean createDirectory(@NotNull File path) {
    return path.isDirectory() || path.mkdirs();
  }

  public static boolean createParentDirs(@NotNull File file) {
    File parent = file.getParentFile();
    return parent == null || createDirectory(parent);
  }

  public static boolean createIfDoesntExist(@NotNull File file) {
    if (file.exists()) return true;
    try {
      return createParentDirs(file) && file.createNewFile();
    }
    catch (IOException e) {
      return false;
    }
  }

  /**
   * Deletes the file or the directory with everything in it; true when nothing is left.
   */
  public static boolean delete(@NotNull File file) {
    File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }

  @NotNull
  public static String getTempDirectory() {
    // Gives java.io.tmpdir as it stands, which may end with a separator; the platform gives its
    // canonical path, which has no trailing separator.
    return System.getProperty("java.io.tmpdir");
  }

  @NotNull
  public static File createTempDirectory(@NotNull String prefix, @Nullable String suffix, boolean deleteOnExit) throws IOException {
    return createTempDirectory(new File(getTempDirectory()), prefix, suffix, deleteOnExit);
  }

  @NotNull
  public static File createTempDirectory(@NotNull File dir, @NotNull String prefix, @Nullable String suffix) throws IOException {
    return createTempDirectory(dir, prefix, suffix, true);
  }

  @NotNull
  public static File createTempDirectory(@NotNull File dir, @NotNull String prefix, @Nullable String suffix, boolean deleteOnExit)
    throws IOException {
    createDirectory(dir);
    File file = Files.createTempDirectory(dir.toPath(), prefix).toFile();
    // The directory is first made without the suffix and then renamed, so if the rename fails it
    // keeps a name without the suffix; the platform creates it with the suffix already in its
    // name.
    if (suffix != null) {
      File renamed = new File(file.getPath() + suffix);
      if (file.renameTo(renamed)) file = renamed;
    }
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  @NotNull
  public static File createTempFile(@NotNull String prefix, @Nullable String suffix) throws IOException {
    return createTempFile(prefix, suffix, false);
  }

  @NotNull
  public static File createTempFile(@NotNull String prefix, @Nullable String suffix, boolean deleteOnExit) throws IOException {
    return createTempFile(new File(getTempDirectory()), prefix, suffix, true, deleteOnExit);
  }

  @NotNull
  public static File createTempFile(@NotNull File dir, @NotNull String prefix, @Nullable String suffix, boolean create, boolean deleteOnExit)
    throws IOException {
    createDirectory(dir);
    File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, dir);
    if (!create) file.delete();
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  public static void copy(@NotNull File fromFile, @NotNull File toFile) throws IOException {
    createParentDirs(toFile);
    Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public static void copyDir(@NotNull File fromDir, @NotNull File toDir) throws IOException {
    createDirectory(toDir);
    File[] children = fromDir.listFiles();
    if (children == null) return;
    for (File child : children) {
      File target = new File(toDir, child.getName());
      if (child.isDirectory()) {
        copyDir(child, target);
      }
      else {
        copy(child, target);
      }
    }
  }

  @NotNull
  public static String loadFile(@NotNull File file) throws IOException {
    return loadFile(file, StandardCharsets.UTF_8);
  }

  @NotNull
  public static String loadFile(@NotNull File file, @NotNull Charset encoding) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), encoding);
  }

  @NotNull
  public static String loadTextAndClose(@NotNull Reader reader) throws IOException {
    try (Reader r = reader) {
      StringBuilder result = new StringBuilder();
      char[] buffer = new char[8192];
      int read;
      while ((read = r.read(buffer)) > 0) {
        result.append(buffer, 0, read);
      }
      return result.toString();
    }
  }

  /**
   * At most the first {@code maxLength} bytes of the stream; the stream is closed.
   */
  public static byte @NotNull [] loadFirstAndClose(@NotNull InputStream stream, int maxLength) throws IOException {
    try (InputStream s = stream) {
      byte[] buffer = new byte[maxLength];
      int total = 0;
      int read;
      while (total < maxLength && (read = s.read(buffer, total, maxLength - total)) > 0) {
        total += read;
      }
      return Arrays.copyOf(buffer, total);
    }
  }

  public static void writeToFile(@NotNull File file, @NotNull String text) throws IOException {
    writeToFile(file, text.getBytes(StandardCharsets.UTF_8));
  }

  public static void writeToFile(@NotNull File file, byte @NotNull [] content) throws IOException {
    createParentDirs(file);
    Files.write(file.toPath(), content);
  }
}
