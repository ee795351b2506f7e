/*
 * Resolves module path mappings whose patterns hold at most one '*'. findMaxElementByPaths picks
 * the pattern that matches a reference text with the longest literal prefix and captures the text
 * under the star. replaceStarForMapping and getMappings then turn that capture into mapping
 * strings, and the path helpers resolve those against a base directory, either relative to it or
 * as absolute paths. Regex patterns built by createMappingPattern follow the case sensitivity of
 * the context file's file system.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPathMappingsUtil {

  public static String replaceStarForMapping(@NotNull String mapping, @Nullable String matchedStar) {
    return matchedStar != null ? mapping.replace("*", matchedStar) : mapping;
  }

  public static boolean checkMappingPattern(@NotNull String path, @NotNull Pattern pattern) {
    Matcher m = pattern.matcher(path);
    // find() matches anywhere in the path, so the regex must carry its own anchors if it is meant
    // to match the whole path.
    return m.find();
  }

  @Nullable
  public static Pattern createMappingPattern(@Nullable String pattern, @Nullable VirtualFile contextFile) {
    if (pattern == null) return null;
    // A null context file counts as case-sensitive, so flags stay 0.
    return Pattern.compile(pattern, isCaseSensitive(contextFile) ? 0 : Pattern.CASE_INSENSITIVE);
  }

  private static boolean isCaseSensitive(final @Nullable VirtualFile configDir) {
    if (configDir == null) return true;
    final VirtualFileSystem fs = configDir.getFileSystem();
    return fs.isCaseSensitive();
  }

  // returns most specific mapping for given text to match
  // if we have two mappings 'a/b', '*' and text is 'a/b/c' then pattern 'a/b' is more specific
  @Nullable
  public static <T extends JSModulePattern> Pair<T, String> findMaxElementByPaths(@NotNull final String textToMatch,
                                                                                  @NotNull final Collection<? extends T> paths) {
    Pair<T, String> matchedElement = null;
    // Starts at -1 so a pattern with an empty prefix, such as "*", can still win when nothing else
    // matches.
    int longestMatchPrefixLength = -1;

    for (T path : paths) {
      final String pattern = path.getPattern();
      int prefixMatchIndex = pattern.indexOf("*");
      int suffixMatchIndex = prefixMatchIndex + 1;
      // A pattern that can start the text is treated as a pure prefix with an empty suffix, and
      // any '*' inside it is then matched literally.
      if (path.canStartWith()) {
        prefixMatchIndex = pattern.length();
        suffixMatchIndex = prefixMatchIndex;
      }
      if (prefixMatchIndex == -1) {
        if (pattern.equals(textToMatch)) {
          // An exact match without a star wins at once, with a null capture.
          return Pair.create(path, null);
        }
      }
      else {
        final String prefix = pattern.substring(0, prefixMatchIndex);
        final String suffix = pattern.substring(suffixMatchIndex);

        if (checkPrefix(textToMatch, prefix, suffix)) {
          if (prefix.length() > longestMatchPrefixLength) {
            longestMatchPrefixLength = prefix.length();
            matchedElement = Pair.create(path, textToMatch.substring(prefix.length(), textToMatch.length() - suffix.length()));
          }
        }
      }
    }
    return matchedElement;
  }

  private static boolean checkPrefix(@NotNull final String unquotedRefText, @NotNull final String prefix, @NotNull final String suffix) {
    // The length check keeps prefix and suffix from overlapping. For pattern "ab*ba" and text
    // "aba", both ends match, but 3 < 4 rejects it; otherwise the substring call in
    // findMaxElementByPaths would get an end before its start.
    return ((unquotedRefText.length() >= prefix.length() + suffix.length()) &&
      unquotedRefText.startsWith(prefix) &&
      unquotedRefText.endsWith(suffix));
  }

  public static boolean isPatternOrMappingEndsWithStar(@NotNull String patternOrMapping) {
    // Only a star right after a separator counts, so "foo*" returns false.
    return patternOrMapping.endsWith("/*") || patternOrMapping.endsWith("\\*");
  }

  @Nullable
  public static VirtualFile getPathRelativeBaseUrlOrSelfIfAbsolute(@NotNull VirtualFile baseUrl, @NotNull String mapping) {
    if (isAbsolutePath(mapping)) {
      return baseUrl.getFileSystem().findFileByPath(mapping);
    } else {
      return getPathRelativeBaseUrl(baseUrl, mapping);
    }
  }

  private static boolean isAbsolutePath(@NotNull String mapping) {
    // && binds tighter than ||. In unit test mode, any leading "/" also counts as absolute,
    // besides what FileUtil.isAbsolute accepts.
    return ApplicationManager.getApplication().isUnitTestMode() && mapping.startsWith("/") || FileUtil.isAbsolute(mapping);
  }

  @Nullable
  public static VirtualFile getPathRelativeBaseUrl(@NotNull VirtualFile baseUrl, @NotNull String mapping) {
    // Backslashes become '/', and "." and ".." segments are collapsed before the lookup, so
    // "./a/../b" is looked up as "b".
    final String path = FileUtil.toCanonicalPath(FileUtil.toSystemIndependentName(mapping), '/');
    return baseUrl.isValid() ? baseUrl.findFileByRelativePath(path) : null;
  }

  public static String getPatternOrMappingWithoutStar(@NotNull String patternOrMapping) {
    final int length = patternOrMapping.length();
    return patternOrMapping.endsWith("*")
           ? patternOrMapping.substring(0, patternOrMapping.length() > 2 ? length - 2 : 1)
           : patternOrMapping;
  }

  public static Collection<String> getMappings(@NotNull JSModulePathSubstitution matchedPattern, String matchedStar, boolean endsWithStar) {
    final String pattern = matchedPattern.getPattern();
    // Star-style mappings are only possible when a star was actually captured. With a null capture
    // every mapping is classed as not ending with a star.
    final boolean patternEndsWithStart =
      matchedStar != null && (isPatternOrMappingEndsWithStar(pattern) || matchedPattern.canStartWith());
    final Collection<String> result = new ArrayList<>();
    for (String mapping : matchedPattern.getMappings()) {
      boolean mappingEndsWithStar = patternEndsWithStart && (isPatternOrMappingEndsWithStar(mapping) || matchedPattern.canStartWith());
      // Keeps only the mappings whose star-ness equals the requested one. With a null capture,
      // endsWithStar=true therefore returns an empty collection.
      if (mappingEndsWithStar == endsWithStar) {
        result.add(mapping);
      }
    }
    return result;
  }

  public static String getStringPathRelativeBaseUrlOrSelfIfAbsolute(@NotNull VirtualFile baseUrl,
                                                                    @NotNull String mapping) {
    return getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl.getPath(), mapping);
  }

  @NotNull
  public static String getStringPathRelativeBaseUrlOrSelfIfAbsolute(@NotNull String canonicalUrl,
                                                                    @NotNull String mapping) {
    if (isAbsolutePath(mapping)) return mapping;
    final String canonicalMapping = FileUtil.toSystemIndependentName(mapping);
    // With an empty base, no separator is added, so the result stays relative.
    if (!canonicalUrl.isEmpty()) {
      canonicalUrl += "/";
    }
    // A leading '/' on the mapping is dropped to avoid a double separator, e.g. base "/p" with
    // "a\\b" gives "/p/a/b".
    return FileUtil.toCanonicalPath(canonicalUrl + (canonicalMapping.startsWith("/") ? canonicalMapping.substring(1) : canonicalMapping), '/');
  }

  public static VirtualFile getRelativeOrAbsoluteFilePath(@NotNull String path, VirtualFile baseDir) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return baseDir;
    }
    String normalizedPath = FileUtil.toSystemIndependentName(FileUtil.toCanonicalPath(path));
    // If canonicalizing leaves nothing, the path is taken to mean the base directory itself.
    if(StringUtil.isEmpty(normalizedPath)) {
      return baseDir;
    }
    if (!isAbsolutePath(path)) {
      return baseDir.findFileByRelativePath(normalizedPath);
    }
    // Absolute paths are looked up in the local file system, not in baseDir's file system.
    return LocalFileSystem.getInstance().findFileByPath(normalizedPath);
  }

  @NotNull
  public static JSModulePattern createPatternForString(@NotNull String partOfString, boolean canStartWith) {
    // Wraps a fixed string as a pattern, so plain text can be matched with findMaxElementByPaths.
    return new JSModulePattern() {
      @NotNull
      @Override
      public String getPattern() {
        return partOfString;
      }

      @Override
      public boolean canStartWith() {
        return canStartWith;
      }
    };
  }

  public enum AsteriskCount {
    ZERO, ONE, MORE
  }

  public static AsteriskCount hasZeroOrOneAsteriskCharacter(String str) {
    boolean foundAsterisk = false;
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == '*') {
        if (foundAsterisk) {
          // Stops at the second star without scanning the rest of the string.
          return AsteriskCount.MORE;
        }
        foundAsterisk = true;
      }
    }
    return foundAsterisk ? AsteriskCount.ONE : AsteriskCount.ZERO;
  }

}
