package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.types.PsiGenerator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Element type of the JavaScript nodes that keep a stub; the stub itself makes the element, writes
 * its data and puts it into the indexes.
 */
public abstract class JSStubElementType<StubT extends JSStubElement<?>, PsiT extends PsiElement> extends IStubElementType<StubT, PsiT> implements PsiGenerator<PsiElement> {
  public JSStubElementType(@NonNls @NotNull String debugName) {
    // Every subclass belongs to the JavaScript language.
    super(debugName, JavascriptLanguage.INSTANCE);
  }

  @Override
  public String toString() {
    // The prefix marks these element types in debug output.
    return "JS:" + super.toString();
  }

  /**
   * The id is made of the debug name, so two types with one name must override it.
   */
  @NotNull
  @Override
  public String getExternalId() {
    // Stored stubs are matched to their type by this id, so it must stay unique and unchanged.
    return "JS." + super.toString();
  }

  @Override
  @SuppressWarnings("unchecked")
  public PsiT createPsi(@NotNull StubT stub) {
    // The cast is unchecked, so a stub that makes an element of another class fails later, at the
    // caller.
    return (PsiT)stub.createPsi();
  }

  @Override
  public void serialize(@NotNull StubT stub, @NotNull StubOutputStream dataStream) throws IOException {
    stub.serialize(dataStream);
  }

  @Override
  public void indexStub(@NotNull StubT stub, @NotNull IndexSink sink) {
    stub.index(sink);
  }

  /**
   * Whether the element is a symbol that the symbol indexes and the completion of symbols know.
   */
  public boolean shouldIndexSymbol(@NotNull PsiT psi) {
    // By default every element of this type is indexed as a symbol.
    return true;
  }
}
