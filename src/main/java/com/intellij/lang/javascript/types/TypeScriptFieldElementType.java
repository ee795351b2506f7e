/*
 * Stub element type for TypeScript fields, built on TypeScriptVariableElementType. It turns field
 * PSI into TypeScriptFieldStubImpl stubs, restores them from a StubInputStream, and builds
 * TypeScriptFieldImpl nodes. Subclasses such as the enum field type supply their own id through
 * the second constructor.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFieldImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.impl.TypeScriptFieldStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFieldElementType extends TypeScriptVariableElementType {
  public TypeScriptFieldElementType() {
    // The default id, used when this class is instantiated directly.
    super("TYPESCRIPT_FIELD");
  }

  public TypeScriptFieldElementType(final String externalId) {
    // Lets subclasses register under a different id while keeping this class's stub behaviour.
    super(externalId);
  }

  @NotNull
  @Override
  public JSVariableStub<JSVariable> createStub(@NotNull final JSVariable psi, final StubElement parentStub) {
    // The cast requires psi to be a TypeScriptFieldImpl; a JSVariable of another class throws
    // ClassCastException.
    return new TypeScriptFieldStubImpl((TypeScriptFieldImpl)psi, parentStub, this);
  }

  @NotNull
  @Override
  public JSVariableStub<JSVariable> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new TypeScriptFieldStubImpl(dataStream, parentStub, this);
  }

  @Nullable
  @Override
  public TypeScriptFieldImpl construct(final ASTNode node) {
    return new TypeScriptFieldImpl(node);
  }

  @Override
  public boolean shouldCreateStub(final ASTNode node) {
    // Returns true for every node, so each field of this type, and of subclasses that keep this
    // override, gets a stub whatever the inherited check would decide.
    return true;
  }
}
