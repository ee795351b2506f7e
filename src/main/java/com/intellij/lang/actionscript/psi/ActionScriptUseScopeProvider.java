package com.intellij.lang.actionscript.psi;

import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;

import org.jetbrains.annotations.NotNull;

/**
 * The scope in which the uses of an element of ActionScript may be found.
 */
public final class ActionScriptUseScopeProvider {
  private ActionScriptUseScopeProvider() {
  }

  /**
   * Elements declared in a function are seen in that function only and private members of a class
   * in the file of the class only; anything else may be used anywhere.
   */
  @NotNull
  public static SearchScope findUseScope(@NotNull PsiElement element) {
    final PsiElement scope = JSUseScopeProvider.getLexicalScope(element);
    // Locals of a function and the parameter of a catch block can be referenced only inside that
    // block, so the search stays there.
    if (scope instanceof JSFunction || scope instanceof JSCatchBlock) {
      return new LocalSearchScope(scope);
    }
    if (element instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
      // Private access limits the search to the containing file. Other access types fall through
      // to the widest scope.
      if (attributeList != null && attributeList.getAccessType() == JSAttributeList.AccessType.PRIVATE) {
        return new LocalSearchScope(element.getContainingFile());
      }
    }
    // allScope covers the project and its libraries.
    return GlobalSearchScope.allScope(element.getProject());
  }
}
