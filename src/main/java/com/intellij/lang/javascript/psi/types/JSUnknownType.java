package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unknown type, one shared instance per source language.
 * JS: presented as '?'
 * TS: presented as 'unknown'
 */
public final class JSUnknownType extends JSAnyType {
  /**
   * The private constructor makes these two the only instances, so identity alone tells the
   * language apart.
   */
  public static final JSUnknownType JS_INSTANCE = new JSUnknownType(JSTypeSource.SourceLanguage.JS);

  public static final JSUnknownType TS_INSTANCE = new JSUnknownType(JSTypeSource.SourceLanguage.TS);

  private JSUnknownType(JSTypeSource.SourceLanguage language) {
    super(language, true);
  }

  @Override
  public void serialize(final @NotNull StringBuilder outputStream) {
    //value is defined by being the only instance so no data to serialize
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format, @NotNull final JSTypeTextBuilder builder) {
    // The JS instance prints '?'. Any other instance can only be the TS one and prints 'unknown'.
    builder.append(this == JS_INSTANCE ? "?" : "unknown");
  }

  @Override
  public boolean isEquivalentToWithSameClass(final @NotNull JSType type,
                                             final @Nullable ProcessingContext processingContext,
                                             final boolean allowResolve) {
    // Equivalence is identity, so the JS and TS unknown types are never equivalent to each other.
    return type == this;
  }
}
