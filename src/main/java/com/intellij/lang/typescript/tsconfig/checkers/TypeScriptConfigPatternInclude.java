/*
 * Accepts files matched by the config's include globs, files in its explicit file list, and types
 * files. The include globs become two regexes anchored at the config directory: one is matched
 * against the file's parent directory path and the other against the full file path. Exclusion
 * applies only to glob matches. Equality adds the include globs and the file list to the settings
 * the base class compares.
 */
package com.intellij.lang.typescript.tsconfig.checkers;

import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConfigPatternInclude extends TypeScriptConfigIncludeBase {
  @Nullable
  private final Pattern myIncludeDirectoriesRegPattern;
  @Nullable
  private final Pattern myIncludeFilesRegPattern;
  @NotNull
  private final Collection<String> myPatterns;
  private final Collection<VirtualFile> myFiles;

  public TypeScriptConfigPatternInclude(@NotNull TypeScriptConfig config) {
    super(config);
    myPatterns = config.getIncludePatterns();
    myIncludeDirectoriesRegPattern = computeIncludeDirectoriesRegPattern(myPatterns, myConfigDirectory);
    // Both patterns are null when the include list is empty, and isIncludedFile then rejects every
    // file.
    myIncludeFilesRegPattern = computeIncludeFilesRegPattern(myPatterns, myConfigDirectory);

    myFiles = config.getFileList();
  }

  @Nullable
  private static Pattern computeIncludeFilesRegPattern(@NotNull Collection<String> includedPatterns,
                                                       @NotNull VirtualFile configDirectory) {
    if (includedPatterns.isEmpty()) return null;
    String regularExpressionForGlobPattern = TypeScriptConfigUtil.getRegularExpressionForGlobPattern(includedPatterns, configDirectory,
                                                                                TypeScriptConfigUtil.WildCardType.FILES);
    return JSPathMappingsUtil.createMappingPattern(regularExpressionForGlobPattern, configDirectory);
  }

  @Nullable
  private static Pattern computeIncludeDirectoriesRegPattern(@NotNull Collection<String> includedPatterns,
                                                             @NotNull VirtualFile configDirectory) {
    if (includedPatterns.isEmpty()) return null;
    String regularExpressionForGlobPattern = TypeScriptConfigUtil.getRegularExpressionForGlobPattern(includedPatterns, configDirectory,
                                                                                TypeScriptConfigUtil.WildCardType.DIRECTORIES);
    return JSPathMappingsUtil.createMappingPattern(regularExpressionForGlobPattern, configDirectory);
  }

  @Override
  public boolean accept(@NotNull VirtualFile file) {
    // checkExclude is true here, so excluded glob matches drop out. Listed files and types files
    // are still accepted whether or not they match the exclude pattern.
    return isIncludedFile(file, true) || isFromFilesList(file) || isIncludeTypesFile(file);
  }

  @Override
  public boolean isFromFilesList(@NotNull VirtualFile file) {
    return myFiles.contains(file);
  }

  /**
   * Passing false for checkExclude tests glob membership alone.
   */
  public boolean isIncludedFile(@NotNull VirtualFile file, boolean checkExclude) {
    VirtualFile parent = file.getParent();
    // A file with no parent, such as a file system root, is never included.
    if (parent == null) return false;
    boolean skipExcludeCheck = !checkExclude;
    String directoryPath = parent.getPath();
    // When a directory pattern exists, the parent directory must match it first; otherwise the
    // file is rejected at once.
    if (myIncludeDirectoriesRegPattern != null) {
      if (JSPathMappingsUtil.checkMappingPattern(directoryPath, myIncludeDirectoriesRegPattern)) {
        // The parent matched. Without a files pattern the directory match is enough; with one, the
        // full path must match as well. Exclusion is then checked unless the caller skipped it.
        return myIncludeFilesRegPattern == null ?
               skipExcludeCheck || !isExcludedFile(file) :
               JSPathMappingsUtil.checkMappingPattern(file.getPath(), myIncludeFilesRegPattern) && (skipExcludeCheck || !isExcludedFile(file));
      }
      else {
        return false;
      }
    }
    else {
      // With no directory pattern, only the files pattern decides, and with no patterns at all no
      // file is included by glob.
      return myIncludeFilesRegPattern != null && JSPathMappingsUtil.checkMappingPattern(file.getPath(), myIncludeFilesRegPattern) &&
             (skipExcludeCheck || !isExcludedFile(file));
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    TypeScriptConfigPatternInclude include = (TypeScriptConfigPatternInclude)o;

    if (!myPatterns.equals(include.myPatterns)) return false;
    if (!myFiles.equals(include.myFiles)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + myPatterns.hashCode();
    result = 31 * result + myFiles.hashCode();
    return result;
  }
}
