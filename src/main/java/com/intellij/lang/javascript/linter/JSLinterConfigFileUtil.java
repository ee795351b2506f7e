/*
 * Static helpers for locating and reading linter config files, with no shared state. Config files
 * are found in three ways: by walking from a directory up through its parents, by looking directly
 * inside the project's content roots, or by querying the filename index over project content
 * excluding libraries. Text is read from the cached editor document when one exists, so unsaved
 * edits are seen. A few small PSI checks locate keys, strings and arrays inside JSON configs for
 * code completion.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterConfigFileUtil {
  /**
   * @return the config file located in directory `initialDir`
   * or any of its parent directories.
   */
  @Nullable
  public static VirtualFile findFileUpToFileSystemRoot(@NotNull VirtualFile initialDir,
                                                       @NotNull String basename) {
    return findFileUpToFileSystemRoot(initialDir, new String[]{basename});
  }

  @Nullable
  public static VirtualFile findFileUpToFileSystemRoot(@NotNull VirtualFile initialDir, @NotNull String[] fileNames) {
    // A null root means the walk only stops when getParent returns null, at the file-system root.
    return findFileUpToRoot(initialDir, fileNames, null);
  }

  @Nullable
  public static VirtualFile findFileUpToRoot(@NotNull VirtualFile initialDir,
                                             @NotNull String[] fileNames,
                                             @Nullable VirtualFile root) {
    // An invalid starting directory yields null without looking at any children.
    if (!initialDir.isValid()) {
      return null;
    }

    VirtualFile dir = initialDir;
    // The do-while checks initialDir itself before its parents, and nearness beats name order:
    // with names {"a","b"}, if the start directory holds b and its parent holds a, the result is
    // the start directory's b.
    do {
      for (String name : fileNames) {
        final VirtualFile file = dir.findChild(name);
        if (file != null && file.isValid() && !file.isDirectory()) {
          return file;
        }
      }
      // The root directory is searched before the walk stops; if root is not an ancestor of
      // initialDir, the walk continues up to the file-system root.
      if (root != null && root.equals(dir)) {
        break;
      }
      dir = dir.getParent();
    }
    while (dir != null);

    return null;
  }

  /**
   * @return a collection of all config files found walking up the directory tree from the file being linted.
   */
  @NotNull
  public static List<VirtualFile> findAllFilesUpToFileSystemRoot(@NotNull VirtualFile fileToLint,
                                                                 @NotNull String[] fileNames) {
    // The walk starts at the parent of the linted file, so the argument is a file, not a
    // directory. Results run from the nearest directory outward, and within one directory they
    // follow the order of fileNames.
    VirtualFile dir = fileToLint.getParent();
    List<VirtualFile> configs = ContainerUtil.newSmartList();
    while (dir != null) {
      for (String name : fileNames) {
        final VirtualFile file = dir.findChild(name);
        if (file != null && file.isValid() && !file.isDirectory()) {
          configs.add(file);
        }
      }
      dir = dir.getParent();
    }
    return configs;
  }

  public static @NotNull String loadActualText(@NotNull VirtualFile file) throws IOException {
    // Only an already cached document is used and none is created, so a file not opened in an
    // editor is read straight from the virtual file system.
    final Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    if (document != null) {
      return document.getText();
    }
    return VfsUtilCore.loadText(file);
  }

  @Nullable
  public static VirtualFile findLocalFileByPath(@NotNull String path) {
    // Blank or whitespace-only paths yield null; other paths are converted to forward slashes
    // before the lookup.
    if (StringUtil.isEmptyOrSpaces(path)) return null;
    return LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(path));
  }

  @Nullable
  public static JsonProperty getProperty(@NotNull PsiElement position) {
    // Passing false lets position itself count as the property. The property is returned only when
    // its direct parent is a JSON object.
    JsonProperty property = PsiTreeUtil.getParentOfType(position, JsonProperty.class, false);
    if (property != null) {
      JsonObject objectLiteralExpression = ObjectUtils.tryCast(property.getParent(), JsonObject.class);
      if (objectLiteralExpression != null) {
        return property;
      }
    }
    return null;
  }

  @Nullable
  public static PsiElement getFirstChildAsStringLiteral(@NotNull JsonProperty property) {
    // A property's first child is its key, so this returns the key only when the key is a string
    // literal.
    PsiElement firstElement = property.getFirstChild();
    if (firstElement != null && isStringLiteral(firstElement)) {
      return firstElement;
    }
    return null;
  }

  public static boolean isStringLiteral(@NotNull PsiElement element) {
    return element instanceof JsonStringLiteral;
  }

  public static boolean isArray(@NotNull PsiElement element) {
    return element instanceof JsonArray;
  }

  public static void skipOtherCompletionContributors(CompletionParameters parameters, CompletionResultSet result) {
    // Later contributors still run, but their results go to a consumer that ignores them, so none
    // of them reach this result set.
    result.runRemainingContributors(parameters, completionResult -> {
    }, true);
  }

  public static boolean projectHasConfigFiles(@NotNull Project project, @NotNull FileType type) {
    // Answers from the file-type index over project content, with library files excluded.
    return FileTypeIndex.containsFileOfType(type, JSLibraryUtil.getContentScopeWithoutLibraries(project));
  }

  @Nullable
  public static VirtualFile findDistinctConfigInContentRoots(@NotNull Project project, @NotNull Collection<String> names) {
    return findDistinctConfigInContentRoots(project, names, Conditions.alwaysTrue());
  }

  @Nullable
  public static VirtualFile findDistinctConfigInContentRoots(@NotNull Project project, @NotNull Collection<String> names,
                                                             @NotNull Condition<? super VirtualFile> filter) {
    // check for a single config in all content roots
    VirtualFile[] stopDirs = ProjectRootManager.getInstance(project).getContentRoots();

    List<VirtualFile> configs = ContainerUtil.newSmartList();
    for (VirtualFile dir : stopDirs) {
      for (String name : names) {
        VirtualFile file = dir.findChild(name);
        if (file != null && filter.value(file)) {
          configs.add(file);
        }
      }
    }

    // A result is returned only when exactly one file matched. Zero matches give null, and so do
    // two, for example two roots that each contain one of the names, or one root that contains two
    // of them.
    return configs.size() == 1 ? ContainerUtil.getFirstItem(configs) : null;
  }

  @NotNull
  public static List<VirtualFile> findAllConfigs(@NotNull Project project, @NotNull String[] filenames) {
    List<VirtualFile> result = new ArrayList<>();
    configFilesSearch(project, file -> {
      result.add(file);
      // Returning true keeps the index scan going, so every match for every name is collected.
      return true;
    }, filenames);
    return result;
  }

  public static boolean hasConfigFiles(@NotNull Project project, @NotNull String[] filenames) {
    final Ref<Boolean> ref = new Ref<>(false);
    configFilesSearch(project, file -> {
      ref.set(true);
      // Returning false ends the scan for the current name only; the loop in configFilesSearch
      // still scans the remaining names, which at most set the flag again.
      return false;
    }, filenames);
    return Boolean.TRUE.equals(ref.get());
  }

  private static void configFilesSearch(@NotNull Project project,
                                        @NotNull Processor<? super VirtualFile> processor,
                                        String[] filenames) {
    final GlobalSearchScope scope = JSLibraryUtil.getContentScopeWithoutLibraries(project);
    for (String name : filenames) {
      // Invalid items and directories are dropped before the processor sees them. Because of the
      // && short-circuit, the processor's return value only affects valid files.
      FilenameIndex.processFilesByName(
        name, false, file -> file.isValid() && !file.isDirectory() && processor.process(file.getVirtualFile()), scope, project, null
      );
    }
  }
}
