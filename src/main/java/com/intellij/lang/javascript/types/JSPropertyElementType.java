/*
 * Describes the stub element type for a JavaScript property. construct wraps an AST node in
 * JSPropertyImpl, createStub captures a property into JSPropertyStubImpl, and deserialize rebuilds
 * that stub from a stream. shouldIndexSymbol lets the property's own indexing data decide whether
 * it is indexed as a symbol.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSPropertyStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JSPropertyElementType extends JSStubElementType<JSPropertyStub, JSProperty> {
  public JSPropertyElementType() {
    this("PROPERTY");
  }

  /**
   * Protected, so only this class and subclasses can register the same behaviour under a debug
   * name other than PROPERTY.
   */
  protected JSPropertyElementType(@NonNls String debugName) {
    super(debugName);
  }

  @Override
  public JSElement construct(final ASTNode node) {
    return new JSPropertyImpl(node);
  }

  @Override
  @NotNull
  public JSPropertyStub createStub(@NotNull JSProperty property, StubElement parentStub) {
    return new JSPropertyStubImpl(property, parentStub, this);
  }

  @Override
  @NotNull
  public JSPropertyStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSPropertyStubImpl(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull JSProperty property) {
    // A property with no indexing data is indexed by default. When data is present, its
    // addUnderlyingElementToSymbolIndex answer alone decides, so false there keeps the property
    // out.
    final JSElementIndexingData indexingData = property.getIndexingData();
    return indexingData == null || indexingData.addUnderlyingElementToSymbolIndex();
  }
}
