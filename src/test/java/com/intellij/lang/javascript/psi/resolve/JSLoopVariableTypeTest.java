/*
 * Parses an ES6 snippet with a for-of loop and a for-in loop over the same array. It asks the
 * language's registered expression type provider for the hint on each use of the loop variables.
 * The for-of variable must be typed as the element type number, and the for-in variable as string.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ExpressionTypeProvider;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSLoopVariableTypeTest {
  @Test
  void aForOfVariableHasTheTypeOfTheElementsAndAForInVariableIsAKey() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.es6", """
      const list = [1, 2];
      for (const v of list) { v; }
      for (const k in list) { k; }
      """);
    List<String> hints = new ArrayList<>();
    for (JSReferenceExpression ref : PsiTreeUtil.findChildrenOfType(file, JSReferenceExpression.class)) {
      // Only the bare uses v and k have one-character text, and the two uses of list are skipped.
      // The hints therefore hold exactly two entries, in source order.
      if (ref.getText().length() == 1) hints.add(ref.getText() + ": " + typeHint(ref));
    }
    assertEquals(List.of("v: number", "k: string"), hints);
  }

  @SuppressWarnings("unchecked")
  private static String typeHint(PsiElement element) {
    // The provider is looked up through the type info extension point for the element's own
    // language. The unchecked cast lets getInformationHint accept a plain PsiElement.
    return ((ExpressionTypeProvider<PsiElement>)new LanguageExtension<ExpressionTypeProvider<?>>("com.intellij.codeInsight.typeInfo")
      .forLanguage(element.getLanguage())).getInformationHint(element);
  }
}
