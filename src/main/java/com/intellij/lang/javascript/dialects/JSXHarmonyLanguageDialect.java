/*
 * Defines the JSX dialect on ECMAScript 6, along with two static helpers that work on its syntax
 * tree. The dialect reports a plain js extension and hands parsing to a JSX parser bound to
 * itself. isReactComponent recognises the call forms that create React components.
 * areReferencesResolvedOrEmpty checks whether a JSX literal's references lead anywhere other than
 * back to the literal.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXHarmonyLanguageDialect extends JSLanguageDialect {
  public static final String FORWARD_REF = "forwardRef";
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JSX;

  public JSXHarmonyLanguageDialect() {
    super("JSX Harmony", DIALECT_OPTION_HOLDER, JavaScriptSupportLoader.ECMA_SCRIPT_6, "text/jsx", "text/babel");
  }


  /**
   * Returns true only for a call whose callee is a reference written as React.createClass,
   * createReactClass or React.forwardRef; any other expression, including null, gives false.
   */
  public static boolean isReactComponent(@Nullable JSExpression expression) {
    if (expression instanceof JSCallExpression) {
      JSCallExpression callExpression = (JSCallExpression)expression;
      // Tree loading is forced for the containing file so the callee can be read even where the
      // syntax tree would otherwise not be loaded.
      JSExpression methodExpression = AstLoadingFilter.forceAllowTreeLoading(callExpression.getContainingFile(),
                                                                             () -> callExpression.getMethodExpression());
      if (methodExpression instanceof JSReferenceExpression) {
        return JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)methodExpression, "React", "createClass") ||
               JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)methodExpression, "createReactClass") ||
               JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)methodExpression, "React", FORWARD_REF);
      }
    }
    return false;
  }

  /**
   * True when the literal has no references, or when at least one resolves to an element other
   * than the literal; with two references, one unresolved and one resolving to a declaration, the
   * result is true.
   */
  public static boolean areReferencesResolvedOrEmpty(@NotNull JSXmlLiteralExpression expression) {
    final PsiReference[] references = expression.getReferences();
    if (references.length == 0) return true;

    Collection<PsiElement> resolved = new ArrayList<>();

    for (PsiReference reference : references) {
      if (reference instanceof PsiPolyVariantReference) {
        ResolveResult[] resolveResults = ((PsiPolyVariantReference)reference).multiResolve(false);
        final Collection<PsiElement> elements = JSResolveResult.toElements(resolveResults);
        // Results pointing back at the literal are dropped, so a self-resolving reference does not
        // count.
        resolved.addAll(ContainerUtil.filter(elements, element -> !element.equals(expression)));
      }
      else {
        PsiElement resolve = reference.resolve();
        if (resolve != null && !resolve.equals(expression)) {
          resolved.add(resolve);
        }
      }
    }

    return !resolved.isEmpty();
  }

  @Override
  public String getFileExtension() {
    return "js";
  }

  @Override
  public JavaScriptParser<?,?,?,?> createParser(@NotNull PsiBuilder builder) {
    return new JSXParser(this, builder);
  }

}
