/*
 * Element type for TypeScript function properties, built on the ES6 function property element type
 * but typed to TypeScriptFunctionProperty. A parsed node becomes a TypeScriptFunctionPropertyImpl.
 * A stub comes either from a live PSI element or from a serialized stream. Both paths yield
 * TypeScriptFunctionPropertyStubImpl, exposed only through the generic ES6FunctionPropertyStub
 * interface.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FunctionPropertyStub;
import com.intellij.lang.ecmascript6.types.ES6FunctionPropertyElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionProperty;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptFunctionPropertyStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionPropertyElementType
  extends ES6FunctionPropertyElementType<ES6FunctionPropertyStub<TypeScriptFunctionProperty>, TypeScriptFunctionProperty> {

  public TypeScriptFunctionPropertyElementType() {
    super("TYPESCRIPT_FUNCTION_PROPERTY");
  }

  @NotNull
  @Override
  public ES6FunctionPropertyStub<TypeScriptFunctionProperty> createStub(@NotNull final TypeScriptFunctionProperty psi, StubElement parentStub) {
    // Called while the stub tree is built from PSI; the returned stub hangs under parentStub.
    return new TypeScriptFunctionPropertyStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new TypeScriptFunctionPropertyImpl(node);
  }

  @NotNull
  @Override
  public ES6FunctionPropertyStub<TypeScriptFunctionProperty> deserialize(@NotNull final StubInputStream dataStream,
                                                                         final StubElement parentStub)
    throws IOException {
    // Rebuilds the stub from the stream, which must be read in the same order the stub wrote it or
    // the stubs after it get the wrong data.
    return new TypeScriptFunctionPropertyStubImpl(dataStream, parentStub);
  }
}
