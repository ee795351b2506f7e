/*
 * Exposes the label text and the labeled statement, both found by child type in the AST.
 * Declaration processing is forwarded to the labeled statement, so names it declares can be
 * resolved through the label.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A statement with a label: the label identifier, a colon and the statement.
 */
public class JSLabeledStatementImpl extends JSStatementImpl implements JSLabeledStatement {
  public JSLabeledStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public String getLabel() {
    final PsiElement labelIdentifier = getLabelIdentifier();
    // The label text is exactly as written. It is null when no identifier-like child exists.
    return labelIdentifier != null ? labelIdentifier.getText() : null;
  }

  @Override
  @Nullable
  public PsiElement getLabelIdentifier() {
    // The label is the first child whose type is in IDENTIFIER_NAMES.
    final ASTNode node = getNode().findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
    return node != null ? node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSStatement getStatement() {
    // The labeled statement is the first statement child. It is null when the parser found no
    // statement after the colon.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS);
    return node != null ? (JSStatement)node.getPsi() : null;
  }

  /**
   * Declarations of the labeled statement are those of the statement itself.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    final JSStatement statement = getStatement();
    // A missing statement gives true, so the resolve goes on. When the walk comes up from inside
    // the statement itself (it is lastParent), the statement is not asked again from here.
    // Otherwise the statement's answer is returned as is, and false stops the resolve.
    return statement == null || statement == lastParent || statement.processDeclarations(processor, state, lastParent, place);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSLabeledStatement(this);
    }
    else {
      // Visitors of any other kind get only the generic element callback.
      visitor.visitElement(this);
    }
  }
}
