/*
 * Node for a `with` statement. It exposes the object expression and the body, and feeds matching
 * members of the expression's evaluated type into name resolution. processDeclarations acts only
 * for ResolveProcessor lookups that are not local and do not start within the expression itself.
 * The expression's types are evaluated with JSTypeEvaluator into a QualifiedItemProcessor that
 * looks for the processor's name, and each element found is then passed to the original processor.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSWithStatementImpl extends JSStatementImpl implements JSWithStatement{

  public JSWithStatementImpl(final IElementType type) {
    super(type);
  }

  @Override
  public JSExpression getExpression(){
    // First child whose type is in EXPRESSIONS, or null when none is present.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return node != null ? (JSExpression) node.getPsi() : null;
  }

  @Override
  public JSStatement getStatement(){
    // First child whose type is in STATEMENTS, which is the body, or null when none is present.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS);
    return node != null ? (JSStatement) node.getPsi() : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor){
    if (visitor instanceof JSElementVisitor)
      ((JSElementVisitor)visitor).visitJSWithStatement(this);
    else visitor.visitElement(this);
  }

  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor, @NotNull final ResolveState state, final PsiElement lastParent, @NotNull final PsiElement place) {
    final JSExpression expression = getExpression();
    // A name inside the object expression is not looked up among that object's members; returning
    // true continues the search outward.
    if (expression == lastParent) return true;

    if (expression != null && processor instanceof ResolveProcessor) {
      final ResolveProcessor resolveProcessor = (ResolveProcessor)processor;

      // Local resolve skips the object's type entirely and keeps searching.
      if (resolveProcessor.isLocalResolve()) {
        return true;
      }
      final PsiFile containingFile = expression.getContainingFile();
      // The sink reports the outer processor's name, so the qualified processor collects only
      // members with that name, relative to place.
      final QualifiedItemProcessor qualifiedItemProcessor =
      new QualifiedItemProcessor(new ResultSink(place) {
        @Override
        public String getName() {
          return resolveProcessor.getName();
        }
      }, containingFile);

      JSTypeEvaluator.evaluateTypes(expression, containingFile, qualifiedItemProcessor);

      final List<PsiElement> elementList = qualifiedItemProcessor.getResults();
      // A null list means nothing was found. Each result is forwarded, and a false from execute
      // ends the walk at once.
      if (elementList != null) {
        for (PsiElement e : elementList) {
          if (!processor.execute(e, state)) return false;
        }
      }
    }
    return true;
  }
}
