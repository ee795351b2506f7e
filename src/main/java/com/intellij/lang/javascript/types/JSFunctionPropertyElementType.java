/*
 * Generic element type for function properties, whose stub and PSI types are type parameters so
 * subclasses can narrow them while reusing PSI construction, stub creation and stub reading. Every
 * function property is indexed as a symbol.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSFunctionElementTypeBase;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.impl.JSFunctionPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionPropertyStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionPropertyStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionPropertyElementType<StubT extends JSFunctionPropertyStub<PsiT>, PsiT extends JSFunctionProperty>
  extends JSFunctionElementTypeBase<StubT,PsiT> {

  public JSFunctionPropertyElementType() {
    super("JS_FUNCTION_PROPERTY");
  }

  protected JSFunctionPropertyElementType(final String debugName) {
    super(debugName);
  }

  @NotNull
  public StubT createStub(@NotNull final PsiT psi, final StubElement parentStub) {
    // The cast is unchecked: a JSFunctionPropertyStubImpl is returned whatever StubT is, so a
    // subclass with a different stub class must override both this and deserialize, or callers
    // fail with ClassCastException.
    return (StubT) new JSFunctionPropertyStubImpl<>(psi, parentStub);
  }

  @NotNull
  public StubT deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return (StubT) new JSFunctionPropertyStubImpl<>(dataStream, parentStub);
  }

  @Nullable
  public PsiElement construct(ASTNode node) {
    return new JSFunctionPropertyImpl<>(node);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull PsiT psi) {
    // Unconditional, unlike function expressions, which are indexed only under a default export.
    return true;
  }
}
