/*
 * Reports accessibility errors found by the JavaScript reference visitor and offers a quick fix
 * that rewrites the visibility tag in a JSDoc comment. The inspection builds no checks of its own.
 * It wraps the problem holder in a reporter adapter and lets the shared reference visitor drive
 * the analysis. Only accessibility reports pass through the override here, where they are
 * registered with their fixes.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.validation.JSReferenceInspectionVisitor;
import com.intellij.lang.javascript.validation.JavaScriptReferenceInspectionProblemReporterAdapter;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAccessibilityCheckInspection  extends JSInspection {
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.accessibility.check.inspection.name");
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    // The returned visitor is the reference visitor itself; problems flow out only through the
    // adapter's reporting callbacks.
    JSReferenceInspectionVisitor delegate = new JSReferenceInspectionVisitor(new JavaScriptReferenceInspectionProblemReporterAdapter(holder) {
      @Override
      public void reportAccessibilityError(@NotNull final PsiElement element, ProblemHighlightType type, @NotNull String message, @NotNull List<LocalQuickFix> fixes) {
        LocalQuickFix[] registeredFixes = registerFixes(element, fixes);
        // A null highlight type falls back to LIKE_UNKNOWN_SYMBOL, so every accessibility report
        // is still shown.
        holder.registerProblem(element, message, type != null ? type : ProblemHighlightType.LIKE_UNKNOWN_SYMBOL, null, registeredFixes);
      }
    });
    return delegate;
  }

  /**
   * Edits the document text of the doc comment tied to the start element, rather than building a
   * new PSI tag.
   */
  public static class SetJSDocElementVisibilityFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    /**
     * A value for which getJSDocVisibilityKeyword returns null means the tag is removed, not
     * rewritten.
     */
    private final JSAttributeList.AccessType myNewVisibility;

    public SetJSDocElementVisibilityFix(@NotNull PsiElement element, final JSAttributeList.AccessType newVisibility) {
      super(element);
      myNewVisibility = newVisibility;
    }

    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // No edit happens when the found comment is not a JSDoc comment or has no visibility tag.
      PsiComment element = JSDocumentationUtils.findDocComment(startElement);

      if (element instanceof JSDocComment) {
        for (JSDocTag jsDocTag : ((JSDocComment)element).getTags()) {
          String tagName = jsDocTag.getName();

          // Only the first tag named private, protected or public is handled; the break also
          // applies when no document is available.
          if ("private".equals(tagName) || "protected".equals(tagName) || "public".equals(tagName)) {
            final Document document =
              PsiDocumentManager.getInstance(project).getDocument(element.getContainingFile());
            if (document != null) {
              final String newVisibility = JSVisibilityUtil.getJSDocVisibilityKeyword(myNewVisibility);
              if (newVisibility != null) {
                // Offsets come from the PSI before editing; this is safe because only this one
                // edit happens before the loop ends. For example, a protected tag with new keyword
                // private becomes "@private" over the same range.
                document.replaceString(jsDocTag.getTextRange().getStartOffset(), jsDocTag.getTextRange().getEndOffset(),
                                       "@" + newVisibility);
              }
              else {
                document.deleteString(jsDocTag.getTextRange().getStartOffset(), jsDocTag.getTextRange().getEndOffset());
              }
              // Committing brings the PSI back in line with the edited text.
              PsiDocumentManager.getInstance(project).commitDocument(document);
            }
            break;
          }
        }
      }
    }

    @NotNull
    public String getText() {
      PsiElement element = getStartElement();
      // Falls back to the word "element" for unnamed targets and to "default" when the visibility
      // has no keyword, so the message always gets both arguments.
      String name = element instanceof JSNamedElement ? ((JSNamedElement)element).getName() : "element";
      String visibility =  JSVisibilityUtil.getJSDocVisibilityKeyword(myNewVisibility);
      if (visibility == null) visibility = "default";
      
      return JSBundle.message("javascript.fix.set.element.visibility", name, visibility);
    }

    @NotNull
    public String getFamilyName() {
      return JSBundle.message("javascript.fix.visibility.family");
    }
  }
}
