/*
 * Runs a Flow coverage check on a whole file and reports what the Flow server returns as problems.
 * The visitor only does this for files that have a Flow server service and carry the Flow
 * annotation. Each problem is placed by the shared FlowJSErrorInspection.reportErrors, so coverage
 * results and type errors map onto the source the same way.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FlowJSCoverageInspection extends LocalInspectionTool {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PsiElementVisitor visitor = new PsiElementVisitor() {
      @Override
      public void visitFile(PsiFile file) {
        FlowJSServerService serverService = FlowJSServerManager.getService(file);

        // With no service for this file there is no server to ask, so the file is skipped
        // silently.
        if (serverService == null) {
          return;
        }

        if (!FlowJSAnnotation.hasFlowAnnotation(file)) {
          return;
        }

        List<JSAnnotationError> errors = serverService.getCoverageOfFile(file);

        // An empty list means nothing to report, so the document lookup is skipped.
        if (!errors.isEmpty()) {
          Document document = PsiDocumentManager.getInstance(file.getProject())
                  .getDocument(file);

          if (document == null) {
            return;
          }

          VirtualFile virtualFile = file.getVirtualFile();

          // Returns early when the PSI file has no backing virtual file, so reportErrors, which
          // compares paths against the file's canonical path, is only reached with one.
          if (virtualFile == null) {
            return;
          }

          FlowJSErrorInspection.reportErrors(errors, file, document, holder);
        }
      }
    };

    return visitor;
  }
}
