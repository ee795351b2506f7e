/*
 * Models an array type whose element type is held in myType, falling back to the language's "any"
 * type when none is given. An instance can be rebuilt from a character stream in the same order
 * serialize writes it: base-class data first, then the element type. Assignability checks compare
 * element types directly against other array types and against Array<X> generics. Other cases go
 * through a generic view of the array, built lazily by asGenericType and kept in the local type
 * cache. Type text is rendered as "X[]", or as just "Array" in ECMA code format.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSArrayTypeImpl extends JSTypeBaseImpl implements JSArrayType, JSType.CompositeStructure {

  /**
   * getTypeKey picks one of these two keys by isReadonly(), so the readonly and mutable generic
   * views are cached apart.
   */
  private static final LocalTypeKey GENERIC_ARRAY_KEY = JSType.createLocalTypeKey("js.array.generic.type");
  private static final LocalTypeKey GENERIC_READONLY_ARRAY_KEY = JSType.createLocalTypeKey("js.readonly.array.generic.type");

  @NotNull private final JSType myType;

  public JSArrayTypeImpl(@Nullable JSType type, @NotNull JSTypeSource typeSource) {
    super(typeSource);
    myType = type != null
             ? type
             : JSAnyType.getWithLanguage(typeSource.getLanguage(), false);
  }

  /**
   * Reads only the element type; this must mirror serialize, which writes it after the base-class
   * data.
   */
  protected JSArrayTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource);
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(typeSource, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    // Base data first, then the element type, in the order the stream constructor reads them back.
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @Override
  @NotNull
  public JSGenericTypeImpl asGenericType() {
    // Built once per key and then served from the local cache; the cast relies on
    // GenericArrayBuilder returning a JSGenericTypeImpl.
    return (JSGenericTypeImpl)getLocalCachedType(() -> JSArrayType.GenericArrayBuilder.getGenericType(this, myType, isReadonly()), getTypeKey());
  }

  private JSType.LocalTypeKey getTypeKey() {
    return isReadonly() ? GENERIC_READONLY_ARRAY_KEY : GENERIC_ARRAY_KEY;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // In CODE format for ECMA the element type is dropped entirely and only the class name is
    // emitted.
    if (format == TypeTextFormat.CODE && isEcma()) {
      builder.append("Array");
      return;
    }
    if (isReadonly()) {
      builder.append("readonly ");
    }

    // When the helper asks for it the output becomes "(X)[]", so the trailing "[]" applies to the
    // whole element type.
    boolean wrapInBrackets = JSTypeUtils.isNeedWrapTypeForSerialization(myType);

    if (wrapInBrackets) {
      builder.append("(");
    }

    myType.buildTypeText(format, builder);

    if (wrapInBrackets) {
      builder.append(")");
    }
    builder.append("[]");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), myType.resolvedHashCode());
  }

  @Nullable
  @Override
  public JSClass resolveClass() {
    // Only ECMA arrays resolve to a class; every other array returns null here.
    if (!isEcma()) return null;

    // Anything found under that name that is not a JSClass gives null.
    PsiElement clazz = JSResolveUtil.findType("Array", getScope(), true);
    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (elementType instanceof JSArrayType) {
      // Under subtyping, a target whose source is an empty array literal accepts no array, even
      // another empty one. A source from an empty literal fits any other array whatever its
      // element type.
      if (JSTypeComparingContextService.isSubtyping(processingContext)) {
        if (isEmptyArrayType(this)) return false;
        if (isEmptyArrayType((JSArrayType)elementType)) return true;
      }
      // A non-primitive source array is checked element type against element type; a primitive one
      // is accepted without that check.
      if (!((JSArrayType)elementType).isPrimitive()) { // allow assignment to Array
        return myType.isDirectlyAssignableType(((JSArrayType)elementType).getType(), processingContext);
      }
      return true;
    }
    else if (elementType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)elementType;
      // For Array<X>, our element type is compared with X, the first type argument; any other
      // generic type is checked against this array's generic view.
      if (JSArrayType.isGenericArray(genericType)) {
        return myType.isDirectlyAssignableType(genericType.getArguments().get(0), processingContext);
      }
      return asGenericType().isDirectlyAssignableType(elementType, processingContext);
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * True only when the type's source element is an expression that the type-guard helper
   * recognizes as an empty array literal.
   */
  private static boolean isEmptyArrayType(@NotNull JSArrayType type) {
    PsiElement element = type.getSourceElement();
    if (element instanceof JSExpression && JSTypeGuardUtil.isEmptyArrayExpression((JSExpression)element)) {
      return true;
    }

    return false;
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @NotNull ProcessingContext processingContext) {
    // A strict result from the base check is returned as is; otherwise the generic view is tried,
    // and its answer is promoted to a strict result.
    JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (assignableResult.isStrict()) {
      return assignableResult;
    }

    return JSTypeCastUtil.toStrictAssignable(
      asGenericType().isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  @Nullable
  public JSQualifiedName getQualifiedName() {
    return JSQualifiedNameImpl.create(getTypeName(), null);
  }

  @Override
  public boolean hasQualifiedName() {
    return true;
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // The cast assumes the caller passes a JSArrayTypeImpl; equivalence then rests only on the
    // element types.
    return myType.isEquivalentTo(((JSArrayTypeImpl)type).getType(), processingContext, allowResolve);
  }

  @NotNull
  @Override
  public JSType getType() {
    return myType;
  }

  @Override
  public boolean isReadonly() {
    return false;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldComponentType = getType();
    JSType newComponentType = JSTypeUtils.transformTypeHierarchySafe(oldComponentType, childTransform);
    // Identity comparison: if the transform returns the same element object, this instance is
    // reused and nothing is allocated.
    if (oldComponentType == newComponentType) {
      return this;
    }
    // The copy keeps this type's source; only the element type changes.
    return new JSArrayTypeImpl(newComponentType, getSource());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The element type is shared, and only the source is replaced.
    return new JSArrayTypeImpl(getType(), source);
  }
}
