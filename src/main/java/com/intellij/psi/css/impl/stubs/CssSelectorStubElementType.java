/*
 * Element type for selectors, whose stub records only whether the selector uses '&'. createStub
 * chooses a CssNamedStub carrying the constant AMPERSAND_KEY for such selectors and a plain
 * CssStub otherwise. serialize stores that choice as one boolean, deserialize reads it and
 * rebuilds the same kind of stub, and indexStub records every named stub under the single key of
 * CssAmpersandSelectorIndex. CssIndexUtil.processAmpersandSelectors reads that index back.
 */
package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.impl.CssSelectorImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.impl.stubs.index.CssAmpersandSelectorIndex;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a selector.
 */
public class CssSelectorStubElementType extends CssStubElementType<CssStub, CssSelector> {
  public CssSelectorStubElementType() {
    super("CSS_SELECTOR");
  }

  @Override
  public CssSelector createPsi(@NotNull CssStub stub) {
    return new CssSelectorImpl(stub, this);
  }

  @NotNull
  @Override
  public CssSelector createElement(@NotNull ASTNode node) {
    return new CssSelectorImpl(node);
  }

  /**
   * A selector with '&amp;' gets a named stub, so it can be indexed.
   */
  @NotNull
  @Override
  public CssStub createStub(@NotNull CssSelector psi, StubElement parentStub) {
    return psi.isAmpersandSelector() ? new CssNamedStub(parentStub, this, CssAmpersandSelectorIndex.AMPERSAND_KEY)
                                     : new CssStub(parentStub, this);
  }

  @Override
  public void serialize(@NotNull CssStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // The name itself is never written, because it is always the same constant; the boolean alone
    // is enough to restore it.
    dataStream.writeBoolean(stub instanceof CssNamedStub);
  }

  @NotNull
  @Override
  public CssStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads the single flag written by serialize; true restores a named stub, so indexStub will
    // index it again.
    return dataStream.readBoolean() ? new CssNamedStub(parentStub, this, CssAmpersandSelectorIndex.AMPERSAND_KEY)
                                    : new CssStub(parentStub, this);
  }

  @Override
  public void indexStub(@NotNull CssStub stub, @NotNull IndexSink sink) {
    // Plain stubs add nothing to any index.
    if (stub instanceof CssNamedStub) {
      sink.occurrence(CssAmpersandSelectorIndex.KEY, CssAmpersandSelectorIndex.AMPERSAND_KEY);
    }
  }
}
