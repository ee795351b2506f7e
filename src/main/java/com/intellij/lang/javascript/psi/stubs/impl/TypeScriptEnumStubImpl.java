/*
 * Stub of a TypeScript enum that always uses the TYPESCRIPT_ENUM element type. Indexing adds a
 * local class entry to what JSQualifiedObjectStubBase records, and two overrides limit when the
 * qualified name is indexed.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of an enum.
 */
public class TypeScriptEnumStubImpl extends JSQualifiedObjectStubBase<TypeScriptEnum> implements TypeScriptEnumStub {
  public TypeScriptEnumStubImpl(final TypeScriptEnum psi, final StubElement parent) {
    // The element type is fixed, so a caller cannot pass a different one.
    super(psi, parent, JSStubElementTypes.TYPESCRIPT_ENUM);
  }

  public TypeScriptEnumStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    // Reads back what the base class wrote, with the same fixed element type.
    super(dataStream, parent, JSStubElementTypes.TYPESCRIPT_ENUM);
  }

  @Override
  public TypeScriptEnum createPsi() {
    return new TypeScriptEnumImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
    // The base entries come first; then a local class entry is added when the enum has a name and
    // a local namespace.
    super.index(sink);
    JSStubIndexingUtils.indexLocalClass(this, sink);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // Only members of a top-level container have their qualified name indexed.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    // The global qualified name index gets the enum only when it comes from the global namespace.
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
