package com.intellij.lang.javascript.psi.impl;

import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The references of a dotted name written as text inside an element (a string literal, a JSDoc
 * type, a JSX tag name): one reference per segment, each resolving the name up to and including
 * its segment. The quotes of a quoted text are not part of any segment.
 */
public class JSReferenceSet {
  @NotNull protected final PsiElement element;
  private final boolean mySoft;
  /**
   * The text the references were made from, without quotes.
   */
  protected String myReferenceText;
  protected PsiReference[] myReferences;
  /**
   * The fixes offered for the references that do not resolve; none when null.
   */
  @Nullable protected LocalQuickFixProvider myLocalQuickFixProvider;

  /**
   * A set of soft references, filled by {@link #update}.
   */
  public JSReferenceSet(@NotNull final PsiElement element) {
    this.element = element;
    mySoft = true;
  }

  /**
   * A set made from the text found at the offset inside the element.
   */
  public JSReferenceSet(@NotNull final PsiElement element, @NotNull final String text, final int offset, final boolean soft) {
    this.element = element;
    mySoft = soft;
    update(text, offset);
  }

  /**
   * Makes the references again for the text found at the offset inside the element; a text in
   * quotes loses them.
   */
  public void update(@NotNull final String text, final int offset) {
    String value = text;
    int start = offset;
    if (value.length() >= 2) {
      final char first = value.charAt(0);
      // Only a matching quote at both ends is stripped, and the start moves past the opening one;
      // a lone quote is kept. Example: the text 'a.b' at offset 5 gives the value a.b starting at
      // 6.
      if ((first == '"' || first == '\'' || first == '`') && value.charAt(value.length() - 1) == first) {
        value = value.substring(1, value.length() - 1);
        start++;
      }
    }
    myReferenceText = value;
    myReferences = reparse(value, start);
  }

  /**
   * One reference per non-empty dot-separated segment of the value.
   */
  protected PsiReference[] reparse(@NotNull final String value, final int offset) {
    final List<PsiReference> references = new ArrayList<>();
    int start = 0;
    while (true) {
      final int dot = value.indexOf('.', start);
      final int end = dot < 0 ? value.length() : dot;
      // Empty segments make no reference but still move the offsets. Example: "a..b" at offset 1
      // gives "a" from 1 to 2 and "b" from 4 to 5; an empty value gives no references.
      if (end > start) references.add(createTextReference(value.substring(start, end), offset + start));
      if (dot < 0) break;
      start = dot + 1;
    }
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }

  /**
   * The reference of one segment starting at the offset inside the element.
   */
  protected JSReferenceSetElement createTextReference(final String text, final int offset) {
    return new JSTextReference(this, text, new TextRange(offset, offset + text.length()));
  }

  @NotNull
  public PsiReference[] getReferences() {
    // Before any update, the set has no references.
    return myReferences != null ? myReferences : PsiReference.EMPTY_ARRAY;
  }

  @NotNull
  public PsiElement getElement() {
    return element;
  }

  public boolean isSoft() {
    return mySoft;
  }
}
