/*
 * Models the type produced by an apply-style call as a base type plus a list of argument types,
 * and is used only for evaluation. The two-argument constructor defaults the arguments to a single
 * spread of any, the list constructor replaces null entries with any, and the stream constructor
 * reads back exactly what serialize writes: the base type, then the argument list. Equivalence,
 * hashing, visiting and hierarchy transformation all cover both the base type and every argument.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSApplyCallType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType, JSCallItem, JSType.CompositeStructure {
  @NotNull
  private final JSType myType;
  @NotNull
  private final List<JSType> myArgumentTypes;

  public JSApplyCallType(@NotNull JSType baseType, @NotNull JSTypeSource source) {
    // The default argument list holds one element, a spread of any, built with the same source.
    this(baseType, Collections.<JSType>singletonList(new JSSpreadTypeImpl(source, JSAnyType.get(source))), source);
  }

  public JSApplyCallType(@NotNull JSType baseType, @NotNull List<JSType> argumentTypes, @NotNull JSTypeSource source) {
    super(source);
    myType = baseType;
    // The list is remapped only when it contains a null; for example, [string, null] becomes
    // [string, any], while a list without nulls is kept as given.
    myArgumentTypes = argumentTypes.contains(null)
                      ? ContainerUtil
                        .map(argumentTypes, argument -> ObjectUtils.notNull(argument, JSAnyType.get(source)))
                      : argumentTypes;
  }

  public JSApplyCallType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Reading order must mirror serialize: the base type first, then the argument list, after the
    // superclass has consumed its own part.
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
    myArgumentTypes = JSTypeSerializer.TYPES_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    // The superclass part is written first so that the stream constructor, which calls super
    // before reading, stays in step.
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
    JSTypeSerializer.TYPES_SERIALIZER.write(myArgumentTypes, outputStream);

  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
    for (JSType argument : myArgumentTypes) {
      // Null arguments are skipped here even though the list constructor already replaces them.
      if (argument != null) {
        argument.accept(visitor);
      }
    }
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSApplyCallType(myType, myArgumentTypes, newSource);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Mixes class, the base resolved hash and the combined resolved hash of the argument list.
    return Objects.hash(getClass(), myType.resolvedHashCode(), JSTypeResolvedHashCodeUtil.getResolvedHashCode(myArgumentTypes));
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean substituteGenericsFirst) {
    // The cast relies on the caller having matched the class; both the base type and the argument
    // lists must be equivalent.
    return myType.isEquivalentTo(((JSApplyCallType)type).myType, context, substituteGenericsFirst) &&
           JSTypeCastUtil.areListsEquivalent(myArgumentTypes, ((JSApplyCallType)type).myArgumentTypes, context, substituteGenericsFirst);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // The transform is applied to the base and to each argument; a new instance is built only if
    // any resulting reference differs by identity.
    final JSType newBaseType = childTransform.fun(myType);
    final List<JSType> newArguments = ContainerUtil.map(myArgumentTypes, childTransform);
    if (newBaseType != myType || !ContainerUtil.equalsIdentity(newArguments, myArgumentTypes)) {
      return new JSApplyCallType(newBaseType, newArguments, getSource());
    }
    return this;
  }

  @NotNull
  public JSType getBaseType() {
    return myType;
  }

  @NotNull
  @Override
  public List<JSType> getArgumentTypes(boolean contextual) {
    // The contextual flag is not consulted; the same stored list is returned.
    return myArgumentTypes;
  }

  @Nullable
  @Override
  public PsiElement getPsiContext() {
    return this.getSourceElement();
  }
}
