/*
 * Represents a JavaScript or TypeScript type by the name written in source, and resolves that name
 * to declarations only when asked. Resolution runs through a per-instance CachedValue that calls
 * the dialect's import handler on the source element. Assignability, equivalence, widening, alias
 * and generic substitution, and call-signature lookup all read that resolved info. The enum and
 * enum-literal rules are applied before the shared named-type logic. Serialization writes the name
 * and two flags after the base fields, and the deserializing constructor reads them back in the
 * same order.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CachedValueImpl;
import com.intellij.util.ProcessingContext;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeImpl extends JSNamedType implements JSResolvableType, JSTypeWithWidening {
  public static final JSType.LocalTypeKey RECORD_TYPE_CACHE = JSType.createLocalTypeKey("js.resolve.qualified.type");
  /**
   * Slot in each resolved-type id's local cache that holds the expanded typedef for getJSTypedef;
   * the Ref wrapper lets a null expansion be cached as a value and not recomputed.
   */
  private static final Key<Ref<JSType>> ourTypedefsExpandedKey = Key.create("typedefs.expanded");

  /**
   * The type name exactly as written; SIMPLE text returns it unchanged and it is the input to
   * every resolution.
   */
  @NotNull
  private final String myType;
  private final boolean myInheritsFunction;
  /**
   * When true, widen may replace an enum-literal type by its enum's base type, or defer widening
   * through JSWidenType.
   */
  private final boolean myAllowWidening;
  /**
   * Holds the resolved qualified name and declarations; it is filled by resolveTypeImpl, or seeded
   * with a previous result when this instance is a copy.
   */
  @NotNull
  private final CachedValue<JSResolvedTypeInfo> myCachedValue;

  protected JSTypeImpl(@NotNull String type, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance, boolean inheritsFunction) {
    // Widening starts off and there is no earlier result, so the first resolveType call performs
    // the resolution.
    this(type, source, staticOrInstance, inheritsFunction, false, null);
  }

  /**
   * Reads the name and the two flags in the exact order serialize writes them; any change to one
   * side must be mirrored in the other.
   */
  protected JSTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator serialized) {
    super(source, serialized);
    myType = JSTypeSerializer.readString(serialized);
    myInheritsFunction = JSTypeSerializer.readBoolean(serialized);
    myAllowWidening = JSTypeSerializer.readBoolean(serialized);
    myCachedValue = createResolvedTypeInfoCachedValue(source.getSourceElement(), this::resolveTypeImpl, null);
  }

  /**
   * prevInfo lets a copy of an existing type reuse that type's resolution instead of resolving
   * again.
   */
  private JSTypeImpl(@NotNull String type,
                     @NotNull JSTypeSource source,
                     @NotNull JSTypeContext staticOrInstance,
                     boolean inheritsFunction,
                     boolean allowWidening,
                     @Nullable JSResolvedTypeInfo prevInfo) {
    super(source, staticOrInstance);
    myType = type;
    myInheritsFunction = inheritsFunction;
    myAllowWidening = allowWidening;
    final PsiElement element = source.getSourceElement();
    myCachedValue = createResolvedTypeInfoCachedValue(element, this::resolveTypeImpl, prevInfo);
  }

  @Override
  public void serialize(@NotNull StringBuilder builder) {
    super.serialize(builder);
    JSTypeSerializer.writeString(myType, builder);
    JSTypeSerializer.writeBoolean(myInheritsFunction, builder);
    JSTypeSerializer.writeBoolean(myAllowWidening, builder);
  }

  private static long calcModification(@NotNull PsiElement element) {
    // The project-wide PSI modification count works as a stamp for deciding whether a seeded
    // previous result is still current.
    return PsiModificationTracker.SERVICE.getInstance(element.getProject()).getModificationCount();
  }

  @NotNull
  private static CachedValue<JSResolvedTypeInfo> createResolvedTypeInfoCachedValue(@Nullable PsiElement element,
                                                                                   @NotNull Getter<JSResolvedTypeInfo> builder,
                                                                                   @Nullable JSResolvedTypeInfo prevValue) {
    // With no valid element there is no project to ask for a cache manager, so a plain cache that
    // never invalidates is used; here resolveTypeImpl yields the raw name with no declarations.
    if (isSourceElementNotValid(element)) {
      return new CachedValueImpl<>(() -> CachedValueProvider.Result.create(builder.get(), ModificationTracker.NEVER_CHANGED));
    }
    // The stamp is taken only when a previous value exists; -1 is never compared, because the
    // check below requires prevValue.
    final long startModification = prevValue == null ? -1 : calcModification(element);

    return CachedValuesManager.getManager(element.getProject()).createCachedValue(
      () -> {
        // The seeded result is reused only while nothing in the PSI has changed. For example, a
        // copy stamped at count 42 and read at 42 reuses the value, but read at 43 it resolves
        // again.
        if (prevValue != null && calcModification(element) == startModification) {
          return CachedValueProvider.Result.create(prevValue, JSTypeUtils.getTypeInvalidationDependency());
        }
        return CachedValueProvider.Result.create(builder.get(), JSTypeUtils.getTypeInvalidationDependency());
      }, false);
  }

  @Override
  @NotNull
  public final JSResolvedTypeInfo resolveType() {
    return myCachedValue.getValue();
  }

  @NotNull
  private JSResolvedTypeInfo resolveTypeImpl() {
    final PsiElement sourceElement = getSource().getSourceElement();
    // An invalid or missing source yields the unresolved name and no declarations, so callers
    // still get a usable result.
    if (isSourceElementNotValid(sourceElement)) {
      return new JSResolvedTypeInfoImpl(myType, ContainerUtil.emptyList());
    }
    // The static or instance context of this type decides whether the handler resolves the name as
    // a value or as an instance type.
    final JSContext context = getTypeContext().toJSContext();
    final JSTypeResolveResult resolveResult = JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler()
      .resolveMainElementName(myType, sourceElement, context);
    return new JSResolvedTypeInfoImpl(resolveResult.getQualifiedName(), resolveResult.getElements());
  }

  @Override
  @Deprecated
  @Nullable
  public JSClass resolveClass() {
    // Only ECMA sources are handled; every other source gets null.
    if (!isEcma()) return null;
    ProgressManager.checkCanceled();
    String qualifiedType = myType;
    final JSTypeSource jsTypeSource = getSource();
    final PsiElement elt = jsTypeSource.getSourceElement();
    PsiElement resolvedElt = null;

    if (elt != null) {
      // The handler is chosen from the scope, but the name is resolved relative to the source
      // element; only the first resolved element is kept.
      final JSImportHandler handler = JSDialectSpecificHandlersFactory.forElement(getScope()).getImportHandler();
      final JSTypeResolveResult resolveResult = handler.resolveTypeName(myType, elt);
      qualifiedType = resolveResult.getQualifiedName();
      final Iterator<? extends PsiElement> resolvedElements = resolveResult.getElements().iterator();
      if (resolvedElements.hasNext()) {
        resolvedElt = resolvedElements.next();
      }
    }

    // When the handler found no element, a global lookup by the qualified name in the scope serves
    // as a fallback; the result counts only if it is a JSClass.
    final PsiElement type = resolvedElt != null ? resolvedElt : JSResolveUtil.findType(qualifiedType, getScope(), true);

    return type instanceof JSClass ? (JSClass)type : null;
  }

  public static boolean isSourceElementNotValid(PsiElement sourceElement) {
    return sourceElement == null || !sourceElement.isValid();
  }

  @Nullable
  public static JSType fromElement(PsiElement element, PsiElement context) {
    JSType type = null;

    if (element instanceof JSVariable) {
      type = ((JSVariable)element).getJSType();
    }
    else if (element instanceof JSFunction) {
      type = JSFunctionImpl.getReturnTypeInContext(
        (JSFunction)element,
        JSTypeUtils.getScopeInOriginalTree(context)
      );
    }
    return type;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format,
                                   @NotNull final JSTypeTextBuilder builder) {
    // RESOLVED and CODE print the resolved qualified name, and every other format prints the name
    // as written.
    if (format == TypeTextFormat.RESOLVED || format == TypeTextFormat.CODE) {
      final String qualifiedName;

      qualifiedName = getSimpleResolvedTypeText();

      // If the qualified name has an ambient external module segment, CODE output keeps the name
      // as written instead of the qualified form.
      if (format == TypeTextFormat.CODE && TypeScriptUtil.hasAmbientExternalModuleInQName(qualifiedName)) {
        builder.append(myType);
      }
      else {
        builder.append(qualifiedName);
      }
    }
    else {
      builder.append(myType);
    }
  }

  @NotNull
  private String getSimpleResolvedTypeText() {
    PsiElement sourceElement = getSource().getSourceElement();
    // Invalid sources skip resolution and fall back to the raw name.
    if (isSourceElementNotValid(sourceElement)) return myType;

    final JSResolvedTypeInfo type = resolveType();
    return type.getResolvedTypeText();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // For strict sources that are not ECMA, a name that expands to a typedef is judged by that
    // typedef alone.
    if (getSource().isStrict() && !isEcma()) {
      final JSType typedef = getJSTypedef();

      if (typedef != null) {
        return typedef.isDirectlyAssignableType(elementType, processingContext);
      }
    }

    final JSResolvedTypeInfo leftType = resolveType();

    // Any number type may be assigned to an enum type.
    if (elementType instanceof JSNumberType && leftType.isEnum()) return true;

    final boolean leftHasEnumLiteralType = leftType.isEnumLiteral();
    boolean rightHasEnumLiteralType = false;
    boolean rightHasEnumType = false;
    JSResolvedTypeInfo rightType = null;

    if (elementType instanceof JSTypeImpl) {
      rightType = ((JSTypeImpl) elementType).resolveType();
      rightHasEnumLiteralType = rightType.isEnumLiteral();
      rightHasEnumType = rightType.isEnum();
    }

    // Two enum-literal types match only if their constant values are identical and both are fields
    // of the same enum. For example, E.A = 1 and F.B = 1 have equal values but different owners,
    // so the result is false.
    if (leftHasEnumLiteralType && rightHasEnumLiteralType) {

      if (!enumValuesIdentical(leftType.getEnumConstValue(), rightType.getEnumConstValue())) return false;

      final TypeScriptEnumField leftFieldDecl = leftType.getDeclarationOfType(TypeScriptEnumField.class);
      final TypeScriptEnumField rightFieldDecl = rightType.getDeclarationOfType(TypeScriptEnumField.class);

      if (leftFieldDecl != null && rightFieldDecl != null) {
        final TypeScriptEnum leftOwner = leftFieldDecl.getOwner();
        final TypeScriptEnum rightOwner = rightFieldDecl.getOwner();

        if (!Objects.equals(leftOwner, rightOwner)) return false;

        return true;
      }

      // An enum literal without a field declaration on either side is never assignable.
      return false;
    }
    else if (rightHasEnumLiteralType && leftType.isEnum()) {
      final TypeScriptEnumField enumField = rightType.getDeclarationOfType(TypeScriptEnumField.class);
      if (enumField != null) {
        TypeScriptEnum parentEnumElement = PsiTreeUtil.getContextOfType(enumField, TypeScriptEnum.class);
        if (parentEnumElement != null) {
          String qualifiedEnumName = parentEnumElement.getQualifiedName();
          if (qualifiedEnumName != null) {
            return isDirectlyAssignableType(JSNamedTypeFactory.createExplicitlyDeclaredType(qualifiedEnumName, parentEnumElement), processingContext);
          }
        }
      }
    }

    // A whole enum type does not fit into an enum-literal type.
    if (leftHasEnumLiteralType && rightHasEnumType) return false;

    // A number fits an enum-literal type only when that member has a numeric constant value.
    if (elementType instanceof JSNumberType && leftHasEnumLiteralType) {
      final TypeScriptEnumField enumField = leftType.getDeclarationOfType(TypeScriptEnumField.class);
      if (enumField == null) return false;
      final Double value = enumField.getConstantValue().getNumericValue();
      return value != null;
    }
    if (elementType instanceof JSStringLiteralTypeImpl && leftHasEnumLiteralType) return false;

    // Any other non-enum value is rejected for an enum-literal target unless it carries a foreign
    // generic parameter; only then does the general check decide.
    if (!rightHasEnumType && leftHasEnumLiteralType && !JSTypeUtils.hasForeignGenericParameter(elementType)) return false;

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * Compares the numeric, then the string, then the BigInteger form, and succeeds on the first
   * form that both sides have and that is equal. Because each form needs both sides non-null,
   * values of different kinds never match. Double.equals treats NaN as equal to NaN and 0.0 as
   * different from -0.0.
   */
  private boolean enumValuesIdentical(EnumConstantValue left, EnumConstantValue right) {
    Double numberLeft = left.getNumericValue();
    Double numberRight = right.getNumericValue();
    if (numberLeft != null && numberRight != null && Objects.equals(numberLeft, numberRight)) return true;

    String stringLeft = left.getStringValue();
    String stringRight = right.getStringValue();

    if (stringLeft != null && stringRight != null && Objects.equals(stringLeft, stringRight)) return true;

    BigInteger bigIntLeft = left.getBigIntValue();
    BigInteger bigIntRight = right.getBigIntValue();

    return bigIntLeft != null && bigIntRight != null && Objects.equals(bigIntLeft, bigIntRight);
  }

  @Override
  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(
    @NotNull final JSType elementType,
    @NotNull final ProcessingContext processingContext
  ) {
    final JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict answer from the base check is final.
    if (result.isStrict()) return result;

    if (elementType instanceof JSTypeImpl) {
      final JSTypeImpl elementTypeImpl = (JSTypeImpl)elementType;
      final JSTypeContext elementTypeContext = elementTypeImpl.getTypeContext();

      // Between two static references, an abstract class's static part is not assignable to a
      // non-abstract one.
      if (getTypeContext() == JSTypeContext.STATIC && elementTypeContext == JSTypeContext.STATIC) {
        final JSResolvedTypeInfo leftType = resolveType();
        final JSResolvedTypeInfo rightType = ((JSTypeImpl) elementType).resolveType();

        // A name of an abstract class refers to its static part
        if (!leftType.isAbstract() && rightType.isAbstract()) return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
      }
    }

    // Otherwise the type helper's named-type check decides, and its answer is turned into a strict
    // result.
    return JSTypeCastUtil.toStrictAssignable(getTypeHelper().isAssignableToNamedType(this, elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    if (!super.isEquivalentToWithSameClass(type, processingContext, allowResolve)) return false;

    // Types from different source languages or different JS contexts are never equivalent.
    if (getSource().getLanguage() != type.getSource().getLanguage()) return false;

    final JSTypeImpl other = (JSTypeImpl)type;
    final JSContext mine = getJSContext();
    final JSContext theirs = other.getJSContext();
    if (mine != theirs) return false;

    // Without resolution only the written names are compared, so the aliases A and B that name the
    // same declaration still differ.
    if (!allowResolve) {
      return myType.equals(((JSTypeImpl) type).myType);
    }

    // With resolution the resolved texts must match, and for non-ECMA sources the full resolved
    // info must be equal as well.
    return getSimpleResolvedTypeText().equals(((JSTypeImpl) type).getSimpleResolvedTypeText()) &&
      (isEcma() || Objects.equals(resolveType(), other.resolveType()));
  }

  @Nullable
  public JSType getJSTypedef() {
    final JSResolvedTypeInfo resolve = resolveType();

    if (resolve.getAliasedType() != null) return null;

    final String text = resolve.getResolvedTypeText();
    final JSResolvedTypeIdImpl resolveTypeId = getResolvedTypeId();
    final Ref<JSType> jsRef = resolveTypeId.getLocalCachedValue(ourTypedefsExpandedKey, () -> Ref.create(JSTypeEvaluateManager.expandTypedefs(getScope(), text)));

    assert jsRef != null;
    return jsRef.get();
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeImpl(this);
  }

  @Override
  public boolean inheritsFunction() {
    return myInheritsFunction;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Resolution depends on the source element, so the cached result is carried over only when the
    // new source points at the same element.
    boolean sameContext = source.getSourceElement() == getSource().getSourceElement();

    return new JSTypeImpl(getTypeText(), source, getTypeContext(), myInheritsFunction, myAllowWidening, sameContext ? getCachedResolvedTypeInfo() : null);
  }

  @Nullable
  private JSResolvedTypeInfo getCachedResolvedTypeInfo() {
    // Checking hasUpToDateValue first avoids forcing a resolution just to make a copy.
    return myCachedValue.hasUpToDateValue() ? resolveType() : null;
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Without an alias, strict JS sources substitute through their typedef, and all others may get
    // default generic arguments. With an alias, the aliased type is instantiated with the explicit
    // arguments and then substituted.
    final JSResolvedTypeInfo resolveInfo = resolveType();
    final Collection<? extends PsiElement> declarations = resolveInfo.getDeclarations();
    final List<JSType> genericArguments = context.getGenerics();
    final TypeScriptTypeAlias alias = ContainerUtil.findInstance(declarations, TypeScriptTypeAlias.class);

    if (alias == null) {
      final JSTypeSource source = getSource();
      if (source.isStrict() && source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
        JSType typeDef = getJSTypedef();
        if (typeDef != null) {
          return typeDef.substitute(context);
        }
      }
      return expandDefaultGenericsForSingleType(genericArguments, declarations);
    }

    // If the declarations mix the alias with anything else, or with aliases of another name, the
    // type is left unsubstituted.
    if (!validateAliases(resolveInfo, alias)) return this;

    JSType declaration = resolveInfo.getAliasedType();
    if (declaration == null) return this;

    if (!genericArguments.isEmpty()) {
      final JSTypeSubstitutor generics = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(alias, genericArguments);
      declaration = JSTypeUtils.applyGenericArguments(declaration, generics, false, null, false);
    }
    // The explicit arguments are already applied, so the generics are cleared to avoid applying
    // them a second time.
    final JSType afterProcessing = declaration.substitute(context.withGenerics(ContainerUtil.emptyList()));
    return wrapWithAliasIfNeeded(
      this,
      afterProcessing,
      genericArguments
    );
  }

  @Nullable
  private static JSType wrapWithAliasIfNeeded(
    JSType type,
    JSType afterProcessing,
    List<JSType> genericArguments
  ) {
    // Only record types, mapped types and alias chains within the depth limit keep the alias
    // wrapper; explicit arguments are kept by wrapping the alias name in a JSGenericTypeImpl.
    if (shouldPreserveAlias(afterProcessing)) {
      JSType aliasType = type;
      if (!genericArguments.isEmpty()) {
        aliasType = new JSGenericTypeImpl(type.getSource(), aliasType, genericArguments);
      }
      afterProcessing = new JSAliasTypeImpl(aliasType, afterProcessing, afterProcessing.getSource());
    }
    return afterProcessing;
  }

  @Contract(value = "null -> false", pure = true)
  private static boolean shouldPreserveAlias(@Nullable JSType afterProcessing) {
    return afterProcessing instanceof JSRecordType
           || afterProcessing instanceof TypeScriptMappedJSTypeImpl
           || afterProcessing instanceof JSAliasTypeImpl && !isAliasDepthExceeded((JSAliasTypeImpl)afterProcessing);
  }

  /**
   * Follows getOriginalType through nested alias wrappers and reports true once more than 10 have
   * been passed. A chain of 11 wrappers reaches i = 11 and returns true, while a chain of 10
   * returns false.
   */
  private static boolean isAliasDepthExceeded(@NotNull JSAliasTypeImpl processing) {
      int i= 0;
      JSType currentType = processing;
      while (currentType instanceof JSAliasTypeImpl) {
        currentType = ((JSAliasTypeImpl) currentType).getOriginalType();
        i += 1;
        if (i > 10) return true;
      }
      return false;
  }

  @NotNull
  private JSType expandDefaultGenericsForSingleType(@NotNull List<JSType> genericArguments,
                                                    @NotNull Collection<? extends PsiElement> declarations) {
    // Applies only to TypeScript instance types written with no type arguments; the first
    // declaration that has type parameters and yields a non-empty argument list decides the
    // result.
    if (genericArguments.isEmpty() &&
        !declarations.isEmpty() &&
        TypeScriptGenericTypesEvaluator.isInstanceJSTypeImpl(this) &&
        isTypeScript()) {

      for (PsiElement decl : declarations) {
        TypeScriptTypeParameter[] parms = TypeScriptPsiUtil.getTypeParametersForOwner(decl);

        if (parms.length == 0) continue;

        final List<JSType> expandedTypes = TypeScriptGenericTypesEvaluator.getArgumentsListForTypeWithOwner(this, decl);
        if (!expandedTypes.isEmpty()) {
          return new JSGenericTypeImpl(getSource(), this, expandedTypes);
        }
      }
    }
    return this;
  }

  @Override
  @NotNull
  public final String getTypeText(@NotNull final TypeTextFormat format) {
    if (format == TypeTextFormat.SIMPLE) return myType;
    return super.getTypeText(format);
  }

  private static boolean validateAliases(@NotNull JSResolvedTypeInfo resolveInfo, @NotNull TypeScriptTypeAlias alias) {
    final Collection<? extends PsiElement> declarations = resolveInfo.getDeclarations();
    final String name = alias.getName();

    // True only when the alias has a name and every declaration is a type alias with that same
    // name, so repeated declarations of one alias are accepted.
    return name != null && !declarations.stream().anyMatch(e -> !(e instanceof TypeScriptTypeAlias) ||
                                                           !name.equals(((TypeScriptTypeAlias)e).getName()));
  }

  @Override
  @NotNull
  public JSTypeImpl copyWithAllowWidening(final boolean allowWidening) {
    // An unchanged flag returns this same instance, and enabling widening on a name without a dot
    // returns it too, so only dotted names such as E.A get a widening copy.
    if (myAllowWidening == allowWidening) return this;
    if (allowWidening && !myType.contains(".")) return this;
    // A result that is still current is handed to the copy, so the copy does not resolve again.
    JSResolvedTypeInfo resolvedInfo = getCachedResolvedTypeInfo();

    return new JSTypeImpl(getTypeText(), getSource(), getTypeContext(), myInheritsFunction, allowWidening, resolvedInfo);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The widening flag is part of the hash, so two copies that differ only in widening hash
    // differently.
    return Objects.hash(getClass(), myInheritsFunction, isTypeScript(), super.resolvedHashCodeImpl(), allowWidening());
  }

  @Override
  @NotNull
  public JSType widen(boolean allowResolve) {
    // Non-widenable types stay as they are. With resolution, an enum literal becomes the base type
    // of its enum and anything else stays unchanged; without resolution, the decision is deferred
    // by wrapping the type in JSWidenType.
    if (!myAllowWidening) return this;

    if (allowResolve) {
      JSResolvedTypeInfo resolveResult = resolveType();

      if (resolveResult.isEnumLiteral()) {
        return TypeScriptUtil.getBaseTypeOfEnumLiteralType(this);
      }

      return this;
    }

    return new JSWidenType(this);
  }

  @Override
  @NotNull
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext context, boolean newCallSignatures) {
    final JSTypeSource source = getSource();
    // A type that inherits Function is its own function type.
    if (inheritsFunction()) return Stream.of(this);

    final boolean staticContext = getTypeContext() == JSTypeContext.STATIC;
    // JavaScript code that refers to TypeScript interfaces in instance context gets their call
    // signatures, converted to function types.
    if (source.isJavaScript() && !staticContext) {
      // Call signatures of TypeScript interfaces referenced from JavaScript
      final Collection<TypeScriptInterface> typeScriptInterfaces = JSTypeUtils.getTypeScriptInterfaceInJavaScriptContext(this);
      if (typeScriptInterfaces.size() > 0) {
        return typeScriptInterfaces.stream()
                                   .flatMap(anInterface ->
                                              TypeScriptSignatureChooser
                                                .getCallSignatures(anInterface, ThreeState.fromBoolean(newCallSignatures)).stream()
                                   )
                                   .map(function -> TypeScriptTypeParser.buildFunctionType(function.myFunctionItem));
      }
    }

    // Static and non-JavaScript types look for function types on their record form; JavaScript
    // instance types skip this step, because recordType is then this type.
    JSType recordType = isJavaScript() && !staticContext ? this : asRecordType();
    if (recordType != this) {
      final Stream<JSType> functionTypes = recordType.getFunctionTypes(context, newCallSignatures);
      List<JSType> types = functionTypes.collect(Collectors.toList());
      if (!types.isEmpty()) return types.stream();
    }
    // With newCallSignatures and nothing found so far, the result is a function with no parameters
    // that returns the instance type of this name, as a constructor reference would.
    if (newCallSignatures) {
      final JSType instanceType = JSNamedTypeFactory.createType(getTypeText(TypeTextFormat.CODE), getSource(), JSContext.INSTANCE);
      return Stream.<JSType>of(new JSFunctionTypeImpl(getSource(), ContainerUtil.emptyList(), instanceType));
    }
    return Stream.empty();
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }
}
