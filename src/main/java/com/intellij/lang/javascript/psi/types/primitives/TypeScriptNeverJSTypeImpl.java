/*
 * Models the TypeScript never type: it prints as "never", has no members, accepts only another
 * never type, and keeps no state beyond its source, so all instances share a hash and count as
 * equivalent. It can be built from a source or directly from a PSI element.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The TypeScript "never" type: the type with no values. Only never itself can be assigned to it.
 */
public final class TypeScriptNeverJSTypeImpl extends JSSimpleTypeBaseImpl implements JSUtilType {
  public TypeScriptNeverJSTypeImpl(@NotNull JSTypeSource source) {
    super(source);
  }

  /**
   * A strict never type whose source is the given element.
   */
  public TypeScriptNeverJSTypeImpl(@NotNull PsiElement sourceElement) {
    this(JSTypeSourceFactory.createTypeSource(sourceElement, true));
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("never");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hash depends on the class only, since nothing else tells two never types apart.
    return getClass().hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // No fallback to the base class: undefined, null, void and every other type are refused here,
    // so no value can be assigned to never.
    return elementType instanceof TypeScriptNeverJSTypeImpl;
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    return true;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The copy differs only in its source.
    return new TypeScriptNeverJSTypeImpl(source);
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    return emptyRecordType();
  }
}
