/*
 * Stub shared by TypeScript class declarations and class expressions. Its element type decides
 * which PSI createPsi returns. Indexing adds a local class entry to what JSQualifiedObjectStubBase
 * records, and two overrides decide when the qualified name goes into the general and global
 * indexes.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;
import com.intellij.lang.javascript.types.TypeScriptClassElementType;
import com.intellij.lang.javascript.types.TypeScriptClassExpressionElementType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a TypeScript class declaration or class expression.
 */
public class TypeScriptClassStubImpl extends JSQualifiedObjectStubBase<TypeScriptClass> implements TypeScriptClassStub {
  /**
   * Building requires a JavaScript stub element type for classes.
   */
  public TypeScriptClassStubImpl(final TypeScriptClass psi, final StubElement parent, @NotNull final JSStubElementType<?, TypeScriptClass> elementType) {
    super(psi, parent, elementType);
  }

  public TypeScriptClassStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    // Reads back what the base class wrote.
    super(dataStream, parent, elementType);
  }

  @Override
  public TypeScriptClass createPsi() {
    // An expression element type yields the expression PSI, and any other type yields the
    // declaration PSI. Both branches cast to TypeScriptClassElementType, so the stub type must be
    // one of those or the cast throws.
    return getStubType() instanceof TypeScriptClassExpressionElementType
           ? new TypeScriptClassExpressionImpl(this, (TypeScriptClassElementType)getStubType())
           : new TypeScriptClassImpl(this, (TypeScriptClassElementType)getStubType());
  }

  @Override
  public void index(final IndexSink sink) {
    // The base entries are recorded first, and then a local class entry is added when the class
    // has a name and a local namespace.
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
    // The global qualified name index gets the class only when it comes from the global namespace.
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
