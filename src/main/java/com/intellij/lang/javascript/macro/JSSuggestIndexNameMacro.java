/*
 * Suggests a one-letter loop index name, the first letter from 'i' to 'z' that no visible name
 * already uses. It gathers the named elements visible at the template position. It then drops
 * variables declared in blocks or loops that do not enclose that position, and scans the 18
 * letters in alphabetical order. The result is null when any argument is given or when every
 * letter is taken.
 */
package com.intellij.lang.javascript.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSSuggestIndexNameMacro extends Macro {

  @Override
  public String getName() {
    return "jsSuggestIndexName";
  }

  @Override
  public String getPresentableName() {
    return JSBundle.message("macro.js.suggest.index.name");
  }

  @Override
  public Result calculateResult(Expression @NotNull [] params, ExpressionContext context) {
    // The macro takes no arguments, so any argument makes it return nothing.
    if (params.length != 0) {
      return null;
    }

    PsiElement place = JSMacroUtil.getElementFromContext(context);

    final JSNamedElement[] namedVariables = removeNonConflictingLocalVars(JSMacroUtil.getNamedElementsVisibleAt(context), place);

    // For example, if i and j are visible, the loop returns "k".
    for (char c = 'i'; c <= 'z'; c++) {
      boolean exist = false;
      for (JSNamedElement v : namedVariables) {
        final String name = v.getName();
        // Only single-character names block a letter, so a variable named "ii" does not block 'i'.
        if (name != null && name.length() == 1 && name.charAt(0) == c) {
          exist = true;
          break;
        }
      }

      if (!exist) {
        return new TextResult(String.valueOf(c));
      }
    }
    // Every letter from 'i' to 'z' is already in use.
    return null;
  }

  /**
   * Keeps only the elements that could clash with a new name at place. A variable whose scope does
   * not contain place cannot clash, so its letter may be reused.
   */
  private static JSNamedElement[] removeNonConflictingLocalVars(final JSNamedElement[] namedElements, final PsiElement place) {
    final List<JSNamedElement> result = new ArrayList<>(namedElements.length);
    for (JSNamedElement namedElement : namedElements) {
      boolean nonConflicting = false;
      if (namedElement instanceof JSVariable) {
        // The variable's grandparent is treated as the scope it was declared in.
        final PsiElement block = namedElement.getParent().getParent();
        // The check is non-strict, so place inside the block, or place being the block itself,
        // counts as enclosed. For example, an i declared in an earlier sibling loop does not stop
        // "i" from being suggested.
        if ( (block instanceof JSBlockStatement || block instanceof JSLoopStatement ) && !PsiTreeUtil.isAncestor(block, place, false)) {
          nonConflicting = true;
        }
      }
      // Anything that is not a JSVariable, and any variable whose scope is not a block or loop, is
      // always kept as a possible conflict.
      if (!nonConflicting) result.add(namedElement);
    }
    return result.toArray(new JSNamedElement[0]);
  }

  @Override
  public boolean isAcceptableInContext(TemplateContextType context) {
    return JSMacroUtil.isJSLikeContext(context);
  }
}
