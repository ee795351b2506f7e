package com.intellij.lang.javascript.psi.types;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a type comes from: the file it is evaluated in, the element that declared or produced it,
 * the language whose rules apply to it and whether it was stated strictly (declared) or guessed.
 */
public final class JSTypeSource {
  /**
   * A guessed JavaScript type that comes from no element.
   */
  public static final JSTypeSource EMPTY = new JSTypeSource(null, null, SourceLanguage.JS, false);
  /**
   * A guessed TypeScript type that comes from no element.
   */
  public static final JSTypeSource EMPTY_TS = new JSTypeSource(null, null, SourceLanguage.TS, false);
  /**
   * A declared (strict) JavaScript type that comes from no element.
   */
  public static final JSTypeSource EXPLICITLY_DECLARED = new JSTypeSource(null, null, SourceLanguage.JS, true);

  /**
   * The language whose typing rules a type follows.
   */
  public enum SourceLanguage {
    JS,
    TS,
    /**
     * ActionScript (ECMAScript 4).
     */
    AS
  }

  /**
   * Null in the shared constants, which belong to no file.
   */
  @Nullable private final PsiFile myScope;
  @Nullable private final PsiElement mySourceElement;
  @NotNull private final SourceLanguage myLanguage;
  private final boolean myStrict;

  public JSTypeSource(@Nullable PsiFile scope, @Nullable PsiElement sourceElement, @NotNull SourceLanguage language, boolean strict) {
    myScope = scope;
    mySourceElement = sourceElement;
    myLanguage = language;
    myStrict = strict;
  }

  /**
   * The file the type was built in, used as the scope of name lookups.
   */
  @Nullable
  public PsiFile getScope() {
    return myScope;
  }

  @Nullable
  public PsiElement getSourceElement() {
    return mySourceElement;
  }

  @NotNull
  public SourceLanguage getLanguage() {
    return myLanguage;
  }

  /**
   * True for a type that was declared (e.g. by a type annotation), false for a guessed one.
   */
  public boolean isStrict() {
    return myStrict;
  }

  public boolean isTypeScript() {
    // Exactly one of isTypeScript, isJavaScript and isEcma is true, since each tests a different
    // language.
    return myLanguage == SourceLanguage.TS;
  }

  public boolean isJavaScript() {
    return myLanguage == SourceLanguage.JS;
  }

  /**
   * True for ActionScript, whose types follow the ECMAScript 4 rules.
   */
  public boolean isEcma() {
    return myLanguage == SourceLanguage.AS;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JSTypeSource source = (JSTypeSource)o;
    // All four fields count: two sources of the same language and strictness differ when their
    // elements differ.
    return myStrict == source.myStrict &&
           myLanguage == source.myLanguage &&
           Objects.equals(myScope, source.myScope) &&
           Objects.equals(mySourceElement, source.mySourceElement);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal sources hash alike.
    return Objects.hash(myScope, mySourceElement, myLanguage, myStrict);
  }

  @Override
  public String toString() {
    // The scope is left out of the text.
    return "JSTypeSource(" + myLanguage + (myStrict ? ", strict" : "") + (mySourceElement != null ? ", " + mySourceElement : "") + ")";
  }
}
