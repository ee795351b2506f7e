package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.css.impl.CssClassImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.impl.stubs.index.CssClassIndex;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a class selector; the stub keeps the class name.
 */
public class CssClassStubElementType extends CssStubElementType<CssNamedStub, CssClass> {
  public CssClassStubElementType() {
    super("CSS_CLASS");
  }

  @Override
  public CssClass createPsi(@NotNull CssNamedStub stub) {
    return new CssClassImpl(stub, this);
  }

  @NotNull
  @Override
  public CssClass createElement(@NotNull ASTNode node) {
    return new CssClassImpl(node);
  }

  @NotNull
  @Override
  public CssNamedStub createStub(@NotNull CssClass psi, StubElement parentStub) {
    // Kept in the stub so the name is read without parsing the file.
    return new CssNamedStub(parentStub, this, psi.getName());
  }

  @Override
  public void serialize(@NotNull CssNamedStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // Written as one name and read back with readNameString; the two methods must stay in step, or
    // stored stubs are misread.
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
      // The key is the name exactly as written; unlike attribute keys, nothing is lowercased.
      sink.occurrence(CssClassIndex.KEY, name);
    }
  }
}
