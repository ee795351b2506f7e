// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The import optimizers registered per language ({@code lang.importOptimizer}).
 */
public final class LanguageImportStatements extends LanguageExtension<ImportOptimizer> {
  public static final LanguageImportStatements INSTANCE = new LanguageImportStatements();

  private LanguageImportStatements() {
    super("com.intellij.lang.importOptimizer");
  }

  /** The optimizers of the file's languages that support the file. */
  @NotNull
  public Set<ImportOptimizer> forFile(@NotNull PsiFile file) {
    Set<ImportOptimizer> result = new LinkedHashSet<>();
    for (PsiFile root : file.getViewProvider().getAllFiles()) {
      for (ImportOptimizer optimizer : allForLanguage(root.getLanguage())) {
        if (optimizer.supports(root)) result.add(optimizer);
      }
    }
    return result;
  }
}
