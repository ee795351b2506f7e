/*
 * Element type for shorthand destructuring properties, such as the a in const {a} = obj. It builds
 * JSDestructuringShorthandedPropertyImpl PSI and JSDestructuringShorthandedPropertyStubImpl stubs.
 * It follows the same rules as the key: value property type: a stub is created only when the
 * enclosing destructuring element passes the var-container check, and the property is never
 * indexed as a symbol.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyBase;
import com.intellij.lang.javascript.psi.impl.JSDestructuringShorthandedPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringShorthandedPropertyStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringShorthandedPropertyElementType extends JSStubElementType<JSStubElement<JSDestructuringShorthandedProperty>,
  JSDestructuringShorthandedProperty> {
  public JSDestructuringShorthandedPropertyElementType() {
    super("DESTRUCTURING_SHORTHANDED_PROPERTY");
  }

  @Override
  public @Nullable JSDestructuringProperty construct(ASTNode node) {
    // The return type is declared as the wider JSDestructuringProperty, but the object built is
    // always the shorthand implementation.
    return new JSDestructuringShorthandedPropertyImpl(node);
  }

  @Override
  public @NotNull JSDestructuringShorthandedPropertyStubImpl createStub(@NotNull final JSDestructuringShorthandedProperty psi,
                                                                        final StubElement parentStub) {
    return new JSDestructuringShorthandedPropertyStubImpl(psi, parentStub);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // The property node itself is not tested. The helper finds the enclosing destructuring
    // pattern, and a null result means no stub is created.
    final ASTNode destructuringElement = JSDestructuringPropertyBase.getDestructuringElement(node);
    return destructuringElement != null && JSVarStatementElementType.shouldCreateStubForVarContainer(destructuringElement);
  }

  @Override
  public @NotNull JSDestructuringShorthandedPropertyStubImpl deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub)
    throws IOException {
    return new JSDestructuringShorthandedPropertyStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull JSDestructuringShorthandedProperty psi) {
    // Returning false leaves these shorthand properties out of the symbol index, even when a stub
    // is created for them.
    return false;
  }
}
