package com.intellij.psi.css.impl.stubs.base;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.psi.css.CssElement;
import com.intellij.psi.css.impl.stubs.CssStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of a stylesheet element that has a stub; it makes the element both from a tree node and
 * from a stub.
 */
public abstract class CssStubElementType<S extends CssStub, P extends CssElement> extends IStubElementType<S, P> {
  protected CssStubElementType(@NonNls @NotNull String debugName) {
    // Without an explicit language, the type belongs to plain CSS.
    this(debugName, CSSLanguage.INSTANCE);
  }

  protected CssStubElementType(@NonNls @NotNull String debugName, @NotNull Language language) {
    super(debugName, language);
  }

  /**
   * The element of a tree node of this type.
   */
  @NotNull
  public abstract P createElement(@NotNull ASTNode node);

  @NotNull
  @Override
  public String getExternalId() {
    // "css." followed by this type's string form. Renaming a type changes the id its stored stubs
    // are known by.
    return "css." + this;
  }

  @Override
  public void indexStub(@NotNull S stub, @NotNull IndexSink sink) {
  }
}
