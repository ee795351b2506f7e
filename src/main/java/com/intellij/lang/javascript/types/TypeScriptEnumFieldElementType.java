/*
 * Stub element type for members of a TypeScript enum. It reuses TypeScriptFieldElementType,
 * including its override that gives every node a stub, and swaps in enum-specific stub and PSI
 * classes.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumFieldImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptEnumFieldStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptEnumFieldElementType extends TypeScriptFieldElementType {

  public TypeScriptEnumFieldElementType() {
    // Uses the parent's externalId constructor so this type gets its own id rather than
    // "TYPESCRIPT_FIELD".
    super("TYPESCRIPT_ENUM_FIELD");
  }

  @NotNull
  @Override
  public JSVariableStub<JSVariable> createStub(@NotNull final JSVariable psi, final StubElement parentStub) {
    // The cast assumes psi is a TypeScriptEnumFieldImpl, as construct below produces; any other
    // JSVariable throws ClassCastException. Passing this lets the stub refer back to its element
    // type.
    return new TypeScriptEnumFieldStubImpl((TypeScriptEnumFieldImpl)psi, parentStub, this);
  }

  @NotNull
  @Override
  public JSVariableStub<JSVariable> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Pairs with createStub: both paths yield a TypeScriptEnumFieldStubImpl tied to this element
    // type.
    return new TypeScriptEnumFieldStubImpl(dataStream, parentStub, this);
  }

  @Nullable
  @Override
  public TypeScriptEnumFieldImpl construct(final ASTNode node) {
    return new TypeScriptEnumFieldImpl(node);
  }
}
