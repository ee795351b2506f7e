/*
 * Extends reference search for a named JavaScript element in dialects that support export
 * declarations, so that usages of renamed imports are also found. Occurrences of the target's name
 * in the effective scope go to MyProcessor, which keeps only those that resolve to the target. If
 * such an occurrence is an import specifier with an alias, or the outermost entity name inside a
 * TypeScript import statement, a second word search is queued for the alias name. That search
 * covers only the importing file and uses the alias as its search element.
 */
package com.intellij.lang.ecmascript6.findUsages;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportAliasReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  /**
   * Passing true makes the base class run processQuery inside a read action.
   */
  protected ES6ImportAliasReferenceSearcher() {
    super(true);
  }

  private static class MyProcessor extends JSFindReferencesResultProcessor {

    MyProcessor(final PsiElement target, final ReferencesSearch.SearchParameters queryParameters) {
      super(target, queryParameters);

    }

    @Override
    protected boolean proceedWithReference(@NotNull final PsiElement element, final SearchRequestCollector collector) {
      // Any other element yields null, and returning false tells the base processor not to run the
      // empty collector.
      JSNamedElement alias = getAlias(element);
      if (alias == null || alias.getName() == null) return false;
      String text = alias.getName();
      // The alias name only binds within the importing file, so the follow-up search is confined
      // to that file.
      SearchScope scope = new LocalSearchScope(element.getContainingFile());
      collector.searchWord(text, scope, UsageSearchContext.IN_CODE, true, alias);
      return true;
    }

    @Nullable
    private static JSNamedElement getAlias(PsiElement element) {
      if (element instanceof ES6ImportSpecifier) {
        final ES6ImportSpecifierAlias aliasElement = ((ES6ImportSpecifier)element).getAlias();
        if (aliasElement != null) return aliasElement;
      } else if (element instanceof TypeScriptEntityName && !(element.getParent() instanceof TypeScriptEntityName)) {
        final TypeScriptImportStatement importStatement = PsiTreeUtil.getParentOfType(element, TypeScriptImportStatement.class);
        // The import statement itself is the named element that carries the alias.
        if (importStatement != null) return importStatement;
      }
      return null;
    }
  }

  @Override
  public void processQuery(@NotNull final ReferencesSearch.SearchParameters queryParameters, @NotNull final Processor<? super PsiReference> consumer) {

    final PsiElement target = queryParameters.getElementToSearch();
    // The target must be both a JS element and a named element, since its name drives the word
    // search.
    if (!(target instanceof JSElement) || !(target instanceof PsiNamedElement)) return;

    DialectOptionHolder dialect = DialectDetector.dialectOfElement(target);
    // Without a detectable dialect, or with one lacking export declarations, imports cannot exist
    // and nothing is searched.
    if (dialect == null || !dialect.hasFeature(JSLanguageFeature.EXPORT_DECLARATIONS)) return;

    final SearchRequestCollector collector = queryParameters.getOptimizer();
    String text = ((PsiNamedElement)target).getName();
    if (text != null) {
      collector.searchWord(text, queryParameters.getEffectiveSearchScope(), UsageSearchContext.IN_CODE, true, target,
                           new MyProcessor(target, queryParameters));
    }
  }
}
