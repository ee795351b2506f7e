/*
 * Static helpers for the TypeScript compiler. They derive config ids from config file paths, look
 * up the config that covers a file, and resolve the compile scope named in the settings. After a
 * compile, `processEmitFilesAfterCompiling` reads a JSON array of emitted paths,
 * `jsonArrayToStringArray` turns it into strings, and `refreshFiles` finds those files on a pooled
 * thread, marks them as generated and refreshes them in the VFS.
 */
package com.intellij.lang.typescript.compiler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.ide.util.scopeChooser.ScopeChooserUtils;
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigFileType;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompilerConfigUtil {


  /**
   * Both overloads use the config file's path as the id, so a config and its file give the same
   * id.
   */
  @NotNull
  public static String getConfigIdByConfig(@NotNull final TypeScriptConfig config) {
    return getConfigIdByConfig(config.getConfigFile());
  }

  public static String getConfigIdByConfig(@NotNull VirtualFile file) {
    return JSHighlightingInfoBuilder.toPath(file);
  }

  @Nullable
  public static String getConfigIdForFile(@Nullable Project project, @NotNull VirtualFile file) {
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(project, file);
    return config == null ? null : getConfigIdByConfig(config);
  }

  public static boolean isConfig(FileType fileType) {
    return fileType instanceof TypeScriptConfigFileType;
  }

  @Nullable
  public static TypeScriptConfig getConfigForFile(@Nullable Project project, @NotNull VirtualFile file) {
    return TypeScriptConfigUtil.getConfigForFile(project, file);
  }

  @Nullable
  public static String normalizeNameAndPath(@NotNull VirtualFile name) {
    return JSLanguageServiceUtil.normalizeNameAndPath(name);
  }

  /**
   * Returns at once; the lookup and refresh run later on a pooled thread.
   */
  public static void refreshFiles(@NotNull final Project project, @NotNull final Collection<String> files) {
    final Runnable refresh = () -> {
        // Paths are resolved inside a read action; a disposed project yields an empty list, so
        // nothing is refreshed.
        final Collection<VirtualFile> result = ReadAction.compute(() -> {
          if (project.isDisposed()) {
            return ContainerUtil.emptyList();
          }
          // A set, so several outputs that fall back to the same parent directory refresh it only
          // once.
          Set<VirtualFile> dirtyFiles = new HashSet<>();
          for (String file : files) {
            // Separators are normalized first, e.g. "C:\out\a.js" becomes "C:/out/a.js" before the
            // lookup.
            file = FileUtil.toSystemIndependentName(file);
            VirtualFile vFile = LocalFileSystem.getInstance().findFileByPath(file);
            if (vFile != null) {
              dirtyFiles.add(vFile);
            } else {
              // A newly emitted file may not be in the VFS yet; for "/p/out/a.js" this falls back
              // to "/p/out", and refreshing that directory picks the file up.
              final String parent = VfsUtil.getParentDir(file);
              // A path with no parent is skipped.
              if (StringUtil.isEmpty(parent)) {
                continue;
              }
              vFile = LocalFileSystem.getInstance().findFileByPath(parent);
              if (vFile != null) {
                dirtyFiles.add(vFile);
              }
            }
          }

          for (VirtualFile file : dirtyFiles) {
            // Only regular files are marked as generated; directories added by the fallback stay
            // unmarked.
            if (!file.isDirectory() && !Boolean.TRUE.equals(file.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER))) {
              file.putUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER, Boolean.TRUE);
            }
          }

          return dirtyFiles;
        });
        if (result.isEmpty()) {
          return;
        }
        // Synchronous on the pooled thread, recursive and reloading children, so new files under a
        // fallback directory are found.
        VfsUtil.markDirtyAndRefresh(false, true, true, VfsUtilCore.toVirtualFileArray(result));
    };
    ApplicationManager.getApplication().executeOnPooledThread(refresh);
  }


  /**
   * Compiler command-line flag for source map output.
   */
  public static final String SOURCE_MAP = "--sourceMap"; //$NON-NLS-1$

  public static void processEmitFilesAfterCompiling(@NotNull Project project, @NotNull JsonObject objectWithFiles, @NotNull String fieldName) {
    JsonElement emitFiles = objectWithFiles.get(fieldName);
    // A missing field means nothing was emitted, so no refresh runs.
    if (emitFiles != null) {
      assert emitFiles.isJsonArray();
      List<String> files = jsonArrayToStringArray(emitFiles);
      // An empty array schedules no background task.
      if (files.isEmpty()) return;

      refreshFiles(project, files);
    }
  }

  @NotNull
  public static List<String> jsonArrayToStringArray(JsonElement jsonElement) {
    // Reads each element with `getAsString`; e.g. ["a.js","a.js.map"] gives a two-element list in
    // the same order.
    return ContainerUtil.map(ContainerUtil.newArrayList(jsonElement.getAsJsonArray()), JsonElement::getAsString);
  }


  @NotNull
  public static GlobalSearchScope getCompileScope(@NotNull Project project){
    // The scope name comes from the project's compiler settings and is resolved by name each time
    // this is called.
    String scopeName = TypeScriptCompilerSettings.getSettings(project).getScopeName();
    return ScopeChooserUtils.findScopeByName(project, scopeName);
  }

}
