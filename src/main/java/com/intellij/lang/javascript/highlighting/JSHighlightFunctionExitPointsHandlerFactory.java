/*
 * Highlights the exit points of the enclosing function when the caret is on a return, throw,
 * yield, function or => token. The factory builds an anonymous handler whose only target is that
 * token and which skips any chooser. Its computeUsages finds the nearest enclosing JSFunction.
 * When JSPsiImplUtils yields an arrow-function return expression for it, only that expression is
 * highlighted. Otherwise the function's subtree is walked without entering nested functions, and
 * every exit point that reports itself valid is marked.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExitPoint;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;
import com.intellij.util.SmartList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSHighlightFunctionExitPointsHandlerFactory extends HighlightUsagesHandlerFactoryBase {

  @Override
  public HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull final Editor editor,
                                                                 @NotNull final PsiFile file,
                                                                 @NotNull final PsiElement target) {
    // A target with no AST node, or a token of any other type, gets no handler.
    ASTNode node = target.getNode();
    if (node != null) {
      final IElementType type = node.getElementType();
      if (type == JSTokenTypes.RETURN_KEYWORD ||
          type == JSTokenTypes.THROW_KEYWORD ||
          type == JSTokenTypes.YIELD_KEYWORD ||
          type == JSTokenTypes.FUNCTION_KEYWORD ||
          type == JSTokenTypes.EQGT) {
        return new HighlightUsagesHandlerBase<PsiElement>(editor, file) {
          @Override
          public List<PsiElement> getTargets() {
            // The single target is the caret token itself; it serves only to locate the enclosing
            // function.
            return new SmartList<>(target);
          }

          @NotNull
          @Override
          public String getFeatureId() {
            return "codeassists.highlight.return";
          }

          @Override
          protected void selectTargets(List<PsiElement> targets, Consumer<List<PsiElement>> selectionConsumer) {
            // With one target there is nothing to choose, so the list is forwarded unchanged.
            selectionConsumer.consume(targets);
          }

          @Override
          public void computeUsages(List<PsiElement> targets) {
            // getParentOfType examines ancestors only, so this is the innermost function
            // containing the token, or null when the token lies outside any function.
            JSFunction fun = PsiTreeUtil.getParentOfType(targets.get(0), JSFunction.class);
            JSExpression arrowFunctionReturnExpression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(fun);
            if (arrowFunctionReturnExpression != null) {
              myReadUsages.add(arrowFunctionReturnExpression.getTextRange());
            }
            else if (fun != null) {
              // forceIgnore keeps the walk out of nested JSFunction elements so their exits are
              // not attributed here; only exit points whose isValidFunctionExit holds are kept,
              // and their ranges become read usages.
              SyntaxTraverser.psiTraverser(fun).forceIgnore((element) -> element instanceof JSFunction)
                .filter(JSFunctionExitPoint.class)
                .filter(element -> element.isValidFunctionExit())
                .map(JSFunctionExitPoint::getTextRange)
                .addAllTo(myReadUsages);
            }
          }
        };
      }
    }

    return null;
  }
}
