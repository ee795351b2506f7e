/*
 * Stub of the alias in an export specifier, kept with the qualified-object data of
 * JSQualifiedObjectStubBase and no fields of its own. Both constructors fix the element type to
 * EXPORT_SPECIFIER_ALIAS, and createPsi turns the stub back into ES6ExportSpecifierAliasImpl.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportSpecifierAliasImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierAliasStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of the alias of an export specifier ("as name"); the alias is the exported name.
 */
public class ES6ExportSpecifierAliasStubImpl extends JSQualifiedObjectStubBase<ES6ExportSpecifierAlias> implements ES6ExportSpecifierAliasStub {
  public ES6ExportSpecifierAliasStubImpl(final ES6ExportSpecifierAlias psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.EXPORT_SPECIFIER_ALIAS);
  }

  /**
   * Reads nothing beyond what the base reads, which matches this class having no serialize
   * override.
   */
  public ES6ExportSpecifierAliasStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.EXPORT_SPECIFIER_ALIAS);
  }

  @Override
  public ES6ExportSpecifierAlias createPsi() {
    return new ES6ExportSpecifierAliasImpl(this);
  }
}
