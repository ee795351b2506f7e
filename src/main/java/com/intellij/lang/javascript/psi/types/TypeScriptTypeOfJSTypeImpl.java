/*
 * Models a TypeScript `typeof` type whose meaning is found lazily: the stored text is resolved as
 * a qualified name from the type's source element, and the result is cached on that element.
 * Substitution turns the resolved value-level elements into their JS types and merges them into an
 * optimized contextual union. It falls back to the any type when there is no source element or
 * nothing resolves. Assignability goes through the substituted type, while equivalence needs the
 * same text and the very same valid source element.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedNameResolver;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptTypeOfJSTypeImpl extends JSSimpleTypeBaseImpl implements JSEvaluableType {
  /**
   * Computes the resolution for a (source element, reference text) pair; the result is tied to
   * JSTypeUtils' type invalidation dependency, so it is dropped whenever that dependency changes.
   */
  private static final ParameterizedCachedValueProvider<Collection<? extends PsiElement>, Pair<PsiElement, String>> PROVIDER
    = param -> {
    PsiElement sourceElement = param.first;
    String refString = param.second;

    TypeScriptQualifiedNameResolver resolver = new TypeScriptQualifiedNameResolver(sourceElement, true);
    return CachedValueProvider.Result.create(resolver.resolveQualifiedName(refString), JSTypeUtils.getTypeInvalidationDependency());
  };

  /**
   * The cached value is stored per element under this key; the parameter pair only reaches
   * PROVIDER when the value has to be computed.
   */
  public static final Key<ParameterizedCachedValue<Collection<? extends PsiElement>, Pair<PsiElement, String>>> TYPEOF_RESOLVE_KEY =
    Key.create("typeof.resolve.store");

  @NotNull
  private final String myText;

  @NotNull
  public String getText() {
    return myText;
  }

  public TypeScriptTypeOfJSTypeImpl(@NotNull String typeOfText, @NotNull JSTypeSource source) {
    super(source);
    this.myText = typeOfText;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("typeof " + myText);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Mixes class, source and text, the same inputs that equivalence compares.
    return Objects.hash(getClass(), getSourceHashCode(), getText().hashCode());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Assignability depends on what the name resolves to, not on the text.
    return substitute().isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptTypeOfJSTypeImpl(this.myText, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    JSTypeSource source = getSource();

    PsiElement element = source.getSourceElement();
    // A missing or invalidated source element makes this type equivalent to nothing, not even a
    // copy of itself.
    if (element == null || !element.isValid()) return false;

    if (!(type instanceof TypeScriptTypeOfJSTypeImpl) || !((TypeScriptTypeOfJSTypeImpl)type).myText.equals(myText)) return false;
    // Compared by identity: equal texts written at different places may resolve in different
    // scopes, so they are not equivalent.
    return type.getSource().getSourceElement() == element;
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    PsiElement sourceElement = getSourceElement();
    // With no element there is no scope to resolve the name from.
    if (sourceElement == null) {
      return JSAnyType.get(getSource());
    }

    Collection<? extends PsiElement> results = getTypeOfResultElements(sourceElement, myText);

    if (results.size() > 0) {
      // The enclosing type owner is passed on so that a declaration annotated with this typeof is
      // not counted among its own results.
      PsiElement parent = sourceElement.getContext();
      JSTypeOwner owner = parent instanceof JSTypeOwner ? (JSTypeOwner)parent : null;
      return convertResolvedElementsToType(results, context, owner);
    }
    else {
      // Nothing resolved, so the type degrades to any for this element.
      return JSAnyType.get(sourceElement, false);
    }
  }

  @NotNull
  public static Collection<? extends PsiElement> getTypeOfResultElements(@NotNull PsiElement sourceElement, @NotNull String refString) {
    return CachedValuesManager.getManager(sourceElement.getProject())
      .getParameterizedCachedValue(sourceElement, TYPEOF_RESOLVE_KEY,
                                   PROVIDER, false,
                                   Pair.create(sourceElement, refString));
  }

  @Nullable
  private JSType convertResolvedElementsToType(Collection<? extends PsiElement> results,
                                               @NotNull JSTypeSubstitutionContext context,
                                               @Nullable JSTypeOwner owner) {
    // Keeps only non-null, non-compile-time elements and instantiated modules, drops the owner,
    // and maps each survivor to a type, which may be null.
    List<JSType> immediate = results.stream().filter(el -> (isRealElement(el) && !el.isEquivalentTo(owner))).map(TypeScriptTypeOfJSTypeImpl::toType).collect(Collectors.toList());
    final List<JSType> transformed = ContainerUtil.mapNotNull(immediate, type -> type == null ? null : context.substituteNested(type));
    // If any element produced no type or failed nested substitution, the whole result is null
    // instead of a partial union. The union is built from the substituted types.
    if (transformed.size() != immediate.size()) {
      return null;
    }
    // The union is optimized without resolving its members.
    return JSCompositeTypeImpl.optimizeTypeIfComposite(
      JSContextualUnionTypeImpl.getContextualUnionType(transformed, getSource()),
      JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
  }

  @Nullable
  private static JSType toType(@NotNull PsiElement el) {
    // Modules need a type built from the module itself; any other element uses its declared JS
    // type.
    if (el instanceof TypeScriptModule) {
      return TypeScriptTypeParser.buildTypeForModule((TypeScriptModule)el);
    }
    else {
      return JSResolveUtil.getElementJSType(el);
    }
  }

  /**
   * An element counts only if it exists as a value: a compile-time-only type or a module that is
   * not instantiated is rejected.
   */
  private static boolean isRealElement(@Nullable PsiElement el) {
    return
      el != null &&
      !(el instanceof TypeScriptCompileTimeType) &&
      (!(el instanceof TypeScriptModule) || ((TypeScriptModule)el).isInstantiated());
  }
}
