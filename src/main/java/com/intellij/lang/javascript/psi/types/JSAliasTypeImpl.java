/*
 * Wraps the type an alias expands to together with the alias reference itself. Structural
 * questions, such as the record type, go to the expanded type, while presentable and code text
 * print the alias. Transformations rebuild only the expanded type and carry the alias reference
 * over unchanged.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;

/**
 * The type a type alias stands for, remembering the alias: it behaves as the aliased type but shows
 * the alias name (with its type arguments) to the user.
 */
public final class JSAliasTypeImpl extends JSWrapperTypeBase {
  @NotNull private final JSType myAlias;
  @NotNull private final JSType myOriginalType;

  public JSAliasTypeImpl(@NotNull JSType alias, @NotNull JSType originalType, @NotNull JSTypeSource source) {
    super(source);
    myAlias = alias;
    myOriginalType = originalType;
  }

  /**
   * The alias reference, e.g. Partial&lt;Foo&gt;.
   */
  @NotNull
  public JSType getAlias() {
    return myAlias;
  }

  @NotNull
  @Override
  public JSType getOriginalType() {
    return myOriginalType;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Only these two formats print the alias, e.g. Partial<Foo> instead of its expanded members;
    // every other format falls back to the wrapper base.
    if (format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE) {
      myAlias.buildTypeText(format, builder);
      return;
    }
    super.buildTypeTextImpl(format, builder);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newOriginal = JSTypeUtils.transformTypeHierarchySafe(myOriginalType, childTransform);
    // Returning this when the transform changed nothing keeps the same instance, so an unchanged
    // hierarchy can be told by reference.
    if (newOriginal == myOriginalType) return this;
    return new JSAliasTypeImpl(myAlias, newOriginal, getSource());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSAliasTypeImpl(myAlias, myOriginalType, source);
  }

  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    return myOriginalType.asRecordType();
  }
}
