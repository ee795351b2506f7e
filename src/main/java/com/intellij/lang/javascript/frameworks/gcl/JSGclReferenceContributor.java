/*
 * Attaches module references to string literals passed to goog.require or goog.module.get. The
 * registered pattern matches a literal whose parent is an argument list and whose grandparent is a
 * call that isGoogRequireCall accepts. The provider splits the literal's text into a
 * JSReferenceSet. Only the final dot-separated segment becomes a JSGclModuleReference, which
 * resolves through the module index. Earlier segments get the reference set's default references.
 * getGclModuleReference lets other code fetch that module reference from a call's first argument.
 */
package com.intellij.lang.javascript.frameworks.gcl;

import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSReferenceSet;
import com.intellij.lang.javascript.psi.impl.JSReferenceSetElement;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * References contributor that resolves module references in "goog.require" and "goog.module.get" calls
 */
public class JSGclReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {

    // withSuperParent(2, ...) tests the grandparent, so a literal in any argument position of a
    // matching call gets references, not only the first argument.
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(JSLiteralExpression.class).withParent(JSArgumentList.class).withSuperParent(2,
                                                                                             PlatformPatterns.psiElement(JSCallExpression.class).with(
                                                                                               new PatternCondition<JSCallExpression>("goog.require") {
                                                                                                 @Override
                                                                                                 public boolean accepts(@NotNull JSCallExpression jsCallExpression,
                                                                                                                        ProcessingContext context) {
                                                                                                   return isGoogRequireCall(jsCallExpression.getMethodExpression());
                                                                                                 }
                                                                                               })),
      new PsiReferenceProvider() {
        @NotNull
        @Override
        public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
          final JSReferenceSet referenceSet = new JSReferenceSet(element) {
            @Override
            protected JSReferenceSetElement createTextReference(String namespace, int pos) {
              // For reference text a.b.c, the segment "c" at pos 4 has no later dot, so indexOf
              // returns -1 and the segment becomes a module reference. The segment "a" at pos 0
              // finds the dot at 1 and keeps the default reference.
              final boolean lastPart = myReferenceText.indexOf('.', pos) == -1;
              return lastPart ? new JSGclModuleReference(this, namespace, pos) : super.createTextReference(namespace, pos);
            }
          };

          // Feeds the literal's full text, starting at offset 0, into the set, which builds the
          // references returned below.
          referenceSet.update(element.getText(), 0);
          return referenceSet.getReferences();
        }
      });
  }

  /**
   * Both call shapes must match as exact reference chains, goog.require or goog.module.get; any
   * other qualifier or name returns false.
   */
  public static boolean isGoogRequireCall(@Nullable JSExpression expression) {
    return JSSymbolUtil.isAccurateReferenceExpressionName(expression, "goog", "require")
           || JSSymbolUtil.isAccurateReferenceExpressionName(expression, "goog", "module", "get");
  }

  @Nullable
  public static JSGclModuleReference getGclModuleReference(@NotNull JSCallExpression callExpression) {
    final JSExpression[] arguments = callExpression.getArguments();
    // Only the first argument is checked, and only when it is a literal. The first
    // JSGclModuleReference among its references is returned, and null is returned when there is
    // none.
    if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
      for (PsiReference reference : arguments[0].getReferences()) {
        if (reference instanceof JSGclModuleReference) {
          return ((JSGclModuleReference)reference);
        }
      }
    }

    return null;
  }
}
