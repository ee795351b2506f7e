/*
 * Live-template context "JS_STATEMENT", nested under the JavaScript code context, that accepts a
 * position only where JavaScript templates apply and the typed word stands alone as a statement.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.liveTemplates.JSStatementContextTypeBase;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public final class JSStatementContextType extends JSStatementContextTypeBase {
  private JSStatementContextType() {
    super("JS_STATEMENT", JavaScriptCodeContextType.class);
  }

  public static boolean isInContext(@Nullable PsiElement at) {
    if (!JavaScriptCodeContextType.areJavaScriptTemplatesApplicable(at)) return false;
    PsiElement parent = at.getParent();
    // A bare "foo;" qualifies; "a.foo" fails on its qualifier and "x = foo" fails because the
    // reference is not directly inside an expression statement.
    if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == null) {
      return parent.getParent() instanceof JSExpressionStatement;
    }
    return false;
  }
}
