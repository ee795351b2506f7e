/*
 * Element type for TypeScript variables, deciding how their stubs and PSI are created and which
 * variables reach stubs and the symbol index. Stubs are built from PSI or read from a stream,
 * always with this element type. Variables inside functions get no stub, and indexing depends on
 * the variable's grandparent.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptVariableImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptVariableStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptVariableElementType extends JSStubElementType<JSVariableStub<JSVariable>, JSVariable> {

  public TypeScriptVariableElementType() {
    this("TYPESCRIPT_VARIABLE");
  }

  /**
   * Lets a caller reuse this behaviour under another element-type name, while the no-argument form
   * uses TYPESCRIPT_VARIABLE.
   */
  public TypeScriptVariableElementType(String elementType) {
    super(elementType);
  }

  @NotNull
  @Override
  public JSVariableStub<JSVariable> createStub(@NotNull final JSVariable psi, final StubElement parentStub) {
    return new TypeScriptVariableStubImpl(psi, parentStub, this);
  }

  @Override
  @Nullable
  public PsiElement construct(final ASTNode node) {
    return new TypeScriptVariableImpl(node);
  }

  @Override
  @NotNull
  public JSVariableStub<JSVariable> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub)
    throws IOException {
    return new TypeScriptVariableStubImpl(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldCreateStub(final ASTNode node) {
    // The walk starts at the node itself and climbs to the root, so a variable nested at any depth
    // inside a function declaration or expression gets no stub. Only a variable with no function
    // ancestor reaches the final true.
    for (ASTNode cur = node; cur != null; cur = cur.getTreeParent()) {
      IElementType type = cur.getElementType();
      if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type) || JSElementTypes.FUNCTION_EXPRESSIONS.contains(type)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull JSVariable psi) {
    // Only the grandparent is tested: a variable whose grandparent is a TypeScriptClass is
    // indexed, while one whose grandparent is any other kind of element is not.
    PsiElement identifier = psi.getParent();
    PsiElement parent = identifier.getParent();
    return parent instanceof TypeScriptClass || parent instanceof TypeScriptEnum || parent instanceof JSFile || parent instanceof TypeScriptModule;
  }
}
