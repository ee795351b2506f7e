/*
 * Reports file path references in JavaScript string literals and ES6 from-clauses that resolve to
 * nothing. The visitor passes each such element to checkReferences, which uses acceptsReference to
 * drop references that this inspection does not handle. checkReferences groups the accepted
 * references by text range. Any non-soft reference that resolves clears its range, and when
 * complex cases are ignored, soft references only decide afterwards whether an unresolved range is
 * still reported. The myIgnoreComplexCases flag is tied to the options checkbox through its field
 * name.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.util.containers.MultiMap;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSFileReferencesInspection extends JSInspection {
  /**
   * The options panel binds to this exact field name, so renaming it breaks the setting; when
   * true, soft references are never reported themselves and only excuse unresolved ones on the
   * same range.
   */
  public boolean myIgnoreComplexCases = true;

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.file.references.inspection.name");
  }

  public JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JSBundle.message("js.file.references.inspection.ignore.complex.cases"),
                                                           this, "myIgnoreComplexCases");
  }

  public static boolean acceptsReference(final @NotNull FileReference reference) {
    PsiElement element = reference.getElement();
    // For references inside a comment, the dialect is taken from the comment's parent.
    PsiElement anchor = element instanceof PsiComment ? element.getParent() : element;
    DialectOptionHolder dialectHolder = DialectDetector.dialectOfElement(anchor);
    // Elements with no detectable dialect are never checked.
    if (dialectHolder == null) return false;

    // In TypeScript, comments, from-clauses, dynamic import arguments, import and export
    // specifiers, external module references and literal module augmentation names are all
    // excluded.
    if (dialectHolder.isTypeScript) {
      if (element instanceof ES6FromClause ||
          element instanceof PsiComment ||
          element.getParent() instanceof ES6ImportCall ||
          element instanceof ES6ImportExportSpecifier ||
          element instanceof TypeScriptExternalModuleReference) {
        return false;
      }
      if (TypeScriptPsiUtil.isLiteralModuleAugmentationName(element)) return false;
    }
    // Anything that passes the filters above is accepted unless its dialect is flagged as ECMA4.
    return !dialectHolder.isECMA4;
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSLiteralExpression(@NotNull JSLiteralExpression node) {
        checkReferences(node, holder, myIgnoreComplexCases, reference -> acceptsReference(reference));
      }

      @Override
      public void visitES6FromClause(@NotNull ES6FromClause fromClause) {
        checkReferences(fromClause, holder, myIgnoreComplexCases, reference -> acceptsReference(reference));
      }
    };
  }

  public static void checkReferences(final @NotNull PsiElement node,
                                         final @NotNull ProblemsHolder holder,
                                         final boolean ignoreComplexCases,
                                         final @NotNull Condition<? super FileReference> acceptsReference) {
    // Maps each range to its unresolved reference, or to null once a reference on that range
    // resolved; null wins in either order, e.g. unresolved A then resolved B on range 0..5 ends as
    // null, and B then A also stays null because A is skipped.
    final Map<TextRange, FileReference> hardRefs = new HashMap<>();
    // Filled only when ignoreComplexCases is true; several soft references may share one range.
    final MultiMap<TextRange, FileReference> softRefs = MultiMap.create();

    for (PsiReference ref : node.getReferences()) {
      if (ref instanceof FileReference && acceptsReference.value((FileReference)ref)) {
        FileReference fileRef = (FileReference)ref;
        TextRange range = ref.getRangeInElement();

        // With ignoreComplexCases false, soft references take the hard path below and can be
        // reported on their own.
        if (ref.isSoft() && ignoreComplexCases) {
          softRefs.putValue(range, fileRef);
          continue;
        }

        if (hardRefs.containsKey(range) && hardRefs.get(range) == null) {
          continue; // there is another resolved reference for this range
        }
        ResolveResult[] results = fileRef.multiResolve(false);

        if (results.length != 0) {
          hardRefs.put(range, null); // reference is resolved, so the range is marked as resolved
        } else {
          hardRefs.put(range, fileRef);
        }
      }
    }
    // The label lets a resolving soft reference skip straight to the next range.
    MAIN:
    for (Map.Entry<TextRange, FileReference> entry : hardRefs.entrySet()) {
      FileReference ref = entry.getValue();
      if (ref == null) continue;
      // Soft references on a range without a hard entry are never reported, and one that resolves
      // here hides the error for its range.
      for (FileReference softRef : softRefs.get(entry.getKey())) {
        if (softRef.multiResolve(false).length > 0)
          continue MAIN;
      }
      String message = XmlHighlightVisitor.getErrorDescription(ref);
      // The problem covers only the failing reference's range inside the element and offers that
      // reference's own fixes.
      holder.registerProblem(node, ref.getRangeInElement(), message, ref.getQuickFixes());
    }
  }
}
