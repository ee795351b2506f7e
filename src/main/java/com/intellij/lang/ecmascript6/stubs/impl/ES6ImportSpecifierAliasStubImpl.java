/*
 * Stub of the alias in an import specifier, kept with JSQualifiedObjectStubBase data and no fields
 * of its own. Both constructors fix the element type to IMPORT_SPECIFIER_ALIAS, and createPsi
 * rebuilds ES6ImportSpecifierAliasImpl.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportSpecifierAliasImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierAliasStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of the alias of an import specifier ("as name"); the alias is the local name.
 */
public class ES6ImportSpecifierAliasStubImpl extends JSQualifiedObjectStubBase<ES6ImportSpecifierAlias> implements ES6ImportSpecifierAliasStub {
  public ES6ImportSpecifierAliasStubImpl(final ES6ImportSpecifierAlias psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.IMPORT_SPECIFIER_ALIAS);
  }

  /**
   * Reads nothing beyond the base data, which matches this class not overriding serialize.
   */
  public ES6ImportSpecifierAliasStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.IMPORT_SPECIFIER_ALIAS);
  }

  @Override
  public ES6ImportSpecifierAlias createPsi() {
    return new ES6ImportSpecifierAliasImpl(this);
  }
}
