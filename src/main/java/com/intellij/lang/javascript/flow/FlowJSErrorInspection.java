/*
 * Gets type errors for a Flow-annotated file from the Flow server and registers them as problems.
 * It does this only in batch runs, since the on-the-fly visitor is empty. The visitor finds the
 * file's server service and document, builds highlighting info that includes unsaved files, and
 * blocks until the server's highlight future completes. reportErrors then keeps only errors whose
 * path matches this file and converts each one into a PSI element and text range. Suppression is
 * switched off entirely: no suppress actions are offered and nothing counts as suppressed.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.codeInspection.CustomSuppressableInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.ex.PairedUnfairLocalInspectionTool;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSFileHighlightingInfo;
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSErrorInspection extends JSInspection implements CustomSuppressableInspectionTool, PairedUnfairLocalInspectionTool {
  @NotNull
  @Override
  public SuppressQuickFix[] getBatchSuppressActions(@Nullable PsiElement element) {
    // An empty array rather than null satisfies the @NotNull contract while offering no batch
    // suppression.
    SuppressQuickFix[] fixs = SuppressQuickFix.EMPTY_ARRAY;

    return fixs;
  }

  @Nullable
  @Override
  public SuppressIntentionAction[] getSuppressActions(@Nullable PsiElement element) {
    return SuppressIntentionAction.EMPTY_ARRAY;
  }

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element) {
    // Always false, so suppression comments in the source never hide a Flow error.
    return false;
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {
    // In editor highlighting the visitor does nothing, so the server is only queried during batch
    // inspection runs.
    if (myOnTheFly) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    PsiElementVisitor visitor = new PsiElementVisitor() {
      @Override
      public void visitFile(PsiFile file) {
        FlowJSServerService service = FlowJSServerManager.getService(file);

        if (service == null) {
          return;
        }

        if (!FlowJSAnnotation.hasFlowAnnotation(file)) {
          return;
        }

        Document document = PsiDocumentManager.getInstance(file.getProject())
                .getDocument(file);

        if (document == null) {
          return;
        }

        // Unsaved editor contents are included so the server checks what the user currently sees,
        // limited to the files the service's filter accepts.
        JSFileHighlightingInfo info = JSHighlightingInfoBuilder
                .createInfoWithUnSavedFiles(file.getProject(), file.getVirtualFile(), service.getAcceptableFilesFilter());

        Future<List<JSAnnotationError>> highlight = service.highlight(file, info);

        // This blocks the inspection thread until the server answers. When it yields null, nothing
        // is reported for the file.
        List<JSAnnotationError> errors = JSLanguageServiceUtil.awaitFuture(highlight);

        if (errors != null) {
          reportErrors(errors, file, document, holder);
        }

        // Delegates to the base visitor only after reporting, so the file's own problems are
        // registered first.
        super.visitFile(file);
      }
    };

    return visitor;
  }

  @NotNull
  @Override
  public String getInspectionForBatchShortName() {
    // Reuses the inspection's own short name as its batch name.
    String shortName = getShortName();

    return shortName;
  }

  public static void reportErrors(@NotNull List<? extends JSAnnotationError> annotationResult,
                                  @NotNull PsiFile file,
                                  @NotNull Document document,
                                  @NotNull ProblemsHolder holder) {
    // The path is taken once from the view provider's virtual file and compared with every error.
    VirtualFile virtualFile = file.getViewProvider().getVirtualFile();

    for (JSAnnotationError result : annotationResult) {
      // Errors with no path, or with a path for another file, are skipped. For example, while
      // checking /p/a.js, an error reported for /p/b.js is ignored. FileUtil.pathsEqual respects
      // the file system's case sensitivity.
      if (StringUtil.isEmpty(result.getAbsoluteFilePath())
          || !FileUtil.pathsEqual(result.getAbsoluteFilePath(), virtualFile.getCanonicalPath())) {
        continue;
      }

      // Converts the error's position into a PSI element and range within the document. A null
      // result means it could not be placed, and the error is dropped.
      JSLanguageServiceUtil.PsiElementInfo info = JSLanguageServiceUtil.getElementInfo(file, document, result);

      if (info != null) {
        PsiElement element = info.getElement();

        // When no specific element is found, the problem is attached to the file itself with the
        // given range.
        holder.registerProblem(element != null ? element : file, info.getRange(), result.getDescription());
      }
    }
  }
}
