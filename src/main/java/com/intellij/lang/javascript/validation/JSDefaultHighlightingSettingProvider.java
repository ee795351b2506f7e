/*
 * Chooses a default highlighting level for JavaScript and TypeScript files, and returns null where
 * it has no opinion: other file types, the default project, invalid files, and ordinary project
 * content. Files that are oversized, minified, outside project content or given an explicit state
 * by the library manager are downgraded.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInsight.daemon.impl.analysis.DefaultHighlightingSettingProvider;
import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSMinifiedFileUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThreeState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDefaultHighlightingSettingProvider extends DefaultHighlightingSettingProvider {
  @Override
  public @Nullable FileHighlightingSetting getDefaultSetting(@NotNull Project project, @NotNull VirtualFile file) {
    final FileType type = file.getFileType();

    final boolean isJavaScript = DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type);
    // A file type that appears in both sets is treated as JavaScript.
    final boolean isTypeScript = !isJavaScript && TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(type);
    if (!isJavaScript && !isTypeScript) return null;
    if (project.isDefault()) return null;
    if (!file.isValid()) return null;

    // Skipping means skipping all highlighting for JavaScript but only inspections for TypeScript.
    final FileHighlightingSetting skipHighlighting = isTypeScript ? FileHighlightingSetting.SKIP_INSPECTION : FileHighlightingSetting.SKIP_HIGHLIGHTING;
    if (BaseJSSymbolProcessor.isTooBigForHighlighting(file)) {
      return skipHighlighting;
    }

    // An explicit state from the library manager overrides the minified and content checks. YES
    // downgrades like the other skips, while NO drops only inspections for both languages.
    final ThreeState explicitlyCompact = JSLibraryManager.getInstance(project).getFileState(file);
    if (explicitlyCompact == ThreeState.YES) return skipHighlighting;
    if (explicitlyCompact == ThreeState.NO) return FileHighlightingSetting.SKIP_INSPECTION;

    if (JSMinifiedFileUtil.isFileContentMinified(file)) return skipHighlighting;

    if (!ProjectRootManager.getInstance(project).getFileIndex().isInContent(file)) return skipHighlighting;

    return null;
  }
}
