/*
 * Reads a package folder's package.json with Gson into a NodePackageVersion, and compares version
 * strings. Both public lookups go through readPackageVersion. It falls back to the folder name
 * when "name" is absent, and returns null for a missing file, a non-object root, or any read or
 * parse failure, logging only the failures at info level. comparePackageVersions uses SemVer
 * ordering when both strings parse, and otherwise compares them piece by piece.
 */
package com.intellij.javascript.nodejs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the name and version of an installed package from its package.json, without the virtual file system.
 */
public final class NodePackageVersionUtil {
  private static final Logger LOG = Logger.getInstance(NodePackageVersionUtil.class);

  private NodePackageVersionUtil() {
  }

  @Nullable
  public static SemVer getPackageVersion(@NotNull File packageDir) {
    NodePackageVersion version = readPackageVersion(packageDir);
    return version != null ? version.getSemVer() : null;
  }

  @Nullable
  public static NodePackageVersion getPackageVersion(@NotNull String packageDirPath) {
    return readPackageVersion(new File(packageDirPath));
  }

  @Nullable
  private static NodePackageVersion readPackageVersion(@NotNull File packageDir) {
    File packageJson = new File(packageDir, "package.json");
    // A missing package.json, or one that is a directory, gives null without any log entry.
    if (!packageJson.isFile()) {
      return null;
    }
    try (Reader reader = Files.newBufferedReader(packageJson.toPath(), StandardCharsets.UTF_8)) {
      // Malformed JSON makes the parser throw an unchecked exception, which the RuntimeException
      // branch below turns into a null result.
      JsonElement root = new JsonParser().parse(reader);
      if (!root.isJsonObject()) {
        return null;
      }
      JsonObject object = root.getAsJsonObject();
      String name = getString(object, "name");
      String version = getString(object, "version");
      // An unparsable version string leaves the version null while the name is kept; a missing
      // name becomes the folder's own name.
      return new NodePackageVersion(name != null ? name : packageDir.getName(), version != null ? SemVer.parseFromText(version) : null);
    }
    catch (IOException | RuntimeException e) {
      LOG.info("Cannot read " + packageJson.getAbsolutePath() + ": " + e.getMessage());
      return null;
    }
  }

  @Nullable
  private static String getString(@NotNull JsonObject object, @NotNull String name) {
    JsonElement element = object.get(name);
    // Only primitives count, so a number such as 1 becomes "1", while objects, arrays and JSON
    // null give null.
    return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
  }

  /**
   * Compares two version strings: as semantic versions when both parse, by their numeric parts otherwise.
   */
  public static int comparePackageVersions(@NotNull String version1, @NotNull String version2) {
    SemVer semVer1 = SemVer.parseFromText(version1);
    SemVer semVer2 = SemVer.parseFromText(version2);
    // When either string fails to parse as SemVer, the piecewise fallback below decides the order.
    if (semVer1 != null && semVer2 != null) {
      return semVer1.compareTo(semVer2);
    }
    // Splits on dots, hyphens and plus signs, so 1.10-beta becomes the parts 1, 10 and beta.
    String[] parts1 = version1.split("[.\\-+]");
    String[] parts2 = version2.split("[.\\-+]");
    for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
      int result = compareParts(parts1[i], parts2[i]);
      if (result != 0) return result;
    }
    // When all shared parts are equal, the string with more parts is greater, so 1.2 sorts before
    // 1.2.x.
    return Integer.compare(parts1.length, parts2.length);
  }

  private static int compareParts(@NotNull String part1, @NotNull String part2) {
    boolean numeric1 = !part1.isEmpty() && part1.chars().allMatch(Character::isDigit);
    boolean numeric2 = !part2.isEmpty() && part2.chars().allMatch(Character::isDigit);
    if (numeric1 && numeric2) {
      // BigInteger compares digit runs of any length by value, so 10 sorts after 9, where string
      // order would put 9 last; a pair with any non-digit or empty part falls back to
      // lexicographic order.
      return new BigInteger(part1).compareTo(new BigInteger(part2));
    }
    return part1.compareTo(part2);
  }
}
