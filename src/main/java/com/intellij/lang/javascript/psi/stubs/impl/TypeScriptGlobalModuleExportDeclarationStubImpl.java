/*
 * Stub for an "export as namespace" declaration that reuses the qualified-object base for its name
 * and sets both of the base's qualified-name hooks to true. Both constructors only forward to the
 * base, and createPsi rebuilds the element with the stored element type.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptGlobalModuleExportDeclarationImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptGlobalModuleExportDeclarationStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an "export as namespace X" declaration, which makes the module visible globally under X.
 */
public class TypeScriptGlobalModuleExportDeclarationStubImpl extends JSQualifiedObjectStubBase<TypeScriptGlobalModuleExportDeclaration>
  implements TypeScriptGlobalModuleExportDeclarationStub {
  public TypeScriptGlobalModuleExportDeclarationStubImpl(final TypeScriptGlobalModuleExportDeclaration psi, final StubElement parent,
                                                         @NotNull final JSStubElementType<?, TypeScriptGlobalModuleExportDeclaration> elementType) {
    super(psi, parent, elementType);
  }

  public TypeScriptGlobalModuleExportDeclarationStubImpl(final StubInputStream dataStream, final StubElement parent,
                                                         @NotNull final IStubElementType elementType) throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public TypeScriptGlobalModuleExportDeclaration createPsi() {
    return new TypeScriptGlobalModuleExportDeclarationImpl(this, getStubType());
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // Always true, unlike interfaces and functions, which index their qualified name only as
    // top-level container members.
    return true;
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    // Always goes into the global qualified-name index, whatever namespace the stub tree puts it
    // in, because the declared name is visible globally.
    return true;
  }
}
