/*
 * Element type for TypeScript typeof type queries, built on TypeScriptTypeElementType. It creates
 * a TypeScriptTypeofTypeStubImpl either from PSI or from a stub input stream, handing over this
 * element type each time, and turns an AST node into a TypeScriptTypeofTypeImpl.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeofTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeofTypeStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptTypeofTypeStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeofTypeElementType extends TypeScriptTypeElementType<TypeScriptTypeofTypeStub, TypeScriptTypeofType> {

  public TypeScriptTypeofTypeElementType() {
    super("TYPEOF_TYPE");
  }

  @NotNull
  @Override
  public TypeScriptTypeofTypeStub createStub(@NotNull TypeScriptTypeofType psi, StubElement parentStub) {
    return new TypeScriptTypeofTypeStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public TypeScriptTypeofTypeStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new TypeScriptTypeofTypeStubImpl(dataStream, parentStub, this);
  }

  /**
   * The return type is narrowed to TypeScriptTypeofTypeImpl, which Java allows for an override, so
   * callers holding this class get the concrete PSI type without a cast.
   */
  @Nullable
  @Override
  public TypeScriptTypeofTypeImpl construct(ASTNode node) {
    return new TypeScriptTypeofTypeImpl(node);
  }
}
