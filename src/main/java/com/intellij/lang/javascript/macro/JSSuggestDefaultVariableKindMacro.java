/*
 * Picks the keyword for a JavaScript variable declaration from the language dialect at the
 * template's start position. getAllowedVarKinds sorts the context into one of three levels.
 * calculateResult turns that level into the default keyword, and calculateLookupItems turns it
 * into the choice list, so the two always agree. Outside ES6 or TypeScript only "var" is produced,
 * and giving the macro any argument removes "const" from the options.
 */
package com.intellij.lang.javascript.macro;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSSuggestDefaultVariableKindMacro extends Macro {
  /**
   * The three levels grow in order, and each one allows every keyword of the level before it.
   */
  private enum VarKindAllowed {
    OnlyVar,
    VarLet,
    VarLetConst
  }

  @Override
  public String getName() {
    return "jsSuggestDefaultVariableKind";
  }

  @Override
  public String getPresentableName() {
    return JSBundle.message("macro.js.suggest.default.variable.kind");
  }

  @NotNull
  @Override
  public String getDefaultValue() {
    return "var";
  }

  @Override
  public Result calculateResult(Expression @NotNull [] params, ExpressionContext context) {
    VarKindAllowed allowedVarKinds = getAllowedVarKinds(params, context);
    // Takes the strictest keyword the level allows: OnlyVar gives "var", VarLet gives "let" and
    // VarLetConst gives "const".
    return new TextResult(allowedVarKinds == VarKindAllowed.OnlyVar ? "var" : allowedVarKinds == VarKindAllowed.VarLet ? "let" : "const");
  }

  private static VarKindAllowed getAllowedVarKinds(Expression @NotNull [] params, ExpressionContext context) {
    PsiElement element = context.getPsiElementAtStartOffset();
    // When there is no PSI element at the start offset, the code cannot detect a dialect, so it
    // falls back to plain "var".
    if (element == null || !(DialectDetector.isES6(element) || DialectDetector.isTypeScript(element)) ) return VarKindAllowed.OnlyVar;

    // Only the number of arguments matters; their values are never evaluated. For example,
    // jsSuggestDefaultVariableKind(x) in an ES6 file yields "let" instead of "const".
    if (params.length == 0) return VarKindAllowed.VarLetConst;
    return VarKindAllowed.VarLet;
  }

  @Override
  public LookupElement[] calculateLookupItems(Expression @NotNull [] params, ExpressionContext context) {
    VarKindAllowed allowed = getAllowedVarKinds(params, context);
    if (allowed == VarKindAllowed.VarLetConst) {
      // "const" comes first so that the list order matches the default chosen by calculateResult.
      return new LookupElement[] { LookupElementBuilder.create("const"), LookupElementBuilder.create("let"), LookupElementBuilder.create("var")};
    }
    if (allowed == VarKindAllowed.VarLet) {
      return new LookupElement[] { LookupElementBuilder.create("let"), LookupElementBuilder.create("var")};
    }
    // OnlyVar leaves a single choice, so no popup list is built and only the "var" result is
    // inserted.
    return null;
  }

  @Override
  public boolean isAcceptableInContext(TemplateContextType context) {
    return JSMacroUtil.isJSLikeContext(context);
  }
}
