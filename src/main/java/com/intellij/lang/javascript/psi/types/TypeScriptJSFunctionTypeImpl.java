/*
 * Represents a TypeScript function type with its own generic declarations, such as `<T, U>(a: T)
 * => U`. The base type handles the parameters, the this type and the return type, and this
 * subclass adds the declarations to traversal and text. When a transform changes the type,
 * createType rebuilds the declarations. If none survive, it recovers them from unapplied generic
 * parameters found in the parameter types, minus those that enclosing functions of the new source
 * already declare. Generic ids are cached in a set when the type is built.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptJSFunctionTypeImpl extends JSFunctionTypeImpl implements JSTypeWithGenericParameters {

  @NotNull
  private final List<TypeScriptGenericDeclarationTypeImpl> myGenericDeclarations;
  /**
   * Computed once in the constructor from the declarations list it receives.
   */
  private final Set<JSTypeSubstitutor.JSTypeGenericId> myGenericIds;

  public TypeScriptJSFunctionTypeImpl(@NotNull JSTypeSource source,
                                      @NotNull List<TypeScriptGenericDeclarationTypeImpl> genericDeclarations,
                                      @NotNull List<JSParameterTypeDecorator> parameters,
                                      @Nullable JSType thisType,
                                      @Nullable JSType returnType) {
    // The base constructor takes the return type before the this type, the reverse of this
    // constructor's order.
    super(source, parameters, returnType, thisType, null);
    myGenericDeclarations = genericDeclarations;
    // Mapping into a set collapses duplicate ids from repeated declarations.
    myGenericIds = ContainerUtil.map2Set(genericDeclarations, (el) -> el.getGenericId());
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    super.acceptChildren(visitor);
    // Generic declarations are visited after all children of the base function type.
    myGenericDeclarations.forEach(el -> el.accept(visitor));
  }

  @Override
  public void buildTypeTextImpl(@NotNull JSType.TypeTextFormat format, @NotNull JSTypeTextBuilder builder, boolean defaultPresentation) {
    // With declarations T and U this writes "<T, U>" before the base text; an empty list adds no
    // angle brackets.
    if (!myGenericDeclarations.isEmpty()) {
      builder.append("<");
      boolean isFirst = true;
      for (TypeScriptGenericDeclarationTypeImpl declaration : myGenericDeclarations) {
        if (!isFirst) builder.append(", ");
        isFirst = false;
        declaration.buildTypeText(format, builder);
      }
      builder.append(">");
    }
    super.buildTypeTextImpl(format, builder, defaultPresentation);
  }

  @Override
  @Nullable
  protected JSType getParameterType(@NotNull JSParameterTypeDecorator decorator, @NotNull TypeTextFormat format) {
    // In CODE format the parameter's simple type is printed; other formats use the base choice.
    return format == TypeTextFormat.CODE ? decorator.getSimpleType() : super.getParameterType(decorator, format);
  }

  @NotNull
  @Override
  protected TypeScriptJSFunctionTypeImpl createType(@NotNull JSTypeSource newSource,
                                                    @NotNull Function<JSType, JSType> childTransform,
                                                    @NotNull List<JSParameterTypeDecorator> newParameters,
                                                    @Nullable JSType newType,
                                                    @Nullable JSType returnType,
                                                    @Nullable JSType thisType,
                                                    boolean hasChanges) {
    // With no changes the same instance is returned, which skips both freshness removal and the
    // rebuilding of generics.
    if (!hasChanges) return this;
    // A fresh object literal return type has its freshness stripped in the rebuilt function.
    if (returnType instanceof JSFreshObjectLiteralType) {
      returnType = ((JSFreshObjectLiteralType)returnType).removeFreshness();
    }

    // A transformed declaration that is no longer a generic declaration becomes null under tryCast
    // and is dropped.
    List<TypeScriptGenericDeclarationTypeImpl> newGenerics = ContainerUtil.mapNotNull(
      myGenericDeclarations, (el) -> ObjectUtils.tryCast(el.transformTypeHierarchy(childTransform),
                                                         TypeScriptGenericDeclarationTypeImpl.class));
    // This runs both when there were no declarations and when all of them were dropped by the
    // transform.
    if (newGenerics.isEmpty()) {
      newGenerics = collectHigherOrderGenerics(newParameters);
      // Generics that an enclosing function declares belong to that function, so they must not be
      // redeclared here.
      stripOuterFunctionGenerics(newGenerics, newSource.getSourceElement());
    }

    return new TypeScriptJSFunctionTypeImpl(newSource, newGenerics, newParameters, thisType, returnType);
  }

  private static void stripOuterFunctionGenerics(@NotNull List<TypeScriptGenericDeclarationTypeImpl> newGenerics,
                                                 @Nullable PsiElement source) {
    TypeScriptFunction outerFunction = PsiTreeUtil.getContextOfType(source, TypeScriptFunction.class);
    // Walks outward through each enclosing TypeScript function of the source element until none is
    // left.
    while (outerFunction != null) {
      for (TypeScriptTypeParameter parameter : outerFunction.getTypeParameters()) {
        // Removal through the iterator needs a mutable list; the LinkedList from
        // collectHigherOrderGenerics is one.
        Iterator<TypeScriptGenericDeclarationTypeImpl> iter = newGenerics.iterator();
        while (iter.hasNext()) {
          TypeScriptGenericDeclarationTypeImpl next = iter.next();
          // For example, if an outer function declares T and the collected list is [T, U], only U
          // remains.
          if (parameter.getGenericId().equals(next.getGenericId())) {
            iter.remove();
          }
        }
      }
      outerFunction = PsiTreeUtil.getContextOfType(outerFunction, TypeScriptFunction.class);
    }
  }

  @NotNull
  private static List<TypeScriptGenericDeclarationTypeImpl> collectHigherOrderGenerics(@NotNull List<JSParameterTypeDecorator> newParameters) {
    // Declarations keep the order in which their generic parameters are first met across the
    // parameters.
    List<TypeScriptGenericDeclarationTypeImpl> generics = new LinkedList<>();
    Set<JSTypeSubstitutor.JSTypeGenericId> ids = new HashSet<>();
    JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSGenericParameter(@NotNull JSType type) {
        // Generic parameters flagged as applying are skipped; only the others become declarations.
        if (type instanceof JSGenericParameterImpl && !((JSGenericParameterImpl)type).isApplying()) {
          JSTypeSubstitutor.JSTypeGenericId genericId = ((JSGenericParameterImpl)type).getGenericId();
          // The set prevents duplicates: T used in two parameters yields one declaration, taking
          // the source of its first occurrence.
          if (ids.add(genericId)) {
            generics.add(new TypeScriptGenericDeclarationTypeImpl(genericId, null, null, type.getSource()));
          }
        }
      }
    };
    newParameters.forEach(el -> {
      JSType inferredType = el.getInferredType();
      // Parameters without an inferred type add no generics.
      if (inferredType != null) {
        inferredType.accept(visitor);
      }
    });
    return generics;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Only the source changes; the declarations, parameters, this type and return type are passed
    // on unchanged.
    return new TypeScriptJSFunctionTypeImpl(source, myGenericDeclarations, getParameters(), getThisType(), getReturnType());
  }

  @NotNull
  public List<TypeScriptGenericDeclarationTypeImpl> getGenericDeclarations() {
    return myGenericDeclarations;
  }

  @Override
  public boolean hasGenericArguments() {
    // True only when at least one generic declaration is present.
    return !myGenericDeclarations.isEmpty();
  }

  @Override
  public Set<JSTypeSubstitutor.JSTypeGenericId> getGenericIds() {
    return myGenericIds;
  }
}
