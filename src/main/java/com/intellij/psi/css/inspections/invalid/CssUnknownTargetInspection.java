/*
 * Reports unresolved file and URL references in CSS strings and in url() values that are not
 * strings. The visitor feeds each such element to processElement. That method reports the file
 * references kept by findUnresolvedFileReferences, as weak warnings when soft and normal problems
 * otherwise. It then reports any URL reference that resolves to nothing as a weak warning.
 */
package com.intellij.psi.css.inspections.invalid;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssString;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.css.inspections.CssBaseInspection;
import com.intellij.psi.css.resolve.UrlReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.PsiFileReference;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class CssUnknownTargetInspection extends CssBaseInspection {

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return CssBundle.message("css.inspections.unknown.target");
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new CssElementVisitor() {

      @Override
      public void visitCssString(CssString string) {
        processElement(string, holder);
      }

      @Override
      public void visitCssUri(CssUri uri) {
        final PsiElement value = uri.getValueElement();

        // String values are skipped here because strings are handled by visitCssString.
        if (value != null && !(value instanceof CssString)) {
          processElement(value, holder);
        }
      }
    };
  }

  private static void processElement(@NotNull final PsiElement element, final ProblemsHolder holder) {
    // Invalid elements and those containing template-language fragments are not checked, since
    // their text is not plain CSS.
    if (!element.isValid() || PsiTreeUtil.getChildOfType(element, OuterLanguageElement.class) != null) {
      return;
    }

    final PsiReference[] refs = element.getReferences();
    for (PsiFileReference ref : findUnresolvedFileReferences(refs)) {
      registerProblem(holder, ref, ref.isSoft() ? ProblemHighlightType.WEAK_WARNING : ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }

    for (PsiReference ref : refs) {
      if (ref instanceof UrlReference) {
        PsiElement resolved = ref.resolve();
        if (resolved == null) {
          registerProblem(holder, ref, ProblemHighlightType.WEAK_WARNING);
        }
      }
    }
  }

  private static void registerProblem(ProblemsHolder holder, PsiReference ref, ProblemHighlightType highlightType) {
    // The message text comes from the holder's standard unresolved-reference wording, and the
    // problem is placed on the reference's range.
    final String errorMessage = ProblemsHolder.unresolvedReferenceMessage(ref);
    holder.registerProblem(ref, errorMessage, highlightType);
  }

  private static Collection<PsiFileReference> findUnresolvedFileReferences(final PsiReference[] refs) {
    // Keeps at most one unresolved reference per text range, and none for a range where any file
    // reference resolves.
    final Map<TextRange, PsiFileReference> rangeToReferenceMap = new HashMap<>();
    final Set<TextRange> rangesOfResolvedReferences = new HashSet<>();
    for (PsiReference ref : refs) {
      if (ref instanceof PsiFileReference) {
        TextRange textRange = ref.getRangeInElement();
        // a leading '~' on the first path segment is skipped when comparing ranges
        if (ref instanceof FileReference && ((FileReference)ref).getIndex() == 0 && ((FileReference)ref).getText().startsWith("~")) {
          // For example, a first segment "~lib" with range 0 to 4 is keyed as 1 to 4.
          textRange = TextRange.create(textRange.getStartOffset() + 1, textRange.getEndOffset());
        }

        if (((PsiFileReference)ref).multiResolve(false).length > 0) {
          rangesOfResolvedReferences.add(textRange);
          // A resolving reference also drops an unresolved one seen earlier at the same range; the
          // contains check below covers unresolved ones seen later.
          rangeToReferenceMap.remove(textRange);
        }
        else {
          if (!rangesOfResolvedReferences.contains(textRange) &&
              (!ref.isSoft() || !rangeToReferenceMap.containsKey(textRange))) {
            rangeToReferenceMap.put(textRange, (PsiFileReference)ref);
          }
        }
      }
    }

    return rangeToReferenceMap.values();
  }
}
