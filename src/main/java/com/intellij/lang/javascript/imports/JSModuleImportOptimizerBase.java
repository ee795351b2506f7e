/*
 * Base for import optimizers that rewrite module imports. Subclasses report, per module, the new
 * import texts, an anchor and the old import elements, and this class turns them into an edit.
 * processFile does the analysis eagerly and returns a runnable. When run, it commits the document,
 * inserts new imports at each anchor and deletes old ones together with their attached comments.
 * It then runs all collected format fixers at once.
 */
package com.intellij.lang.javascript.imports;

import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSModuleImportOptimizerBase implements ImportOptimizer {

  @NotNull
  public abstract Collection<UnusedModuleInfo> getModulesInfo(PsiFile file);

  /**
   * Default applicability: the dialect must support import declarations and must not be Flow,
   * which FlowImportOptimizer handles by overriding this check.
   */
  protected boolean checkDialect(@Nullable DialectOptionHolder dialect) {
    return dialect != null &&
           dialect.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS) &&
           !dialect.isFlow;
  }

  @NotNull
  @Override
  public Runnable processFile(PsiFile file) {
    // Both early exits return the shared no-op runnable, so nothing is edited when optimization is
    // unavailable or no module needs changes.
    if (!JSOptimizeImportUtil.isAvailable(file)) {
      return EmptyRunnable.INSTANCE;
    }

    final Collection<UnusedModuleInfo> modulesInfo = getModulesInfo(file);

    if (modulesInfo.isEmpty()) {
      return EmptyRunnable.INSTANCE;
    }

    final Runnable runnable = () -> {
      PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
      final Document document = manager.getDocument(file);
      if (document != null) {
        // Committing first brings the PSI up to date with pending document changes before it is
        // modified.
        manager.commitDocument(document);
      }
      final Project project = file.getProject();
      // Modules that return no fixer are dropped. Formatting runs only after every module has been
      // edited.
      final List<FormatFixer> fixers = ContainerUtil.mapNotNull(modulesInfo, unusedModuleInfo -> processModule(project, document, unusedModuleInfo));
      FormatFixer.fixAll(fixers);
    };
    return runnable;
  }

  @Nullable
  private static FormatFixer processModule(@NotNull Project project, @Nullable Document document, @NotNull UnusedModuleInfo info) {
    final List<PsiElement> oldImports = info.getOldImports();
    // Comment positions are recorded before any insertion or deletion, while the old imports are
    // still in place.
    final Map<PsiElement, JSOptimizeImportUtil.CommentHolder> comments = getCommentInfos(document, oldImports);

    final List<String> importTexts = info.getImportTexts();
    PsiElement anchor = info.getAnchor();
    // Without an anchor the module is skipped entirely and its old imports stay untouched.
    if (anchor == null) {
      return null;
    }

    FormatFixer formatFixer = null;
    // New imports are inserted before old ones are removed; with no texts the old imports are only
    // deleted.
    if (!importTexts.isEmpty()) {
      formatFixer = JSOptimizeImportUtil.addNewImportTexts(importTexts, project, document, anchor);
    }
    removeOldImports(oldImports, comments);
    return formatFixer;
  }

  private static void removeOldImports(@NotNull List<PsiElement> oldImports, @NotNull Map<PsiElement, JSOptimizeImportUtil.CommentHolder> commentInfos) {
    for (int i = 0; i < oldImports.size(); i++) {
      final boolean firstImport = i == 0;
      final PsiElement declaration = oldImports.get(i);
      // The map was built from this same list, so every declaration has an entry here.
      final JSOptimizeImportUtil.CommentHolder commentInfo = commentInfos.get(declaration);
      final List<PsiElement> prevComments = commentInfo.prevComments;
      final PsiElement lineComment = commentInfo.lineComment;
      final boolean hasPrevComments = prevComments.size() > 0;
      // The range runs from the first preceding comment, or the declaration, to the trailing line
      // comment, or the declaration; with no comments both ends are the declaration itself.
      final PsiElement firstCommentElement = hasPrevComments ? prevComments.get(0) : declaration;
      final PsiElement lastCommentElement = lineComment != null ? lineComment : declaration;
      // The last argument is false only for the first old import.
      JSOptimizeImportUtil.deleteSiblingWhitespaceBetweenImports(firstCommentElement, lastCommentElement, !firstImport);
      if (!hasPrevComments && lineComment == null) {
        declaration.delete();
      }
      else {
        declaration.getParent().deleteChildRange(firstCommentElement, lastCommentElement);
      }
    }
  }

  @NotNull
  private static HashMap<PsiElement, JSOptimizeImportUtil.CommentHolder> getCommentInfos(@Nullable Document document,
                                                                                        @NotNull List<PsiElement> imports) {
    final HashMap<PsiElement, JSOptimizeImportUtil.CommentHolder> result = new HashMap<>();
    for (PsiElement anImport : imports) {
      result.put(anImport,
                 new JSOptimizeImportUtil.CommentHolder(JSOptimizeImportUtil.getPrevComments(document, anImport),
                                             JSOptimizeImportUtil.getLineComment(document, anImport)));
    }
    return result;
  }

  /**
   * Describes one module's rewrite: replacement import texts to insert at the anchor and the
   * existing import elements to delete.
   */
  public interface UnusedModuleInfo {

    @NotNull
    List<String> getImportTexts();

    @Nullable
    PsiElement getAnchor();

    @NotNull
    List<PsiElement> getOldImports();
  }
}
