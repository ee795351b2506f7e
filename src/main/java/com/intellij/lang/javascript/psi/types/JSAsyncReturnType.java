/*
 * Wraps the inner return type of an async function so that, after substitution, the result is
 * expressed as a promise. Substitution expands the inner type and uses "any" when expansion yields
 * null. For a union, each member's promise component is unwrapped before the whole union is
 * wrapped in one promise. A non-union type is returned unchanged if it is already promise-like,
 * directly or through its class hierarchy, and wrapped otherwise.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.openapi.util.Ref;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAsyncReturnType extends JSFunctionReturnWrapperType {
  public JSAsyncReturnType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  public JSAsyncReturnType(@NotNull JSTypeSource typeSource, @NotNull JSType innerType) {
    super(typeSource, innerType);
  }

  @Override
  protected JSType createInstance(@NotNull JSTypeSource typeSource, @Nullable JSType innerType) {
    // Instances always carry an inner type, so a null here is rejected by the assertion.
    assert innerType != null;
    return new JSAsyncReturnType(typeSource, innerType);
  }

  @Override
  protected String getPrefix() {
    return "aret";
  }

  @Override
  @Nullable
  protected JSType doSubstitute(@Nullable JSType innerType,
                                @NotNull JSTypeSource source,
                                JSTypeSubstitutionContext context) {
    assert innerType != null;
    JSType expanded = context.substituteNested(innerType);
    if (expanded == null) expanded = JSAnyType.get(source);

    // Example: for Promise<A> | B, members become A and B, are combined and optimized, then
    // wrapped, giving Promise<A | B>.
    if (expanded instanceof JSUnionType) {
      return JSTypeUtils.wrapInPromiseType(
        JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(source, ContainerUtil.map(
          ((JSUnionType)expanded).getTypes(),
          t -> ObjectUtils.coalesce(JSTypeUtils.getPromiseComponentTypeOrNull(t), t)
        ))), source);
    }

    // Avoids double wrapping, so a type that is already promise-like is not turned into a promise
    // of a promise.
    return isPromiseLikeType(expanded) ? expanded : JSTypeUtils.wrapInPromiseType(expanded, source);
  }

  /**
   * Checks the type itself, then the base type of a generic. A resolvable type is resolved to its
   * classes, and each class and its hierarchy are searched for a promise-like type.
   */
  private static boolean isPromiseLikeType(@Nullable JSType type) {
    if (JSTypeUtils.isPromiseLikeType(type)) return true;

    if (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl)type).getType();
    }
    if (type instanceof JSResolvableType) {
      final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      final Collection<JSClass> classes = info.getDeclarationsOfType(JSClass.class);
      for (JSClass aClass : classes) {
        if (JSTypeUtils.isPromiseLikeType(aClass.getJSType())) return true;
        final Ref<Boolean> isPromise = Ref.create(false);
        // The visitor always returns true so the walk continues; a promise-like class anywhere in
        // the hierarchy sets the flag.
        JSClassUtils.processClassesInHierarchy(aClass, true, (aClass1, typeSubstitutor, fromImplements, fromStaticContext, depth) -> {
          if (JSTypeUtils.isPromiseLikeType(aClass1.getJSType())) {
            isPromise.set(true);
          }
          return true;
        });
        if (isPromise.get()) return true;
      }
    }
    return false;
  }
}
