/*
 * Builds expression code fragments for JavaScript dialects from text, tied to an optional context
 * element and resolve scope. The shorter overloads delegate to the eight-argument version: the
 * three-argument form passes a physical fragment, no dialect, no forced scope or parser context,
 * and full top-level completion, while the seven-argument form only fixes physical to true. An
 * anonymous subclass captures the chosen TopLevelCompletion and uses it to decide which top-level
 * completion variants the fragment offers. The deprecated replaceExpression forwards to
 * JSRefactoringUtil.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.completion.JSKeywordsCompletionProvider;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.impl.JSExpressionCodeFragmentImpl;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSElementFactory {
  /**
   * Selects the top-level completion variants a fragment offers: the default ones, none, or only
   * the fixed TYPE_LITERAL_VALUES list.
   */
  public enum TopLevelCompletion {
    YES,
    NO,
    LITERAL_VALUES
  }

  /**
   * Private because the class has only static members.
   */
  private JSElementFactory() {
  }

  @NotNull
  public static JSExpressionCodeFragment createExpressionCodeFragment(@NotNull Project project,
                                                                      CharSequence text,
                                                                      @Nullable final PsiElement context) {
    return createExpressionCodeFragment(project, text, context, true, null, null, TopLevelCompletion.YES, null);
  }

  @NotNull
  public static JSExpressionCodeFragment createExpressionCodeFragment(@NotNull Project project,
                                                                      CharSequence text,
                                                                      @Nullable final PsiElement context,
                                                                      @Nullable JSLanguageDialect dialect,
                                                                      @Nullable GlobalSearchScope resolveScope,
                                                                      @NotNull TopLevelCompletion topLevelCompletion,
                                                                      @Nullable JavaScriptParserBase.ForceContext forceContext) {
    return createExpressionCodeFragment(project, text, context, true, dialect, resolveScope, topLevelCompletion, forceContext);
  }

  @NotNull
  public static JSExpressionCodeFragment createExpressionCodeFragment(@NotNull Project project,
                                                                      CharSequence text,
                                                                      @Nullable PsiElement context,
                                                                      boolean physical,
                                                                      @Nullable JSLanguageDialect dialect,
                                                                      @Nullable GlobalSearchScope resolveScope,
                                                                      @NotNull TopLevelCompletion topLevelCompletion,
                                                                      @Nullable JavaScriptParserBase.ForceContext forceContext) {
    // The fragment's file name ends in the dialect's file extension, or in JavaScript's default
    // extension when dialect is null.
    String name = "fragment." + (dialect != null ? dialect.getFileExtension() : JavaScriptSupportLoader.JAVASCRIPT.getDefaultExtension());
    final JSExpressionCodeFragmentImpl codeFragment = new JSExpressionCodeFragmentImpl(project, name, text, physical, forceContext) {
      @Override
      public List<?> getTopLevelVariants(PsiElement position) {
        // topLevelCompletion is captured once, so the choice stays fixed for the fragment's
        // lifetime; LITERAL_VALUES returns a fixed-size list view of the shared array.
        switch (topLevelCompletion) {
          case YES:
            return super.getTopLevelVariants(position);
          case NO:
            return Collections.emptyList();
          case LITERAL_VALUES:
            return Arrays.asList(JSKeywordsCompletionProvider.TYPE_LITERAL_VALUES);
          default:
            // All three constants are handled above, so only a constant added later reaches here;
            // with assertions disabled the method then returns null.
            assert false : "unknown completion type: " + topLevelCompletion;
            return null;
        }
      }
    };

    // resolveScope and context are passed on even when null.
    codeFragment.forceResolveScope(resolveScope);

    codeFragment.setContext(context);
    return codeFragment;
  }

  /**
   * @deprecated use {@link com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil#replaceExpressionAndReformat(JSExpression, String)} instead
   */
  @Deprecated
  @NotNull
  public static JSExpression replaceExpression(@NotNull JSExpression expression, @NotNull String text)
    throws IncorrectOperationException {
    return JSRefactoringUtil.replaceExpressionAndReformat(expression, text);
  }
}
