/*
 * Represents the type produced by a require call, holding only the module string, which is
 * serialized after the base data. Hashing and equivalence use the source element and that string;
 * evaluation is left to the base type's substitution.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRequireCallExpressionType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType {
  @NotNull private final String myReferencedModule;

  public JSRequireCallExpressionType(@NotNull String referencedModule, @NotNull JSTypeSource source) {
    super(source);
    myReferencedModule = referencedModule;
  }

  /**
   * Reads the module string that serialize appends after the base data.
   */
  public JSRequireCallExpressionType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myReferencedModule = JSTypeSerializer.readString(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myReferencedModule, outputStream);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), getSourceElement(), myReferencedModule);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Equivalent when source elements are equal (two nulls included) and module strings match;
    // context and allowResolve are not consulted.
    return Objects.equals(getSourceElement(), type.getSourceElement()) &&
           myReferencedModule.equals(((JSRequireCallExpressionType)type).myReferencedModule);
  }

  @NotNull
  public String getReferencedModule() {
    return myReferencedModule;
  }

  @NotNull
  @Override
  protected JSRequireCallExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    // The copy keeps the module string and swaps in the new source.
    return new JSRequireCallExpressionType(getReferencedModule(), source);
  }
}
