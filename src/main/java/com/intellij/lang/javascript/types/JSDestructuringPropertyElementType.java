/*
 * Element type for a key: value property inside an object destructuring pattern. A property gets a
 * stub only when its enclosing pattern would itself be stubbed. Even then, it is kept out of the
 * symbol index. createStub returns the concrete JSDestructuringPropertyStubImpl, while the
 * declared stub type is the wider JSStubElement.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyBase;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringPropertyStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringPropertyElementType extends JSStubElementType<JSStubElement<JSDestructuringProperty>, JSDestructuringProperty> {
  public JSDestructuringPropertyElementType() {
    super("DESTRUCTURING_PROPERTY");
  }

  @Override
  public @NotNull JSDestructuringPropertyStubImpl createStub(@NotNull final JSDestructuringProperty psi, final StubElement parentStub) {
    return new JSDestructuringPropertyStubImpl(psi, parentStub);
  }

  @Override
  public @Nullable JSDestructuringProperty construct(ASTNode node) {
    return new JSDestructuringPropertyImpl(node);
  }

  @Override
  public @NotNull JSDestructuringPropertyStubImpl deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub)
    throws IOException {
    return new JSDestructuringPropertyStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // The check is made on the enclosing destructuring element, not on this node. If the lookup
    // returns null, the property gets no stub. Otherwise it is stubbed exactly when its pattern
    // passes the var-container rule.
    final ASTNode destructuringElement = JSDestructuringPropertyBase.getDestructuringElement(node);
    return destructuringElement != null && JSVarStatementElementType.shouldCreateStubForVarContainer(destructuringElement);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull JSDestructuringProperty psi) {
    // Stubs are still built, but returning false keeps these properties from being indexed as
    // symbols.
    return false;
  }
}
