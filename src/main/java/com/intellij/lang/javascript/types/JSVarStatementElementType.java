/*
 * Defines the element type for variable statements; its main job is to decide whether a statement
 * gets a stub at all. shouldCreateStub hands off to a recursive walk. The walk goes down through
 * var statements, destructuring containers and destructuring objects until it reaches variable
 * nodes, then lets each variable's own stub element type answer. The statement gets a stub as soon
 * as one variable under it wants one; otherwise it is left out of the stub tree.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSDestructuringObjectImpl;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyBase;
import com.intellij.lang.javascript.psi.impl.JSVarStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSVarStatementStubImpl;
import com.intellij.lang.javascript.psi.util.JSDestructuringVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSVarStatementElementType extends JSStubElementType<JSVarStatementStub, JSVarStatement> {
  public JSVarStatementElementType() {
    // Uses the default debug name; the string constructor lets the same stub logic be registered
    // under another name.
    this("VAR_STATEMENT");
  }

  public JSVarStatementElementType(final String name) {
    super(name);
  }

  @Override
  public boolean shouldCreateStub(final ASTNode node) {
    return shouldCreateStubForVarContainer(node);
  }

  /**
   * Public and static so that other element types can run the same check. Any other node type
   * gives false, and so does a container with no matching children or one whose children all
   * answer false.
   */
  public static boolean shouldCreateStubForVarContainer(@NotNull ASTNode node) {
    IElementType elementType = node.getElementType();
    // Destructuring objects are walked property by property, since the bound element sits inside
    // each property node; a property with no such element is skipped.
    if (elementType == JSStubElementTypes.DESTRUCTURING_OBJECT) {
      for (ASTNode p : JSDestructuringObjectImpl.getProperties(node)) {
        ASTNode elementNode = JSDestructuringPropertyBase.getDestructuringElement(p);
        if (elementNode != null) {
          if (shouldCreateStubForVarContainer(elementNode)) return true;
        }
      }
    }
    else if (JSElementTypes.VAR_STATEMENTS.contains(elementType) ||
             JSElementTypes.DESTRUCTURING_CONTAINERS.contains(elementType) ||
             JSExtendedLanguagesTokenSetProvider.DESTRUCTURING_ELEMENTS.contains(elementType) ||
             JSStubElementTypes.DESTRUCTURING_ARRAY_REST == elementType
      ) {
      // Only children in the var-and-container set are visited, so other children such as
      // initializers never trigger a stub.
      for (ASTNode child : node.getChildren(JSDestructuringVisitor.VAR_AND_CONTAINERS)) {
        if (shouldCreateStubForVarContainer(child)) return true;
      }
    }
    else if (JSExtendedLanguagesTokenSetProvider.VARIABLES.contains(elementType) && elementType instanceof IStubElementType) {
      return ((IStubElementType)elementType).shouldCreateStub(node);
    }

    return false;
  }

  @NotNull
  @Override
  public JSVarStatementStub createStub(@NotNull final JSVarStatement psi, final StubElement parentStub) {
    return new JSVarStatementStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(final ASTNode node) {
    return new JSVarStatementImpl(node);
  }

  @NotNull
  @Override
  public JSVarStatementStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSVarStatementStubImpl(dataStream, parentStub, this);
  }
}
