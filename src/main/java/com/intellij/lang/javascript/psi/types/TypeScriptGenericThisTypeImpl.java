/*
 * Models TypeScript's polymorphic `this` type, which may be bound to an owner type. When an owner
 * is present, assignability, equivalence, hashing, complete substitution and record conversion all
 * go through it. Without one, complete substitution falls back to the any type. Every instance
 * shares a single "this" generic id for substitution. Hierarchy transforms rebuild the instance
 * only when the owner changes, while a new source always yields a new instance.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGenericThisTypeImpl extends JSTypeBaseImpl implements JSTypeWithIncompleteSubstitution {

  /**
   * Shared by all instances through getGenericId, so a substitution keyed on it treats every
   * `this` type as the same generic parameter.
   */
  public static final JSTypeSubstitutor.StringGenericId THIS_TYPE_GENERIC_ID = new JSTypeSubstitutor.StringGenericId("this");

  @NotNull
  public static JSTypeSubstitutor.JSTypeGenericId createThisTypeGenericId(@NotNull JSType qualifierType) {
    // The qualifier type has no effect on the result: every caller gets the one shared id.
    return THIS_TYPE_GENERIC_ID;
  }

  /**
   * Null means the `this` type is not bound to any owner.
   */
  @Nullable
  private final JSType myOwnerType;

  public TypeScriptGenericThisTypeImpl(@NotNull JSTypeSource source, @Nullable JSType ownerType) {
    super(source);
    myOwnerType = ownerType;
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitTypeScriptThisGenericType(this);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType ownerType = JSTypeUtils.transformTypeHierarchySafe(myOwnerType, childTransform);
    // The reference check returns the same object when the transform left the owner untouched, so
    // callers comparing by identity see no change.
    if (myOwnerType == ownerType) return this;
    return new TypeScriptGenericThisTypeImpl(getSource(), ownerType);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The text is "this" whatever the owner, so two `this` types with different owners print
    // identically.
    builder.append("this");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Without an owner, all `this` types are equivalent, so they hash alike whatever their
    // sources.
    int superHash = myOwnerType == null
                    ? 0
                    : myOwnerType.resolvedHashCode();
    // The class is mixed in with the owner's hash, so a `this` type bound to T does not simply
    // reuse T's own hash.
    return Objects.hash(getClass(), superHash);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                 @NotNull ProcessingContext processingContext) {
    JSType ownerType = myOwnerType;
    // A bound `this` accepts exactly what its owner accepts; an unbound one uses the base rule.
    if (ownerType != null) {
      return ownerType.isDirectlyAssignableType(elementType, processingContext);
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // The cast relies on the caller passing an instance of this same class.
    JSType ownerType = ((TypeScriptGenericThisTypeImpl)type).myOwnerType;
    // This also covers two unbound types: both owners are null, so they are equal.
    if (myOwnerType == ownerType) return true;
    // Exactly one side bound means they differ; otherwise equivalence is decided by the owners.
    if (myOwnerType == null || ownerType == null) return false;
    return myOwnerType.isEquivalentTo(ownerType, processingContext, allowResolve);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptGenericThisTypeImpl(source, myOwnerType);
  }

  public JSTypeSubstitutor.StringGenericId getGenericId() {
    return THIS_TYPE_GENERIC_ID;
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    if (myOwnerType != null) return myOwnerType;
    // An unbound `this` substitutes to the any type, which keeps this type's source.
    return JSAnyType.get(getSource());
  }

  @NotNull
  @Override
  protected JSRecordType asRecordTypeNoCache() {
    // The record form is the owner's, or the any type's when unbound, through
    // substituteCompletely.
    return substituteCompletely().asRecordType();
  }

  @Nullable
  public JSType getOwnerType() {
    return myOwnerType;
  }
}
