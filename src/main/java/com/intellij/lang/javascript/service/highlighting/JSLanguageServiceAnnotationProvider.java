/*
 * Turns the results a JavaScript language service returns for a file into editor annotations, and
 * reports the error-category ones to WolfTheProblemSolver for that file. apply keeps only results
 * whose absolute path matches the file's plain or canonical path. It resolves each one to a PSI
 * element or text range through JSLanguageServiceUtil.getElementInfo. registerAnnotation then
 * builds the annotation with its severity, highlight type, end-of-line flag, service fixes and
 * tooltip. Errors collected during the loop become the file's reported problem list at the end.
 */
package com.intellij.lang.javascript.service.highlighting;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.problems.ProblemImpl;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.problems.Problem;
import com.intellij.problems.WolfTheProblemSolver;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceAnnotationProvider {

  public void apply(@NotNull final PsiFile file,
                    @Nullable final List<JSAnnotationError> annotationResult,
                    @NotNull final AnnotationHolder holder,
                    @NotNull final JSLanguageService languageService) {
    // A null list changes nothing, not even the problem list, whereas an empty list runs through
    // and reports an empty problem list.
    if (annotationResult == null) {
      return;
    }
    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return;
    }
    final Project project = file.getProject();
    final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    // Without a document no offsets can be mapped, so problems reported earlier for the file are
    // cleared instead of being left stale.
    if (document == null) {
      WolfTheProblemSolver.getInstance(project).clearProblems(virtualFile);
      return;
    }
    final List<HighlightInfo> errorHighlightInfos = new ArrayList<>();
    final String simplePath = virtualFile.getPath();
    final String canonicalPath = virtualFile.getCanonicalPath();
    // A result may belong to another file, so it is compared with both the plain and the canonical
    // path; a file reached through a symlink still matches.
    for (JSAnnotationError result : annotationResult) {
      final String annotationFilePath = result.getAbsoluteFilePath();
      if (StringUtil.isEmpty(annotationFilePath) ||
          (!FileUtil.pathsEqual(annotationFilePath, simplePath) && !FileUtil.pathsEqual(annotationFilePath, canonicalPath))) {
        continue;
      }
      // Each result is isolated: if one fails to resolve or annotate, it is logged at debug level
      // and the rest are still applied.
      try {
        final JSLanguageServiceUtil.PsiElementInfo info = JSLanguageServiceUtil.getElementInfo(file, document, result);
        if (info == null) {
          continue;
        }
        final PsiElement element = info.getElement();
        TextRange range = info.getRange();
        // An annotation needs somewhere to sit, so a result with neither element nor range is
        // skipped.
        if (element == null && range == null) {
          continue;
        }
        final Annotation annotation = registerAnnotation(file, result, element, range, holder, languageService, document);
        // Only the "error" category becomes a problem; other categories are shown in the editor
        // but not reported.
        if (isError(result)) {
          errorHighlightInfos.add(HighlightInfo.fromAnnotation(annotation));
        }
      } catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.debug(e.getMessage(), e);
      }
    }
    List<Problem> problems = ContainerUtil.map(errorHighlightInfos, highlightInfo -> new ProblemImpl(virtualFile, highlightInfo, true));
    WolfTheProblemSolver.getInstance(project).reportProblems(virtualFile, problems);
  }

  @NotNull
  private static Annotation registerAnnotation(@NotNull PsiFile file,
                                               @NotNull JSAnnotationError result,
                                               @Nullable PsiElement element,
                                               @Nullable TextRange range,
                                               @NotNull AnnotationHolder holder,
                                               @NotNull JSLanguageService languageService,
                                               @NotNull Document document) {
    // Guaranteed by apply, which skips results lacking both; the element is then used only for its
    // range and for fixes.
    assert (element != null || range != null);
    final String message = result.getDescription();
    // An explicit range wins over the element's own range.
    if (range == null) {
      range = element.getTextRange();
    }
    final Annotation annotation = holder.createAnnotation(result.getSeverity(), range, message);
    final ProblemHighlightType type = result.getHighlightType();
    if (type != null) {
      annotation.setHighlightType(type);
    }
    annotation.setAfterEndOfLine(isAnnotationAtEndOfLine(annotation, document));

    // The element passed here may be null when only a range was resolved.
    final Collection<? extends IntentionAction> fixes = languageService.getServiceFixes(file, element, result);
    fixes.forEach(annotation::registerFix);

    final String tooltip = result.getTooltipText();
    if (tooltip != null) {
      annotation.setTooltip(tooltip);
    }

    return annotation;
  }

  /**
   * True when the annotation starts at or past the document end, or starts on a newline and spans
   * at most that one character. For the text "ab\n" (length 3): start 3 gives true, start 2 with
   * end 2 or 3 gives true, and start 1 gives false.
   */
  private static boolean isAnnotationAtEndOfLine(@NotNull Annotation annotation, @NotNull Document document) {
    int startOffset = annotation.getStartOffset();
    int endOffset = annotation.getEndOffset();
    if (startOffset >= document.getTextLength()) {
      return true;
    }
    return document.getImmutableCharSequence().charAt(startOffset) == '\n'
           && (startOffset == endOffset || endOffset == startOffset + 1);
  }

  private static boolean isError(@NotNull JSAnnotationError result) {
    // The comparison ignores case, and a null category gives false.
    return "error".equalsIgnoreCase(result.getCategory());
  }
}
