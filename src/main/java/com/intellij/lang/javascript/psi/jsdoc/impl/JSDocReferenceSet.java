package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.lang.javascript.psi.impl.JSReferenceSet;
import com.intellij.lang.javascript.psi.impl.JSReferenceSetElement;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * The references of a type or name written in a JSDoc comment, e.g. {@code a.b.C} of
 * {@code @type {a.b.C}}; a method reference ({@code @see #method}) resolves in the context of the
 * documented element.
 */
public class JSDocReferenceSet extends JSReferenceSet {
  private final boolean myMethodRef;

  public JSDocReferenceSet(@NotNull final PsiElement element, @NotNull final String text, final int offset, final boolean methodRef) {
    super(element);
    myMethodRef = methodRef;
    // createTextReference reads myMethodRef, so the text is parsed only after that field is set,
    // not from the super constructor.
    update(text, offset);
  }

  @Override
  protected JSReferenceSetElement createTextReference(final String text, final int offset) {
    // The offset is relative to the element. For example, text C at offset 5 covers 5 to 6.
    return new JSDocReference(this, text, new TextRange(offset, offset + text.length()), myMethodRef);
  }
}
