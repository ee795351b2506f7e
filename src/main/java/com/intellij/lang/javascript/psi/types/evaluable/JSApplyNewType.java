/*
 * Models the type of a new-expression as a call type flagged by isNewExpression. Both copy
 * overrides rebuild a JSApplyNewType, so copies keep the new-expression flag. Substitution is
 * skipped when the base type is a generic parameter.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents type of expression like {@code new SomeClass<T1, ...>}.
 */
public final class JSApplyNewType extends JSApplyCallType implements JSCodeBasedType {

  public JSApplyNewType(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    super(baseType, source);
  }

  public JSApplyNewType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  public JSApplyNewType(@NotNull JSType baseType, @NotNull List<JSType> argumentTypes, @NotNull JSTypeSource source) {
    super(baseType, argumentTypes, source);
  }

  @Override
  public boolean isNewExpression() {
    // Always true, which marks this call type as a new-expression.
    return true;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Rebuilds with the same base type and the list from getArgumentTypes(false), so the copy
    // remains a JSApplyNewType.
    return new JSApplyNewType(getBaseType(), getArgumentTypes(false), source);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType baseType = getBaseType();
    JSType newBaseType = childTransform.fun(baseType);
    List<JSType> oldArguments = getArgumentTypes(false);
    // Every argument is passed through the transform, so the new list always has the same length
    // as the old.
    List<JSType> newArguments = ContainerUtil.map(oldArguments, childTransform);

    // Lists are compared element by element by identity, so a freshly mapped list holding the same
    // objects counts as unchanged and this is returned.
    if (!ContainerUtil.equalsIdentity(oldArguments, newArguments) || newBaseType != baseType) {
      return new JSApplyNewType(newBaseType, newArguments, getSource());
    }

    return this;
  }

  @NotNull
  @Override
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    final JSType baseType = getBaseType();
    // With a JSGenericParameterImpl base, this type is returned unchanged; every other base goes
    // through the parent's substitution.
    if (baseType instanceof JSGenericParameterImpl) {
      return this;
    }
    return super.substituteImpl(context);
  }
}
