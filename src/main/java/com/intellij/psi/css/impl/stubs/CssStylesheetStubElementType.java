/*
 * Element type for the stylesheet root, created with a caller-given debug name and language, so
 * CSS and its dialects each get their own instance of the same code. The stub stores nothing, so
 * serialize writes nothing and deserialize only makes a new CssStub. createPsi and createElement
 * both produce a CssStubStylesheet. The class also implements CssStylesheetElementTypeBase.
 */
package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.impl.CssStubStylesheet;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.impl.util.CssStylesheetElementTypeBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of the stylesheet node of a language (CSS or a dialect).
 */
public class CssStylesheetStubElementType extends CssStubElementType<CssStub, CssStylesheet> implements CssStylesheetElementTypeBase {
  public CssStylesheetStubElementType(@NonNls @NotNull String debugName, @NotNull Language language) {
    // The external id is "css." followed by the debug name, so each language's instance needs its
    // own debug name to keep the ids distinct.
    super(debugName, language);
  }

  @Override
  public CssStylesheet createPsi(@NotNull CssStub stub) {
    return new CssStubStylesheet(stub, this);
  }

  @NotNull
  @Override
  public CssStylesheet createElement(@NotNull ASTNode node) {
    return new CssStubStylesheet(node);
  }

  @NotNull
  @Override
  public CssStub createStub(@NotNull CssStylesheet psi, StubElement parentStub) {
    return new CssStub(parentStub, this);
  }

  /**
   * Writes nothing, matching deserialize, which reads nothing.
   */
  @Override
  public void serialize(@NotNull CssStub stub, @NotNull StubOutputStream dataStream) {
  }

  @NotNull
  @Override
  public CssStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) {
    return new CssStub(parentStub, this);
  }
}
