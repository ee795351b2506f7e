/*
 * Checks that the registered definition searches find the implementations of a TypeScript
 * interface and of its method, but not a same-named method in an unrelated class. The helper runs
 * every executor registered at the definitions-scoped-search extension point and records each
 * result as a class name or as "Class.member".
 */
package com.intellij.lang.javascript.search;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.searches.DefinitionsScopedSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.QueryExecutor;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSDefinitionsSearchTest {
  /** What the registered definitions searches find for the element, as the host asks each of them. */
  @SuppressWarnings("unchecked")
  private static List<String> definitions(PsiElement element) {
    List<String> found = new ArrayList<>();
    // Every executor is asked in turn with the same parameters, so a result found by two executors
    // is recorded twice and the single-element expectations below would fail.
    for (Object executor : ExtensionPointName.create("com.intellij.definitionsScopedSearch").getExtensionList()) {
      ((QueryExecutor<PsiElement, DefinitionsScopedSearch.SearchParameters>)executor).execute(
        new DefinitionsScopedSearch.SearchParameters(element), result -> found.add(result instanceof JSClass ? ((JSClass)result).getName()
          : PsiTreeUtil.getParentOfType(result, JSClass.class).getName() + "." + ((PsiNamedElement)result).getName()));
    }
    return found;
  }

  @Test
  void theImplementationsOfAnInterfaceAndOfItsMethodAreFound() throws Exception {
    HostExample host = HostExample.loaded();
    PsiFile file = host.parse("a.ts", """
      interface Walker { walk(): void }
      class C implements Walker { walk() {} }
      class D { walk() {} }
      """);
    JSClass walker = PsiTreeUtil.findChildOfType(file, JSClass.class);

    // D.walk is not found because D does not implement Walker, though it has a method of the same
    // name.
    assertEquals(List.of("C"), definitions(walker));
    assertEquals(List.of("C.walk"), definitions(PsiTreeUtil.findChildOfType(walker, JSFunction.class)));
  }
}
