/*
 * Rewrites the type in a JSDoc tag by editing the document text directly. The element is resolved
 * again when the fix runs, and its doc comment is looked up: for a parameter this is the comment
 * of the declaring function. The first matching @param, @return/@returns or @type tag is then
 * found. The text between the tag's braces is replaced by the new type, or " {type}" is inserted
 * after the tag name when the tag has no braces. The document is committed afterwards so the PSI
 * matches the new text.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes the type a JSDoc comment gives an element: @type of a variable, @param of a parameter,
 * @return of a function.
 */
public class ChangeJSDocTypeFix implements LocalQuickFix {
  /**
   * Resolved again in applyFix; once the element is gone, the fix does nothing.
   */
  @NotNull private final SmartPsiElementPointer<JSNamedElement> myElement;
  /**
   * The type text is computed once, here, and used both in the displayed name and in the inserted
   * text.
   */
  @NotNull private final String myTypeText;

  public ChangeJSDocTypeFix(@NotNull JSNamedElement element, @NotNull JSType type) {
    myElement = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
    myTypeText = type.getTypeText(JSType.TypeTextFormat.CODE);
  }

  @NotNull
  @Override
  public String getName() {
    return "Change JSDoc type to '" + myTypeText + "'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Change JSDoc type";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSNamedElement element = myElement.getElement();
    if (element == null) return;
    final boolean isParameter = element instanceof JSParameter;
    // A parameter's JSDoc belongs to its function, so the comment is searched on the function, not
    // on the parameter.
    final PsiElement owner = isParameter ? ((JSParameter)element).getDeclaringFunction() : element;
    final PsiComment comment = owner != null ? JSDocumentationUtils.findDocComment(owner) : null;
    if (!(comment instanceof JSDocComment)) return;
    final JSDocTag tag = findTag((JSDocComment)comment, element, isParameter);
    if (tag == null) return;

    final Document document = PsiDocumentManager.getInstance(project).getDocument(comment.getContainingFile());
    if (document == null) return;
    // Pending PSI changes must be applied before editing the document text, or the two would
    // conflict; the commit at the end brings the PSI back in line.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
    final TextRange tagRange = tag.getTextRange();
    final String tagText = tag.getText();
    final int open = tagText.indexOf('{');
    final int close = open >= 0 ? tagText.indexOf('}', open) : -1;
    if (open >= 0 && close > open) {
      // For a tag "@param {string} x", open is 7 and close is 14, so offsets start+8 to start+14,
      // the word "string", are replaced.
      document.replaceString(tagRange.getStartOffset() + open + 1, tagRange.getStartOffset() + close, myTypeText);
    }
    else {
      // A tag without a type gets one after its name.
      final String name = tag.getName();
      // The offset skips the '@' and the tag name: for "@return", 1 + 6 gives start+7, which turns
      // the tag into "@return {T}".
      final int afterName = tagRange.getStartOffset() + 1 + (name != null ? name.length() : 0);
      document.insertString(afterName, " {" + myTypeText + "}");
    }
    PsiDocumentManager.getInstance(project).commitDocument(document);
  }

  @Nullable
  private static JSDocTag findTag(@NotNull JSDocComment comment, @NotNull JSNamedElement element, boolean isParameter) {
    for (JSDocTag tag : comment.getTags()) {
      final String name = tag.getName();
      if (isParameter) {
        final JSDocTagValue value = tag.getValue();
        // The regex drops a leading '[' and everything from the first '[', ']' or '=': a value
        // "[opts=5]" becomes "opts" before it is compared with the parameter name.
        if ("param".equals(name) && value != null && value.getText().trim().replaceFirst("^\\[", "").replaceAll("[\\[\\]=].*", "").trim().equals(element.getName())) {
          return tag;
        }
      }
      else if (element instanceof JSFunction) {
        // A function takes the first @return or @returns tag, whichever comes first.
        if ("return".equals(name) || "returns".equals(name)) return tag;
      }
      else if ("type".equals(name)) {
        // Any other element takes the first @type tag.
        return tag;
      }
    }
    // With no matching tag, applyFix returns without editing.
    return null;
  }
}
