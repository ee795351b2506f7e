/*
 * Wraps a type so that literal widening is deferred until the type is substituted, when
 * `substituteImpl` hands the wrapped type to a pluggable `Widening` strategy. `SimpleWidening`
 * widens literals unless the value sits in a const context or a TypeScript const variable.
 * `ReturnTypeWidening` handles function return types, and `ExpectedTypeWidening` widens against
 * the expected type at a given element or turns tuples into arrays. `isConstContext` walks up
 * through casts, parentheses, array and object literals and spreads to detect `as const`, and
 * `getTypeInConstContext` then produces readonly or non-widening forms. Only `SimpleWidening`
 * survives serialization: deserialization always restores it, and `serialize` asserts it.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConstType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSWidenType extends JSTypeBaseImpl implements JSWrapperType, JSCodeBasedType {

  /**
   * Strategy run on every substitution; it takes part in equivalence and hashing, so two wrappers
   * of the same type with different strategies are not equal.
   */
  @NotNull private final Widening myWideningFunction;
  /**
   * Never a `JSWidenType` carrying the same strategy instance, because the main constructor
   * unwraps that case.
   */
  @NotNull private final JSType myType;

  /**
   * Stateless singleton; the default strategy and the only one that `serialize` and the
   * deserializing constructor accept.
   */
  private static final class SimpleWidening implements Widening {
    private static final SimpleWidening INSTANCE = new SimpleWidening();

    @Nullable
    @Override
    public JSType apply(@NotNull JSType t, JSTypeSubstitutionContext substitutionContext) {
      PsiElement sourceElement = t.getSourceElement();
      // A type with no source element cannot be checked for a const context, so it is returned
      // unwidened.
      if (sourceElement == null) return t;

      JSType resolved = t.substitute(substitutionContext);
      // A failed substitution propagates as null so the caller sees the failure.
      if (resolved == null) {
        return null;
      }
      // When substitution still yields a code-based type, the unsubstituted input is returned
      // instead of that result.
      if (resolved instanceof JSCodeBasedType) return t;

      // The const-context check uses the resolved type's source element, not the wrapper's.
      if (isConstContext(resolved.getSourceElement())) {
        return JSWidenType.getTypeInConstContext(resolved);
      }
      else {
        // A TypeScript `const` variable keeps its resolved, possibly literal, type; everything
        // else has literal types widened and is then reduced to its apparent type.
        return sourceElement instanceof TypeScriptVariable && ((JSVariable)sourceElement).isConst()
               ? resolved
               : JSTypeUtils.getApparentType(JSTypeUtils.widenLiteralTypes(resolved, true));
      }
    }
  }

  /**
   * Keyed by function and expected-type kind; `equals` and `hashCode` let wrappers built
   * separately for the same function and kind compare equal.
   */
  public static final class ReturnTypeWidening implements Widening {
    @NotNull private final JSFunctionItem myFunction;
    @NotNull private final JSExpectedTypeKind myKind;

    public ReturnTypeWidening(@NotNull JSFunctionItem function, @NotNull JSExpectedTypeKind kind) {
      myFunction = function;
      myKind = kind;
    }

    @Nullable
    @Override
    public JSType apply(@NotNull JSType t, JSTypeSubstitutionContext substitutionContext) {
      PsiElement sourceElement = t.getSourceElement();
      // The type comes from an expression directly inside a `return` statement, so it is treated
      // as a single returned value.
      if (sourceElement != null && sourceElement.getContext() instanceof JSReturnStatement) {
        return widenOneStatementReturnType(myFunction, myKind, t, substitutionContext);
      }
      else if (t instanceof JSUnionType && sourceElement == myFunction) {
        return widenMultiStatementReturnType(myFunction, (JSUnionType)t, substitutionContext);
      }

      // Any other type passes through unchanged and unsubstituted.
      return t;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final ReturnTypeWidening that = (ReturnTypeWidening)o;
      return myFunction.equals(that.myFunction) &&
             myKind == that.myKind;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myFunction, myKind);
    }
  }

  /**
   * Widens against the type expected at `myElement`; identity and hash depend only on that
   * element.
   */
  public static final class ExpectedTypeWidening implements Widening {
    @NotNull private final PsiElement myElement;

    public ExpectedTypeWidening(@NotNull PsiElement element) {
      myElement = element;
    }

    @Nullable
    @Override
    public JSType apply(@NotNull JSType t, JSTypeSubstitutionContext substitutionContext) {
      // A const context takes priority and skips substitution entirely.
      if (JSWidenType.isConstContext(myElement)) {
        return JSWidenType.getTypeInConstContext(t);
      }

      if (myElement instanceof JSArrayLiteralExpression) {
        if (!(t instanceof JSTupleType)) {
          return t;
        }

        // For example, a tuple of a number and a string whose context type has no property "0"
        // becomes an array type through `toArrayType(true)`.
        JSType contextType = getContextType();
        boolean typeScript = DialectDetector.isTypeScript(myElement);
        // the tuple is kept as is when the context type is tuple-like
        return isTupleLikeType(contextType, typeScript) ? t : ((JSTupleType)t).toArrayType(true);
      }
      else {
        JSType resolved = t.substitute(substitutionContext);
        if (resolved == null) {
          return null;
        }
        // Types with nothing widenable are returned substituted but otherwise untouched.
        if (!isWideningApplicable(resolved)) {
          return resolved;
        }
        JSType expectedType = getContextType();
        // An overload contextual type is not expanded against, so the resolved type is kept.
        if (expectedType instanceof TypeScriptOverloadContextualType) return resolved;
        return JSTypeUtils.expandEnumAndLiteralTypeByExpectedType(resolved, TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(expectedType));
      }
    }

    /**
     * A union or intersection qualifies if any member does, checked recursively; an enum reference
     * qualifies only when it allows widening and resolves to an enum literal.
     */
    private boolean isWideningApplicable(@NotNull JSType type) {
      if (type instanceof JSLiteralType) return ((JSLiteralType)type).allowWidening();
      else if (type instanceof JSEvaluableType) return true;
      else if (type instanceof JSTypeImpl) return ((JSTypeImpl)type).allowWidening() && ((JSTypeImpl)type).resolveType().isEnumLiteral();
      else if (type instanceof JSUnionOrIntersectionType) return ((JSUnionOrIntersectionType)type).getTypes().stream().anyMatch(this::isWideningApplicable);
      return false;
    }

    @Nullable
    private JSType getContextType() {
      JSExpectedTypeKind kind = JSExpectedTypeKind.WIDENING;
      // Only properties and expressions have a context type; anything else yields null, which
      // `isTupleLikeType` treats as not tuple-like.
      return myElement instanceof JSProperty ? JSDialectSpecificHandlersFactory.findExpectedType((JSProperty)myElement, kind) :
             myElement instanceof JSExpression ? JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)myElement, kind) :
             null;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      final ExpectedTypeWidening that = (ExpectedTypeWidening)o;
      return myElement.equals(that.myElement);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myElement);
    }
  }

  /**
   * Converts a type to its `as const` form: tuples and record properties become readonly, literals
   * lose permission to widen, and `T[]` becomes a readonly array of `T`; other types are returned
   * unchanged.
   */
  @NotNull
  private static JSType getTypeInConstContext(@NotNull JSType t) {
    if (t instanceof JSTupleType) return getReadonlyTupleType((JSTupleType)t);
    else if (t instanceof JSRecordType) return makePropsReadonly(t);
    else if (t instanceof JSLiteralType) return ((JSLiteralType)t).copyWithAllowWidening(false);
    else if (t instanceof JSArrayType) return new JSReadonlyArrayTypeImpl(((JSArrayType)t).getType(), t.getSource());
    return t;
  }

  @NotNull
  private static JSType getReadonlyTupleType(@NotNull JSTupleType t) {
    // Rebuilds the tuple with the same source, elements, strictness and optional start, passing
    // `true` as the final flag.
    return JSTupleTypeImpl.createTupleType(t.getSource(), t.getTypes(), t.isSourceStrict(), t.getOptionalStart(), true);
  }

  @NotNull
  private static JSType makePropsReadonly(@NotNull JSType t) {
    // Property signatures are recreated with the readonly flag set, and other members are copied
    // as they are. If there is no property signature, `t` itself is returned, so identity checks
    // still see no change.
    List<JSRecordType.TypeMember> originalMembers = ((JSRecordType)t).getTypeMembers();
    List<JSRecordType.TypeMember> newMembers = new ArrayList<>(originalMembers.size());
    boolean newCreated = false;
    for (JSRecordType.TypeMember member : originalMembers) {
      JSRecordType.PropertySignature signature = ObjectUtils.tryCast(member, JSRecordType.PropertySignature.class);
      if (signature != null) {
        newCreated = true;
        newMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(signature.getMemberName(), signature.getJSType(),
                                                                  signature.isOptional(), true, member.getMemberSource()));
      }
      else {
        newMembers.add(member);
      }
    }

    return newCreated ? new JSRecordTypeImpl(t.getSource(),newMembers) : t;
  }

  /**
   * Walks up the context chain to a `const` type cast. For example, for `1` in `[{a: 1}] as
   * const`, it goes from the property to the object literal, then the array literal, and finally
   * reaches the cast, whose type is a `TypeScriptConstType`.
   */
  @Contract("null -> false")
  public static boolean isConstContext(@Nullable PsiElement e) {
    if (e == null) return false;

    PsiElement parent = e.getContext();

    if (parent instanceof TypeScriptCastExpression) {
      return ((TypeScriptCastExpression)parent).getType() instanceof TypeScriptConstType;
    }
    else if (parent instanceof JSParenthesizedExpression) {
      return isConstContext(parent);
    }
    else if (parent instanceof JSArrayLiteralExpression) {
      return isConstContext(parent);
    }
    else {
      // The element may be the property or its value, so both positions lead up to the enclosing
      // object literal.
      JSProperty property = ObjectUtils.coalesce(ObjectUtils.tryCast(parent, JSProperty.class),
                                                 ObjectUtils.tryCast(e, JSProperty.class));
      if (property != null) {
        PsiElement context = property.getContext();
        if (context instanceof JSObjectLiteralExpression) {
          return isConstContext(context);
        }
      }
      if (parent instanceof JSSpreadExpression) {
        return isConstContext(parent);
      }
    }

    return false;
  }

  /**
   * Tuples always count; generic types are first converted to an array type where possible;
   * outside TypeScript, and for util types, the answer is false. Otherwise a record with a
   * property "0" counts as tuple-like.
   */
  @Contract("null, _ -> false")
  private static boolean isTupleLikeType(@Nullable JSType type, final boolean typeScript) {
    if (type == null) return false;
    if (type instanceof JSTupleType) return true;
    if (type instanceof JSGenericTypeImpl) type = JSArrayType.GenericArrayBuilder.asArrayIfGenericType(type);
    if (!typeScript || type instanceof JSUtilType) return false;
    if (type instanceof TypeScriptOverloadContextualType) return true;

    Ref<Boolean> isTuple = Ref.create(false);
    JSType finalType = type;
    // The guard is keyed by the resolved type id; if recursion is blocked, `isTuple` stays false.
    RecursionManager.doPreventingRecursion(type.getResolvedTypeId(), false, () -> {
      isTuple.set(finalType.asRecordType().hasProperty("0"));
      return true;
    });

    return isTuple.get();
  }

  /**
   * If every member of the substituted union contains literal types, the union is only optimized
   * and subtype-reduced against the function. Otherwise it is first reduced to its apparent type,
   * which widens the literals.
   */
  @Nullable
  private static JSType widenMultiStatementReturnType(@NotNull JSFunctionItem function,
                                                      @NotNull JSUnionType t,
                                                      @NotNull JSTypeSubstitutionContext substitutionContext) {
    boolean prohibitWidening = false;
    JSType resolved = t.substitute(substitutionContext);
    if (resolved instanceof JSUnionType) {
      JSUnionType asUnion = (JSUnionType)resolved;
      if (asUnion.getTypes().stream().allMatch(JSTypeUtils::containsLiteralTypes)) {
        prohibitWidening = true;
      }
    }

    if (!prohibitWidening) {
      return TypeScriptTypeRelations.subtypeReduction(JSTypeUtils.getApparentType(JSCompositeTypeImpl.optimizeTypeIfComposite(resolved)), function);
    }
    else {
      return TypeScriptTypeRelations.subtypeReduction(JSCompositeTypeImpl.optimizeTypeIfComposite(resolved), function);
    }
  }

  /**
   * For function expressions, only the CONTEXTUAL kind can widen, and a contextual function type
   * whose return type contains literals keeps `t` as it is. A substituted union containing
   * literals also keeps `t`; otherwise the apparent type of the unsubstituted `t` is returned.
   */
  @NotNull
  private static JSType widenOneStatementReturnType(@NotNull JSFunctionItem function,
                                             @NotNull JSExpectedTypeKind kind,
                                             @NotNull JSType t,
                                             @NotNull JSTypeSubstitutionContext substitutionContext) {
    boolean prohibitWidening = false;

    if (function instanceof JSFunctionExpression) {
      if (kind != JSExpectedTypeKind.CONTEXTUAL) {
        return t;
      }

      JSType contextType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)function, JSExpectedTypeKind.WIDENING);
      if (contextType instanceof JSFunctionTypeImpl && JSTypeUtils.containsLiteralTypes(((JSFunctionTypeImpl)contextType).getReturnType())) {
        prohibitWidening = true;
      }
    }

    if (!prohibitWidening) {
      JSType resolutionResult = t.substitute(substitutionContext);
      if (resolutionResult instanceof JSUnionType && JSTypeUtils.containsLiteralTypes(resolutionResult)) {
        prohibitWidening = true;
      }
    }

    return prohibitWidening ? t : JSTypeUtils.getApparentType(t);
  }

  public JSWidenType(@NotNull JSType type) {
    this(type, SimpleWidening.INSTANCE);
  }

  public JSWidenType(@NotNull JSType type, @NotNull PsiElement contextualOwner) {
    this(type, new ExpectedTypeWidening(contextualOwner));
  }

  public JSWidenType(@NotNull JSType type, @NotNull Widening wideningFunction) {
    this(type, type.getSource(), wideningFunction);
  }

  /**
   * Wrapping a `JSWidenType` that has the same strategy instance (compared by identity) stores its
   * inner type, so repeated wrapping does not nest.
   */
  JSWidenType(@NotNull JSType type, @NotNull JSTypeSource source, @NotNull Widening wideningFunction) {
    super(source);
    myType = type instanceof JSWidenType && ((JSWidenType) type).getContextTypeProvider() == wideningFunction
             ? ((JSWidenType) type).getOriginalType()
             : type;
    myWideningFunction = wideningFunction;
  }

  /**
   * Reads the wrapped type back from the stream; the strategy is not stored, so it is always
   * `SimpleWidening`.
   */
  public JSWidenType(@NotNull JSTypeSource source, @NotNull CharacterIterator stream) {
    super(source);
    myType = JSTypeSerializer.TYPE_SERIALIZER.read(source, stream);
    myWideningFunction = SimpleWidening.INSTANCE;
  }

  @Override
  public void serialize(@NotNull final StringBuilder stream) {
    // Writes the base data and then the wrapped type; the strategy is never written, which is why
    // the assertion requires `SimpleWidening`.
    super.serialize(stream);

    JSTypeSerializer.TYPE_SERIALIZER.write(myType, stream);

    assert myWideningFunction instanceof SimpleWidening;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor processor) {
    // Visitors see only the wrapped type, not the widened result.
    myType.accept(processor);
  }

  @NotNull
  public JSType distributeType() {
    final JSType result = substitute();
    // Delegates only when substitution produced a different, distributable type; otherwise the
    // wrapper itself is returned.
    return result != this && result instanceof JSDistributedType ? ((JSDistributedType) result).distributeType() : this;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType targetType, @NotNull ProcessingContext context) {
    JSType resolved = substitute();
    // When substitution returns the wrapper itself, it is treated as assignable to any target.
    if (resolved == this) return true;

    return resolved.isDirectlyAssignableType(targetType, context);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transform) {
    JSType type = transform.fun(myType);

    // Keeps this instance when the transform leaves the wrapped type unchanged; otherwise it
    // rewraps with the same strategy.
    return type == myType ? this : new JSWidenType(type, myWideningFunction);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Only the source changes; the wrapped type and strategy are kept.
    return new JSWidenType(myType, source, myWideningFunction);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType t, @Nullable ProcessingContext context, boolean substituteGenerics) {
    final JSWidenType rType = (JSWidenType)t;

    // Strategies are compared with `equals`, so the singleton matches only itself, and the other
    // strategies match by their fields.
    return myType.isEquivalentTo(rType.myType, context, substituteGenerics) &&
           Objects.equals(myWideningFunction, rType.myWideningFunction);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Includes the class, so a wrapper does not hash the same as its wrapped type alone.
    return Objects.hash(getClass(), myType.resolvedHashCode(), myWideningFunction);
  }

  @Override
  @NotNull
  public JSType getOriginalType() {
    return myType;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The SIMPLE format shows the unwidened wrapper, e.g. `(widen ` followed by the inner type
    // text and `)`. Other formats print the widened result, falling back to the inner type when
    // substitution returns this wrapper.
    if (format == TypeTextFormat.SIMPLE) {
      builder.append("(widen ");
      myType.buildTypeText(format, builder);
      builder.append(")");
    } else {
      JSType substituted = substitute();
      if (substituted == this) {
        substituted = myType;
      }

      substituted.buildTypeText(format, builder);
    }
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // May return null when the strategy cannot substitute the wrapped type.
    return myWideningFunction.apply(myType, context);
  }

  @NotNull
  private static JSType expandIfCodeBaseType(@NotNull JSType type) {
    return type instanceof JSCodeBasedType ? type.substitute() : type;
  }

  @NotNull
  public Widening getContextTypeProvider() {
    return myWideningFunction;
  }

  /**
   * Maps the wrapped type to its widened form under a substitution context; a null result means
   * substitution failed.
   */
  public interface Widening {
    @Nullable
    JSType apply(@NotNull JSType type, JSTypeSubstitutionContext substitutionContext);
  }
}
