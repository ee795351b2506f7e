/*
 * Base for string-literal types that also carry a key. Each instance is a string literal of its
 * text and also holds a plain JSStringLiteralTypeImpl of the same text. Assignability is delegated
 * to that plain twin. Subclasses provide createInstance, through which every copy goes so the
 * concrete class is kept, and a parser prefix that is mixed into the hash.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public abstract class JSLiteralKeyTypeBaseImpl extends JSStringLiteralTypeImpl implements JSType.CompositeStructure, JSLiteralKeyType {
  @NotNull
  private final JSPrimitiveLiteralType<String> mySimpleLiteralType;

  public JSLiteralKeyTypeBaseImpl(@NotNull String literal, @NotNull JSTypeSource source) {
    super(literal, false, source);
    // The plain twin is built with the same literal, flag and source as this object, but without
    // the key behaviour.
    mySimpleLiteralType = new JSStringLiteralTypeImpl(literal, false, source);
  }

  @Override
  @NotNull
  public final JSPrimitiveLiteralType<String> asSimpleLiteralType() {
    return mySimpleLiteralType;
  }

  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull final ProcessingContext processingContext) {
    // Assignability runs on the plain literal, so the key wrapper accepts exactly what its string
    // literal accepts.
    return ((JSStringLiteralTypeImpl)asSimpleLiteralType()).isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  protected abstract JSLiteralKeyTypeBaseImpl createInstance(@NotNull String literal, @NotNull JSTypeSource source);

  @NotNull
  public abstract String getTypeParserPrefix();

  @NotNull
  @Override
  protected final JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // There are no child types to transform, so the hierarchy copy is always this instance.
    return this;
  }

  @Override
  @NotNull
  protected final JSStringLiteralTypeImpl copyWithNewSource(@NotNull final JSTypeSource source) {
    return createInstance(getLiteral(), source);
  }

  @Override
  @NotNull
  public final JSLiteralType copyWithAllowWidening(boolean value) {
    if (myAllowWidening == value) {
      // When the flag already matches, no copy is needed.
      return this;
    }
    else {
      return createInstance(getLiteral(), getSource());
    }
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, final ProcessingContext processingContext, final boolean allowResolve) {
    // Only the unquoted text is compared. Because this runs only for the same class, the prefixes
    // already match.
    return myUnquotedValue.equals(((JSLiteralKeyTypeBaseImpl)type).myUnquotedValue);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The prefix joins the literal's hash so that key types of different subclasses with the same
    // text hash apart.
    return Objects.hash(super.resolvedHashCodeImpl(), getTypeParserPrefix());
  }
}
