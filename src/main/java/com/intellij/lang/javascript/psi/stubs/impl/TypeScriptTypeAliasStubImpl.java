/*
 * Type alias stubs built on the qualified-object base with the fixed TYPESCRIPT_TYPE_ALIAS element
 * type. Indexing runs the base indexing and then indexLocalClass. Two hooks narrow which
 * qualified-name indexes the alias enters.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAliasImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeAliasStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of a type alias.
 */
public class TypeScriptTypeAliasStubImpl extends JSQualifiedObjectStubBase<TypeScriptTypeAlias> implements TypeScriptTypeAliasStub {
  /**
   * Both constructors pin the element type to TYPESCRIPT_TYPE_ALIAS.
   */
  public TypeScriptTypeAliasStubImpl(final TypeScriptTypeAlias psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
  }

  public TypeScriptTypeAliasStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
  }

  @Override
  public TypeScriptTypeAlias createPsi() {
    return new TypeScriptTypeAliasImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
    // The shared base indexing runs first, then the alias is also passed to the local-class step.
    super.index(sink);
    JSStubIndexingUtils.indexLocalClass(this, sink);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // Qualified-name indexing applies only when TypeScriptPsiUtil.isTopLevelContainerMember holds
    // for this stub.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    // The global qualified-name index gets the alias only when StubTreeUtil.isFromGlobalNamespace
    // holds for it.
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
