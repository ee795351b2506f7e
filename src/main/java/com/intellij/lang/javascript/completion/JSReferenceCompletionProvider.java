/*
 * Supplies completion variants for a JavaScript reference expression at the caret. addCompletions
 * first returns early in syntactic spots where the keyword contributors recognise their own
 * context. Otherwise it pushes the smart variants and records their lookup strings, and stops
 * there for smart completion. In other cases it asks JSReferenceCompletionUtil for the default
 * variants, passing those strings along. Finally, for dialects with import declarations, an
 * unqualified reference also gets exported variants built from the default ones. addVariant is the
 * shared entry for adding an element with a default insert handler.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSReferenceCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    PsiElement parent = parameters.getPosition().getParent();
    // The cast to JSReferenceExpression below relies on this; the provider must only be registered
    // where the caret's parent is a reference.
    assert parent instanceof JSReferenceExpression;

    if (skipReferenceCompletionByContext(parent)) return;

    JSReferenceExpression referenceExpression = (JSReferenceExpression)parent;
    PsiFile containingFile = referenceExpression.getContainingFile();
    // True only for the ECMA_SCRIPT_L4 language, and passed as the isActionScript argument of
    // calcDefaultVariants.
    final boolean ecma = containingFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    List<LookupElement> smartVariants = JSSmartCompletionVariantsHandler.getSmartVariants(referenceExpression);
    // Lookup strings of the smart variants already pushed, so the default computation can leave
    // those names out instead of showing them twice.
    final Set<String> populatedSmartVariants = new THashSet<>();

    if (smartVariants != null) {
      for (LookupElement lookupElement : smartVariants) {
        populatedSmartVariants.add(lookupElement.getLookupString());
        addVariant(lookupElement, result);
      }

      // Smart completion shows only the smart variants. If getSmartVariants returned null, even
      // smart completion falls through to the default variants.
      if (parameters.getCompletionType() == CompletionType.SMART) {
        return;
      }
    }

    Collection<LookupElement> variants = JSReferenceCompletionUtil.calcDefaultVariants(
      referenceExpression, containingFile, ecma, populatedSmartVariants, parameters, result
    );
    // Runs after the default variants are pushed, because the export lookup receives them.
    addVariantsToImport(referenceExpression, variants, result);
  }

  /**
   * ActionScript is never skipped. For other dialects the reference is skipped when an ES6 keyword
   * check or the operation-context check accepts the parent; a null result set is passed, so these
   * calls only act as tests here.
   */
  private static boolean skipReferenceCompletionByContext(@NotNull PsiElement parent) {
    if (DialectDetector.isActionScript(parent)) return false;

    if (ES6CompletionKeywordsContributor.addFromOrAsKeyword(null, parent)) return true;
    if (ES6CompletionKeywordsContributor.addExtendsImplements(null, parent)) return true;
    if (ES6CompletionKeywordsContributor.isAfterExport(parent)) return true;
    if (JSKeywordsCompletionProvider.isExactContextForOperation(parent)) return true;

    return false;
  }

  private static void addVariantsToImport(@NotNull JSReferenceExpression referenceExpression,
                                          @NotNull Collection<LookupElement> variants,
                                          @NotNull CompletionResultSet resultSet) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(referenceExpression);
    if (holder != null && holder.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) {
      // Picks the qualifier the same way calcDefaultVariants does, preferring the resolve
      // qualifier of the implementation class.
      JSExpression qualifier = referenceExpression instanceof JSReferenceExpressionImpl ? ((JSReferenceExpressionImpl)referenceExpression).getResolveQualifier() : referenceExpression.getQualifier();
      if (qualifier == null) {
        final PsiElement parent = referenceExpression.getParent();
        // Skips the export lookup when the reference is the name of the declaration it belongs to.
        if (!JSResolveUtil.isSelfReference(parent, referenceExpression)) {
          JSImportCompletionUtil.addExportedVariants(referenceExpression, variants, resultSet);
        }
      }
    }
  }

  public static void addVariant(@NotNull LookupElement element, @NotNull CompletionResultSet result) {
    if (element instanceof LookupElementBuilder) {
      final LookupElementBuilder lookupItem = (LookupElementBuilder) element;
      // A handler already set on the builder is kept. withInsertHandler returns a new builder, so
      // the reassigned element is the one that gets added.
      if (lookupItem.getInsertHandler() == null) {
        element = lookupItem.withInsertHandler(JSInsertHandler.DEFAULT);
      }
    }
    result.addElement(element);
  }
}
