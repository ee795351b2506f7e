/*
 * Accepts a var statement when it is outside a class body and outside a file whose context
 * resolves to a class, has no parse errors, and declares at least one acceptable variable. A
 * variable is acceptable when it has an initializer and, if it is const, the statement's keyword
 * is also const. formatType renders a type as text for the element's dialect, shortening
 * ActionScript names through imports and removing quoted module prefixes otherwise.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSElementPredicate;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVariablesWithInitializerPredicate implements JSElementPredicate {
  public static final JSElementPredicate PREDICATE = new JSVariablesWithInitializerPredicate();

  public boolean satisfiedBy(@NotNull PsiElement element) {
    if (!(element instanceof JSVarStatement)) return false;
    PsiElement elementParent = element.getParent();
    // Rejects statements whose parent is a class, or a file for which getClassOfContext finds a
    // class.
    if (!isRegularVariableContext(elementParent)) return false;

    JSVarStatement varStatement = (JSVarStatement)element;
    // Statements with a parse error child are never accepted.
    if (PsiUtilCore.hasErrorElementChild(varStatement)) return false;

    JSVariable[] variables = varStatement.getVariables();

    for (JSVariable variable : variables) {
      // One acceptable variable is enough; an empty variable list yields false.
      if (isAcceptableVariable(variable, varStatement.getVarKeyword())) return true;
    }
    return false;
  }

  public static boolean isRegularVariableContext(final @Nullable PsiElement context) {
    return !(context instanceof JSClass) &&
              !(context instanceof JSFile && JSResolveUtil.getClassOfContext(context) != null);
  }

  protected boolean isAcceptableVariable(@NotNull JSVariable variable, final JSVarStatement.VarKeyword varKeyword) {
    // For example, const x = 1 passes because the keyword is CONST, a variable without an
    // initializer always fails, and a const variable under any other keyword fails.
    return variable.hasInitializer() && (varKeyword == JSVarStatement.VarKeyword.CONST || !variable.isConst());
  }

  @Nullable
  public static String formatType(@NotNull JSType type, @Nullable PsiElement context) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(context);
    // Without a detectable dialect, no text is produced.
    if (dialect == null) return null;
    if (dialect.isECMA4) {
      final String typeText = ActionScriptResolveUtil.getPresentableType(type, true);
      // The presentable type text is imported into the context if needed, and the shortened
      // reference from the result's first element is returned.
      return ImportUtils.importAndShortenReference(typeText, context, true, true).getFirst();
    } else {
      final String result = TypeScriptUtil.getShortestTypeNameInContext(type, context);
      if (result.contains("\".")) {
        // The lazy pattern removes each quoted module name followed by a dot, so "a".X | "b".Y
        // becomes X | Y.
        return result.replaceAll("\".*?\"\\.", ""); // cut module names
      } else {
        return result;
      }
    }
  }
}
