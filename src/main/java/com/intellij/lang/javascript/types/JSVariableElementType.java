/*
 * Defines the element type for single variables, pairing the usual stub plumbing with the rule for
 * which variables get stubs. shouldCreateStubForVariable keeps a stub for a variable that is not
 * directly inside a var statement, one whose nearest enclosing scope is a class, and one in a
 * function that has a non-empty doc comment. A top-level variable that is not block-scoped also
 * keeps a stub. Function- or block-scoped variables keep one only when their initializer's type
 * cannot be inlined. shouldIndexSymbol keeps local variables out of the symbol index.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSVariableImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSVariableStubImpl;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JSVariableElementType extends JSStubElementType<JSVariableStub<JSVariable>, JSVariable> {
  public JSVariableElementType() {
    super("VARIABLE");
  }

  public JSVariableElementType(@NonNls final String debugName) {
    super(debugName);
  }

  @Override
  @NotNull
  public JSVariableStub<JSVariable> createStub(@NotNull final JSVariable psi, final StubElement parentStub) {
    return new JSVariableStubImpl(psi, parentStub, this);
  }

  @Override
  public boolean shouldCreateStub(final ASTNode node) {
    return shouldCreateStubForVariable(node);
  }

  @Override
  public PsiElement construct(final ASTNode node) {
    return new JSVariableImpl<>(node);
  }

  @Override
  @NotNull
  public JSVariableStub<JSVariable> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSVariableStubImpl(dataStream,
                                  parentStub,
                                  this);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull final JSVariable psi) {
    return !psi.isLocal();
  }

  public static boolean shouldCreateStubForVariable(@NotNull final ASTNode node) {
    ASTNode astNode = node.getTreeParent();
    // A variable with no parent, or whose parent is not a var statement, always gets a stub.
    if (astNode == null || astNode.getElementType() != JSStubElementTypes.VAR_STATEMENT) return true;
    boolean inFunction = false;
    // Walks outward from the var statement; the first function or class found decides, so a
    // function nested in a class stops the walk at the function.
    while (astNode != null) {
      final IElementType elementType = astNode.getElementType();
      if (JSElementTypes.FUNCTIONS.contains(elementType)) {
        // The doc comment is looked up on the variable first and then on its var statement. Only a
        // comment with at least one child node keeps the stub.
        ASTNode docComment = node.findChildByType(JSStubElementTypes.DOC_COMMENT);
        if (docComment == null) {
          docComment = node.getTreeParent().findChildByType(JSStubElementTypes.DOC_COMMENT);
        }
        if (docComment != null && docComment.getFirstChildNode() != null) {
          return true;
        }
        inFunction = true;
        break;
      }
      else if (JSExtendedLanguagesTokenSetProvider.CLASSES.contains(elementType)) {
        // A class reached before any function always keeps the stub.
        return true;
      }
      else astNode = astNode.getTreeParent();
    }

    // If the walk reaches the root without finding a function, inFunction stays false, and such a
    // variable gets a stub unless it is block-scoped.
    if (inFunction || JSVariableBaseImpl.hasBlockScope(node)) {
      final ASTNode expression = JSTreeUtil.getInitializerNode(node);

      // A scoped variable with no initializer, or with one whose type may be inlined, gets no
      // stub.
      if (expression != null && !JSSymbolUtil.typeMayBeInlined(expression)) {
        return true;
      }
    }
    else {
      return true;
    }

    return false;
  }
}
