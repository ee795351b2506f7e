/*
 * Reports accessibility errors found while resolving references in TypeScript code, through a
 * reference-inspection visitor. createVisitor asks the file's TypeScriptAnnotatorCheckerProvider
 * how to proceed; in a batch run where that provider skips errors, it returns a visitor that
 * reports nothing. Otherwise it wraps the holder in a reporter adapter whose accessibility hook
 * registers problems with their fixes. The provider supplies the reporter built from that adapter,
 * and the reporter drives a TypeScriptReferenceInspectionVisitor. Only the accessibility hook is
 * overridden here.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporter;
import com.intellij.lang.javascript.validation.JSReferenceInspectionProblemReporterAdapter;
import com.intellij.lang.javascript.validation.TypeScriptReferenceInspectionVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptAccessibilityCheckInspection extends JSInspection {

  @NotNull
  @Override
  public String getDisplayName() {
    String message = JSBundle.message("js.accessibility.check.inspection.name");
    if (message == null) {
      reportNull(0);
    }
    return message;
  }

  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    HighlightDisplayLevel weakWarning = HighlightDisplayLevel.WEAK_WARNING;
    if (weakWarning == null) {
      reportNull(1);
    }
    return weakWarning;
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    if (holder == null) {
      reportNull(2);
    }
    if (session == null) {
      reportNull(3);
    }
    // The provider is picked per file and decides both whether errors are skipped and which
    // reporter is used.
    final TypeScriptAnnotatorCheckerProvider checkerProvider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(holder.getFile());
    // Only batch runs are short-circuited; on-the-fly highlighting builds the full visitor even
    // when the provider skips errors.
    if (!holder.isOnTheFly() && checkerProvider.skipErrors()) {
      // A plain JSElementVisitor with no overrides, so this file yields no problems.
      final PsiElementVisitor result = new JSElementVisitor();
      if (result == null) {
        reportNull(4);
      }
      return result;
    }

    final JSReferenceInspectionProblemReporter reporter = checkerProvider.getReferenceInspectionProblemReporter(
      new JSReferenceInspectionProblemReporterAdapter(holder) {

        @Override
        public void reportAccessibilityError(@NotNull PsiElement element,
                                             ProblemHighlightType highlightType,
                                             @NotNull String message,
                                             @NotNull List<LocalQuickFix> fixes) {
          // registerFixes comes from the adapter and turns the fix list into the array passed to
          // the holder.
          LocalQuickFix[] localQuickFixes = registerFixes(element, fixes);
          // A null highlight type falls back to LIKE_UNKNOWN_SYMBOL, so the element is highlighted
          // like an unresolved name.
          if (highlightType == null) highlightType = ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
          // The null argument is the range within the element, so the whole element is
          // highlighted.
          holder.registerProblem(element, message, highlightType, null, localQuickFixes);
        }
      });
    final PsiElementVisitor result = new TypeScriptReferenceInspectionVisitor(reporter);
    if (result == null) {
      reportNull(5);
    }
    return result;
  }

  /**
   * Indices 0, 1, 4 and 5 are the non-null returns of getDisplayName, getDefaultLevel and the two
   * returns of createVisitor, thrown as IllegalStateException. Indices 2 and 3 are the holder and
   * session arguments of createVisitor, thrown as IllegalArgumentException.
   */
  private static void reportNull(int n) {
    String format;
    switch (n) {
      default:
        format = "@NotNull method %s.%s must not return null";
        break;
      case 2:
      case 3:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    Object[] args;
    switch (n) {
      default:
        args = new Object[2];
        break;
      case 2:
      case 3:
        args = new Object[3];
        break;
    }
    switch (n) {
      default:
        args[0] = "com/intellij/lang/typescript/inspections/TypeScriptAccessibilityCheckInspection";
        break;
      case 2:
        args[0] = "holder";
        break;
      case 3:
        args[0] = "session";
        break;
    }
    switch (n) {
      default:
        args[1] = "getDisplayName";
        break;
      case 1:
        args[1] = "getDefaultLevel";
        break;
      case 2:
      case 3:
        args[1] = "com/intellij/lang/typescript/inspections/TypeScriptAccessibilityCheckInspection";
        break;
      case 4:
      case 5:
        args[1] = "createVisitor";
        break;
    }
    switch (n) {
      default:
        break;
      case 2:
      case 3:
        args[2] = "createVisitor";
        break;
    }
    String exceptionMessage = String.format(format, args);
    switch (n) {
      default:
        throw new IllegalStateException(exceptionMessage);
      case 2:
      case 3:
        throw new IllegalArgumentException(exceptionMessage);
    }
  }
}
