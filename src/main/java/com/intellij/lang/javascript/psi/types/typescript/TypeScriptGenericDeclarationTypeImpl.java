/*
 * Models a TypeScript generic type parameter at its declaration, identified by a generic id and
 * carrying an optional constraint and an optional default, both held as lazy values. Every
 * structural operation (hierarchy copy, visiting, equivalence, resolved hashing and type text)
 * reads the evaluated constraint and default through their getters. A source change reuses the
 * same lazy values. A hierarchy transform that changes either part stores the results as constant
 * lazy values. toGenericParameter turns the declaration into a parameter type that keeps only the
 * constraint.
 */
package com.intellij.lang.javascript.psi.types.typescript;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSGenericParameterType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptGenericDeclarationTypeImpl extends JSTypeBaseImpl implements JSGenericParameterType {
  @NotNull
  private final JSTypeSubstitutor.JSTypeGenericId myId;

  /**
   * Null means the declaration has no constraint; otherwise the lazy value is read through
   * getValue in getConstraintType, not in the constructor.
   */
  @Nullable
  private final NotNullLazyValue<? extends JSType> myConstraintType;

  /**
   * Null means no default; like the constraint, it is only read through getDefaultType.
   */
  @Nullable
  private final NotNullLazyValue<? extends JSType> myDefaultType;

  public TypeScriptGenericDeclarationTypeImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id,
                                              @Nullable NotNullLazyValue<? extends JSType> constraintType,
                                              @Nullable NotNullLazyValue<? extends JSType> defaultType,
                                              @NotNull JSTypeSource source) {
    super(source);
    myId = id;
    myConstraintType = constraintType;
    myDefaultType = defaultType;
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldDefault = getDefaultType();
    JSType newDefault = JSTypeUtils.transformTypeHierarchySafe(oldDefault, childTransform);

    JSType oldConstraint = getConstraintType();
    JSType newConstraint = JSTypeUtils.transformTypeHierarchySafe(oldConstraint, childTransform);

    // Identity comparison tells whether the transform changed anything; when both parts come back
    // as the same objects the existing instance is returned, so an unchanged hierarchy is not
    // copied.
    if (newDefault == oldDefault && newConstraint == oldConstraint) return this;
    // The transformed parts are already computed, so they are wrapped as constant lazy values; a
    // part that is null after the transform stays absent in the copy.
    return new TypeScriptGenericDeclarationTypeImpl(
      myId,
      newConstraint != null ? NotNullLazyValue.createConstantValue(newConstraint) : null,
      newDefault != null ? NotNullLazyValue.createConstantValue(newDefault) : null,
      getSource()
    );
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Shares the original lazy values, so a source change does not force either part to be
    // evaluated.
    return new TypeScriptGenericDeclarationTypeImpl(myId, myConstraintType, myDefaultType, source);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                 @NotNull ProcessingContext processingContext) {
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Visits the base children first, then the constraint and then the default, skipping whichever
    // is absent.
    super.acceptChildren(visitor);
    final JSType constraintType = getConstraintType();
    if (constraintType != null) constraintType.accept(visitor);

    final JSType defaultType = getDefaultType();
    if (defaultType != null) defaultType.accept(visitor);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable ProcessingContext context,
                                                boolean allowResolve) {

    TypeScriptGenericDeclarationTypeImpl rType = (TypeScriptGenericDeclarationTypeImpl)type;
    // Names are compared before any constraint or default, and the generic ids must still match at
    // the end.
    if (!rType.getName().equals(getName())) return false;

    final JSType rTypeConstraintType = rType.getConstraintType();
    final JSType rTypeDefaultType = rType.getDefaultType();

    final JSType constraintType = getConstraintType();
    // A part is only compared when this side has it; when this side lacks a constraint or default,
    // the other side's value for that part is not checked.
    if (constraintType != null && !constraintType.isEquivalentTo(rTypeConstraintType, context, allowResolve)) return false;

    final JSType defaultType = getDefaultType();
    if (defaultType != null && !defaultType.isEquivalentTo(rTypeDefaultType, context, allowResolve)) return false;

    return myId.equals(rType.myId);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Built from the class, the generic id and the resolved hashes of the evaluated constraint and
    // default.
    return Objects.hash(getClass(), myId.hashCode(),
                        JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getConstraintType()),
                        JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getDefaultType()));
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The text is the name, then the default after '=', then the constraint after ' extends '; for
    // name T, default string and constraint object this yields T=string extends object.
    builder.append(myId.getName());

    final JSType defaultType = getDefaultType();
    if (defaultType != null) {
      builder.append("=");
      defaultType.buildTypeText(format, builder);
    }

    final JSType constraintType = getConstraintType();
    if (constraintType != null) {
      builder.append(" extends ");
      constraintType.buildTypeText(format, builder);
    }
  }

  @Override
  @Nullable
  public JSType getConstraintType() {
    return myConstraintType != null ? myConstraintType.getValue() : null;
  }

  @Nullable
  public JSType getDefaultType() {
    return myDefaultType != null ? myDefaultType.getValue() : null;
  }

  @NotNull
  public String getName() {
    return myId.getName();
  }

  @NotNull
  @Override
  public final JSTypeSubstitutor.JSTypeGenericId getGenericId() {
    return myId;
  }

  @NotNull
  public JSGenericParameterType toGenericParameter() {
    // The default is dropped and the constraint is evaluated now and passed as a plain type; the
    // three-argument constructor sets applying to false.
    return new TypeScriptGenericParameterImpl(myId, getSource(), getConstraintType());
  }

}
