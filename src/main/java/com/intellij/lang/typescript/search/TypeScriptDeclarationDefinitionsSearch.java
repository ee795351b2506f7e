/*
 * Answers definitions searches for qualified named elements declared in TypeScript definition
 * files by mapping them to their source elements. processQuery filters with checkContext, then
 * asks the project's declaration mappings for TypeScript source elements and passes each one to
 * the consumer. Only when none are found and the search asks for deep checking does it fall back
 * to JavaScript source elements or a searchable stub.
 */
package com.intellij.lang.typescript.search;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.typescript.psi.TypeScriptDeclarationMappings;
import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.DefinitionsScopedSearch;
import com.intellij.util.Processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class TypeScriptDeclarationDefinitionsSearch extends QueryExecutorBase<PsiElement, DefinitionsScopedSearch.SearchParameters> {
  protected TypeScriptDeclarationDefinitionsSearch() {
    // Passing true makes the query run inside a read action, which it needs because it walks PSI
    // and the declaration mappings.
    super(true);
  }

  @Override
  public void processQuery(@NotNull DefinitionsScopedSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiElement> consumer) {
    PsiElement element = queryParameters.getElement();
    // Only a JSQualifiedNamedElement in a file whose name marks it as a definition file gets past
    // this check, which also makes the cast below valid.
    if (!checkContext(element)) return;
    JSQualifiedNamedElement jsQualifiedNamedElement = (JSQualifiedNamedElement)element;

    final Project project = element.getProject();
    TypeScriptDeclarationMappings declarationMappings = TypeScriptDeclarationMappings.getInstance(project);
    if (declarationMappings != null) {
      Collection<? extends PsiElement> elements = declarationMappings.getTSSourceElements(jsQualifiedNamedElement);
      elements.forEach(consumer::process);
      // TypeScript sources take priority: any hit ends the search before the JavaScript fallback
      // is tried.
      if (elements.size() > 0) return;

      // Without deep checking, a declaration with no TypeScript source yields no results.
      if (!queryParameters.isCheckDeep()) return;

      elements = declarationMappings.getJSSourceElementsOrSearchableStub(jsQualifiedNamedElement);
      elements.forEach(consumer::process);
    }
  }

  public boolean checkContext(PsiElement element) {
    // The test uses only the containing file's name, so a PsiElement with no containing file would
    // fail here.
    return element instanceof JSQualifiedNamedElement && TypeScriptUtil.isDefinitionFile(element.getContainingFile().getName());
  }
}
