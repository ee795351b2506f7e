/*
 * Merges declarations whose values are await expressions into one array destructuring over await
 * Promise.all. findItem picks the top-level await around the caret, and both isAvailable and
 * invoke start from it. The overridden hooks accept only await values, reject item sets that
 * depend on each other, and build the combined initializer from the items' awaited operands.
 */
package com.intellij.lang.javascript.intentions.destructuring;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TDoubleArrayList;

import java.util.List;

import kotlin.Triple;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSubsequentPromiseAwaitToPromiseAllDestructuringIntention extends JSStatementDestructuringIntentionBase {
  @Override
  protected void appendDestructuringInitializer(TDoubleArrayList indices,
                                                List<String> leftHandSides,
                                                List<Triple<String, String, String>> propertyData,
                                                StringBuilder destructuringString) {
    appendDestructuringArrayInitializer(indices, leftHandSides, destructuringString);
  }

  @Override
  @Nullable
  protected JSExpression checkValidExpressionInValue(@Nullable JSExpression initializer) {
    // Only an await prefix expression counts as a valid value; anything else, including null,
    // gives null.
    return initializer instanceof JSPrefixExpression &&
           ((JSPrefixExpression)initializer).getOperationSign() == JSTokenTypes.AWAIT_KEYWORD ? initializer : null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    doInvoke(findExpression(element, e -> findItem(e)), project, editor);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return super.isAvailable(project, editor, element) && checkAvailable(findExpression(element, e -> findItem(e)), project);
  }

  @Nullable
  private static JSExpression findItem(@NotNull PsiElement element) {

    // Passing false lets element itself match. The nearest enclosing prefix expression decides the
    // result, so if it is not an await, such as !x, null is returned without searching further
    // out.
    JSPrefixExpression indexer = PsiTreeUtil.getParentOfType(element, JSPrefixExpression.class, false);
    return indexer != null
           && indexer.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD
           && isTopLevel(indexer)
           ? indexer
           : null;
  }

  @Override
  @Nullable
  protected JSExpression createInitializer(List<PsiElement> allIndexersInScope) {
    // Each item's initializer is cast to a prefix expression whose operand text becomes one array
    // element, relying on validateData having checked this. For example, await f() and await g(1)
    // give await Promise.all([f(), g(1)]). The first item is the parsing context, so the list must
    // not be empty.
    List<String> expressions = ContainerUtil.map(allIndexersInScope, e -> ((JSPrefixExpression)getInitializer(e)).getExpression().getText());
    return JSPsiElementFactory.createJSExpression("await Promise.all([" + StringUtil.join(expressions, ", ") + "])",
                                                  allIndexersInScope.get(0));
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("refactoring.destructuring.vars.intention.replace.promise");
  }

  @Override
  protected boolean validateData(Data data) {
    // Items that do not own an initializer are skipped. Every other item needs a prefix expression
    // with an operand, and none may contain an unqualified reference that resolves to any gathered
    // item. For const a = await f(); const b = await g(a); the merged form would evaluate g(a)
    // inside Promise.all before a is assigned, so this data is rejected.
    for (PsiElement item : data.myAllItems) {
      if (item instanceof JSInitializerOwner) {
        JSExpression initializer = ((JSInitializerOwner)item).getInitializer();
        if (!(initializer instanceof JSPrefixExpression)) {
          return false;
        }
        else if (((JSPrefixExpression)initializer).getExpression() == null) {
          return false;
        }
        else if (!SyntaxTraverser.psiTraverser(initializer).filter(JSReferenceExpression.class)
          .filter(r -> r.getQualifier() == null)
          .filter(r -> data.myAllItems.contains(r.resolve()))
          .isEmpty()) {
          return false;
        }

      }
    }

    return true;
  }
}
