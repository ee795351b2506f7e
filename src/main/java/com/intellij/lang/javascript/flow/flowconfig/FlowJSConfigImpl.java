/*
 * Reads a .flowconfig file's sections from its editor document when the config is built, and keeps
 * the [include] and [ignore] lines as raw strings. On first use it compiles them into regexes,
 * which isFileIncluded and isFileIgnored match against canonical file paths. The [options] lines
 * go to FlowModuleMapping.parse. resolveModule looks names up in a per-project cache that maps
 * reduced file names to Flow and JavaScript files, and the cache is rebuilt after VFS structure
 * changes. Instances come only from getConfig, which requires read access.
 */
package com.intellij.lang.javascript.flow.flowconfig;

import com.intellij.lang.javascript.FlowJSFileType;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p> Implementation of {@link FlowJSConfig}.
 */

public class FlowJSConfigImpl extends UserDataHolderBase implements FlowJSConfig {

  /**
   * Holds every section name known here; getTagOptions treats any of them other than the requested
   * one as the end of the requested section, while a header not in this set is read as an ordinary
   * line of the section.
   */
  @NotNull private static final Set<String> TAGS = ContainerUtil.newHashSet(IGNORE, INCLUDE, VERSION, OPTIONS, LIBS);

  private final boolean myIsProjectConfig;
  @NotNull private final VirtualFile myConfigDir;
  @NotNull private final VirtualFile myConfigFile;
  @NotNull private final Collection<String> myIncludedPatterns;
  @NotNull private final Collection<String> myIgnoredPatterns;
  @Nullable private final FlowModuleMapping myModuleMapping;
  /**
   * Computed on the first getValue call; it is null when there are no include lines or when the
   * regex built from them fails to compile. Include lines are treated as globs resolved against
   * the config directory.
   */
  private final NullableLazyValue<Pattern> myIncludedRegPattern = new NullableLazyValue<Pattern>() {
    @Override
    @Nullable
    protected Pattern compute() {
      if (myIncludedPatterns.isEmpty()) {
        return null;
      }
      String pattern = FlowJSConfigUtil.getRegularExpressionForGlobPattern(myIncludedPatterns, myConfigDir);
      return createPattern(pattern);
    }
  };
  /**
   * Ignore lines are treated as regular expressions rather than globs and are joined into one
   * anchored alternation by getRegularExpression.
   */
  private final NullableLazyValue<Pattern> myIgnoredRegPattern = new NullableLazyValue<Pattern>() {
    @Override
    @Nullable
    protected Pattern compute() {
      if (myIgnoredPatterns.isEmpty()) {
        return null;
      }
      String pattern = FlowJSConfigUtil.getRegularExpression(myIgnoredPatterns, myConfigDir);
      return createPattern(pattern);
    }
  };

  @Nullable
  public static FlowJSConfig getConfig(@NotNull PsiFile psiFile, boolean isProject) {
    // Read access is asserted because the constructor reads the config document's text.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    VirtualFile configFile = psiFile.getVirtualFile();
    if (configFile == null) {
      return null;
    }
    // The parent directory is the base against which include globs, ignore patterns and
    // <PROJECT_ROOT> are resolved.
    VirtualFile configDir = configFile.getParent();
    if (configDir == null) {
      return null;
    }
    return new FlowJSConfigImpl(configFile, configDir, isProject);
  }

  @NotNull
  private Collection<String> getIgnoredPatterns() {
    return getTagOptions(IGNORE);
  }

  @NotNull
  private Collection<String> getIncludedPatterns() {
    return getTagOptions(INCLUDE);
  }

  /**
   * Callers must pass a line with at least one non-blank character, or charAt(0) throws; lines
   * from removeEmptyLines meet this.
   */
  private static boolean isCommentLine(@NotNull String line) {
    boolean isComment = false;
    String lineWithoutWhiteSpaces = line.trim();
    if (lineWithoutWhiteSpaces.charAt(0) == '#') {
      isComment = true;
    }
    return isComment;
  }

  @NotNull
  private static ArrayList<String> removeEmptyLines(@NotNull String[] stringArray) {
    ArrayList<String> result = new ArrayList<>();
    for (String str : stringArray) {
      String newStr = str.trim();
      if (!newStr.isEmpty()) {
        result.add(newStr);
      }
    }
    return result;
  }

  @NotNull
  private Collection<String> getTagOptions(@NotNull String requiredTag) {
    Document configDocument = FileDocumentManager.getInstance().getDocument(myConfigFile);
    Collection<String> stopTags = new HashSet<>();
    stopTags.addAll(TAGS);
    stopTags.remove(requiredTag);
    Collection<String> collection = new ArrayList<>();
    // Returns an empty collection when the file has no document.
    if (configDocument == null) return collection;

    if (configDocument.getLineCount() <= 0)
      return collection;

    String text = configDocument.getText();
    boolean isStart = false;
    // Splitting only on '\n' leaves a trailing '\r' on Windows-style lines, which the trim in
    // removeEmptyLines removes.
    String[] textLines = text.split("\n");
    ArrayList<String> textWithoutEmptyLines = removeEmptyLines(textLines);
    String tagLine = "[" + requiredTag + "]";
    for (String line : textWithoutEmptyLines) {
      if (!isStart) {
        if (line.contains(tagLine)) {
          isStart = true;
        }
      }
      else {
        boolean isAnotherTag = false;
        for (String tag : stopTags) {
          if (line.contains("[" + tag + "]")) {
            isAnotherTag = true;
            break;
          }
        }

        if (isAnotherTag)
          break;

        if (!isCommentLine(line)) {
          collection.add(line);
        }
      }
    }

    return collection;
  }

  /**
   * Returns null for null input or invalid regex syntax, logging a warning instead of throwing, so
   * one malformed line disables matching for its whole section.
   */
  @Nullable
  public static Pattern createPattern(@Nullable String pattern) {
    if (pattern == null) {
      return null;
    }

    try {
      return Pattern.compile(pattern);
    }
    catch (PatternSyntaxException e) {
      Logger.getInstance(FlowJSConfigImpl.class).warn("Bad pattern in .flowconfig: " + pattern);
    }
    return null;
  }

  /**
   * myConfigFile must be assigned before the getTagOptions calls below, which read the document
   * through it; the document is scanned once per section.
   */
  private FlowJSConfigImpl(@NotNull VirtualFile configFile, @NotNull VirtualFile configDir, boolean isProjectConfig) {
    myConfigDir = configDir;
    myConfigFile = configFile;
    myIncludedPatterns = getIncludedPatterns();
    myIgnoredPatterns = getIgnoredPatterns();
    myIsProjectConfig = isProjectConfig;
    myModuleMapping = FlowModuleMapping.parse(configDir, getTagOptions(OPTIONS));
  }

  /**
   * Any file under the config directory, or the directory itself, is included without checking
   * patterns. A file outside it is included only when the include regex finds a match on its
   * canonical path. For example, with the config in /p and the include line ../lib, /lib/a.js is
   * included but /other/x.js is not.
   */
  @Override
  public boolean isFileIncluded(@NotNull VirtualFile file) {
    String path = file.getCanonicalPath();

    Pattern pattern = myIncludedRegPattern.getValue();
    if (!VfsUtilCore.isAncestor(getConfigDirectory(), file, false)) {
      if (pattern == null || !checkPattern(path, pattern)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean isFileIgnored(@NotNull VirtualFile file) {
    String path = file.getCanonicalPath();

    // Returning early here avoids compiling the lazy pattern when there are no ignore lines; an
    // uncompilable pattern also counts as not ignored.
    if (myIgnoredPatterns.isEmpty()) {
      return false;
    }

    Pattern pattern = myIgnoredRegPattern.getValue();
    if (pattern == null) {
      return false;
    }

    if (checkPattern(path, pattern)) {
      return true;
    }
    return false;
  }

  /**
   * The cached value is stored on this config instance, so each config keeps its own map per
   * project, and it is recomputed after file creation, deletion, move or rename but not after
   * content edits.
   */
  @NotNull
  private MultiMap<String, VirtualFile> getModuleCache(@NotNull Project project) {
    return CachedValuesManager.getManager(project).getCachedValue(
      this,
      () -> CachedValueProvider.Result.create(buildModuleCache(project), VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS)
    );
  }

  @NotNull
  private MultiMap<String, VirtualFile> buildModuleCache(@NotNull Project project) {
    // Without a mapping or a file acceptor, the cache is empty and every resolveModule call
    // returns an empty collection.
    final Condition<VirtualFile> acceptor = myModuleMapping == null ? null : myModuleMapping.getFileAcceptor();
    if (acceptor == null) return MultiMap.empty();

    // A project config searches project content, and any other config searches library files.
    final GlobalSearchScope scope =
      isProjectConfig() ? GlobalSearchScope.projectScope(project) : ProjectScope.getLibrariesScope(project);

    final GlobalSearchScope resultScope = new DelegatingGlobalSearchScope(scope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return super.contains(file) && acceptor.value(file);
      }
    };

    ArrayList<VirtualFile> files = new ArrayList<>(FileTypeIndex.getFiles(FlowJSFileType.INSTANCE, resultScope));
    files.addAll(FileTypeIndex.getFiles(JavaScriptFileType.INSTANCE, resultScope));
    if (files.isEmpty()) return MultiMap.empty();

    MultiMap<String, VirtualFile> map = MultiMap.create();
    for (VirtualFile file : files) {
      // The key is the mapping's reduced form of the file name; several files can share a key, so
      // a lookup can return more than one file.
      map.putValue(myModuleMapping.reduceName(file.getName()), file);
    }
    return map;
  }

  /**
   * find looks for a match anywhere in the path, so only a pattern that begins with ^ is tied to
   * the path start.
   */
  public static boolean checkPattern(@NotNull String path, @NotNull Pattern pattern) {
    Matcher m = pattern.matcher(path);

    return m.find();

  }

  @Override
  public boolean isProjectConfig() {
    return myIsProjectConfig;
  }

  @Override
  @Nullable
  public FlowModuleMapping getMapping() {
    return myModuleMapping;
  }

  /**
   * The lookup is exact on unquotedName; a name with no entry gives an empty collection.
   */
  @NotNull
  @Override
  public Collection<VirtualFile> resolveModule(@NotNull Project project, @NotNull String unquotedName) {
    return getModuleCache(project).get(unquotedName);
  }

  @Override
  @NotNull
  public VirtualFile getConfigDirectory() {
    return myConfigDir;
  }

}
