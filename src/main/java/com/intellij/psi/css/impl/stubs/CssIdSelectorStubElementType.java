package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssIdSelector;
import com.intellij.psi.css.impl.CssIdSelectorImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.impl.stubs.index.CssIdIndex;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of an id selector; the stub keeps the id.
 */
public class CssIdSelectorStubElementType extends CssStubElementType<CssNamedStub, CssIdSelector> {
  public CssIdSelectorStubElementType() {
    super("CSS_ID_SELECTOR");
  }

  @Override
  public CssIdSelector createPsi(@NotNull CssNamedStub stub) {
    return new CssIdSelectorImpl(stub, this);
  }

  @NotNull
  @Override
  public CssIdSelector createElement(@NotNull ASTNode node) {
    return new CssIdSelectorImpl(node);
  }

  @NotNull
  @Override
  public CssNamedStub createStub(@NotNull CssIdSelector psi, StubElement parentStub) {
    // Kept in the stub so the id is read without parsing the file.
    return new CssNamedStub(parentStub, this, psi.getName());
  }

  @Override
  public void serialize(@NotNull CssNamedStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // Written as one name and read back with readNameString; the two methods must stay in step.
    dataStream.writeName(stub.getName());
  }

  @NotNull
  @Override
  public CssNamedStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new CssNamedStub(parentStub, this, dataStream.readNameString());
  }

  @Override
  public void indexStub(@NotNull CssNamedStub stub, @NotNull IndexSink sink) {
    String name = stub.getName();
    // A stub without a name adds no index entry.
    if (name != null) {
      // The key is the id exactly as written; nothing is lowercased.
      sink.occurrence(CssIdIndex.KEY, name);
    }
  }
}
