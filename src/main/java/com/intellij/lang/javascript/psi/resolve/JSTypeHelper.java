/*
 * Decides whether a JavaScript or TypeScript type can be assigned to a named type, and supplies
 * helpers for index types and scope keys. isAssignableToNamedType dispatches on the kind of the
 * right operand and hands named types to areNamedTypesAssignable. That method compares qualified
 * names, first directly and then by walking the right type's hierarchy. During the walk it looks
 * for any name the left type may go by. Record-shaped right operands go through
 * substituteLeftTypeAndCheckAssignable, which tests the left type's record form against them.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeHelper {
  protected JSTypeHelper() {

  }

  public boolean areNamedTypesAssignable(@NotNull JSNamedType lOpType, @NotNull JSNamedType rOpType,
                                         @NotNull final ProcessingContext processingContext) {
    final String lOpQualifiedName = JSTypeUtils.getQualifiedNameMatchingType(lOpType, true);
    final String rOpQualifiedName = JSTypeUtils.getQualifiedNameMatchingType(rOpType, true);

    // When either name is missing, the result is true only if both are null. One null name against
    // a real one gives false.
    if (lOpQualifiedName == null || rOpQualifiedName == null) {
      return lOpQualifiedName == rOpQualifiedName;
    }

    // The right type's scope is the context for the hierarchy lookup further down.
    final PsiElement context = rOpType.getSource().getScope();

    // Iterable accepts Set, WeakSet and Array before any scope check, so this holds even without a
    // context.
    if ("Iterable".equals(lOpQualifiedName) && isBuiltInIterable(rOpQualifiedName)) return true;

    // With no scope the hierarchy cannot be walked, so only exact name equality counts.
    if (context == null) {
      return lOpQualifiedName.equals(rOpQualifiedName);
    }

    final Collection<String> possibleLNames = getPossibleTypeNames(lOpType, lOpQualifiedName);

    if (possibleLNames.contains(rOpQualifiedName)) {
      return true;
    }

    // The anonymous processor cannot assign a captured local, so it reports a match through this
    // Ref.
    final Ref<Boolean> result = Ref.create(false);
    JSHierarchyProcessor hierarchyProcessor = new JSHierarchyProcessor() {
      // Each qualified name is tested at most once during one hierarchy walk.
      final Set<String> visited = new THashSet<>();

      @Override
      public boolean processNamespace(final String serializedType, VirtualFile file) {
        final String qName = JSTypeUtils.getTypeMatchingNamespace(serializedType);
        return processQName(qName);
      }

      @Override
      public boolean processClass(final JSClass clazz) {
        final String qName = clazz.getQualifiedName();

        if (qName == null) {
          // A class without a qualified name is skipped, and the walk goes on.
          return true;
        }
        if (!processQName(qName)) return false;

        String name = clazz.getName();
        // A class in an external module is also tried by its short name, matching the short name
        // that getPossibleTypeNames can add for the left type.
        if (name != null && !qName.equals(name)) {
          final PsiElement moduleCandidate = clazz.getContext();
          if (ES6PsiUtil.isExternalModule(moduleCandidate)) {
            return processQName(name);
          }
        }
        return true;
      }

      private boolean processQName(@Nullable String qName) {
        if (qName == null) return true;
        // Returning false stops the walk at the first match. A name already visited is not checked
        // again.
        if (visited.add(qName) && possibleLNames.contains(qName)) {
          result.set(true);
          return false;
        }
        return true;
      }

      @Override
      public boolean processObjectLiteral(final JSObjectLiteralExpression objectLiteral) {
        // Object literals never produce a match and never stop the walk.
        return true;
      }
    };
    JSTypeEvaluateManager.iterateTypeHierarchy(rOpQualifiedName, hierarchyProcessor, context, true, false, true);
    return result.get();
  }

  @NotNull
  private static Collection<String> getPossibleTypeNames(@NotNull JSNamedType type, @NotNull String qName) {
    final String text = type.getTypeText();
    // If the written text equals the qualified name, that one name is the only candidate; for
    // example, text "Foo" with qName "Foo" gives ["Foo"].
    if (Objects.equals(text, qName)) {
      return Collections.singletonList(qName);
    }

    // A TypeScript type that resolves to a class declared in an external module can match either
    // by its qualified name or by the class's own name, so both are returned.
    if (type.isTypeScript() && type instanceof JSResolvableType) {
      final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();

      final JSClass jsClass = info.getDeclarationOfType(JSClass.class);
      if (jsClass != null) {
        final String className = jsClass.getName();
        if (className != null) {
          final PsiElement module = jsClass.getContext();
          if (ES6PsiUtil.isExternalModule(module)) {
            return ContainerUtil.newTroveSet(qName, className);
          }
        }
      }
    }
    return Collections.singleton(qName);
  }

  private static boolean isBuiltInIterable(final String rOpQualifiedName) {
    return "Set".equals(rOpQualifiedName) || "WeakSet".equals(rOpQualifiedName) || "Array".equals(rOpQualifiedName);
  }

  public boolean isAssignableToNamedType(@NotNull JSTypeImpl lOpType, @NotNull JSType rOpType,
                                         @NotNull final ProcessingContext processingContext) {
    // Any function type on the right is assignable to a named type that inherits Function.
    if ((rOpType instanceof JSPrimitiveFunctionType || rOpType instanceof JSFunctionTypeImpl) &&
        lOpType.inheritsFunction()) {
      return true;
    }
    else if (rOpType instanceof JSNamedType) {
      return areNamedTypesAssignable(lOpType, (JSNamedType)rOpType, processingContext);
    }
    else if (rOpType instanceof JSGenericTypeImpl) {
      // Only the generic's base type is compared here, and its type arguments are not passed on.
      return lOpType.isDirectlyAssignableType(((JSGenericTypeImpl)rOpType).getType(), processingContext);
    }
    else if (rOpType instanceof JSNullType) {
      // Null is assignable to every named type.
      return true;
    }
    else if (rOpType instanceof JSArrayType && !(((JSArrayType)rOpType).isPrimitive())) {
      return isAssignableToNamedType(lOpType, ((JSArrayType)rOpType).asGenericType(), processingContext);
    }
    else if (rOpType instanceof JSRecordType) {
      // check whether our type has all properties of structural (record) rType
      return substituteLeftTypeAndCheckAssignable(lOpType, rOpType, processingContext).isAssignable();
    }
    // Right operands of every other kind are not assignable.
    return false;
  }

  protected JSTypeCastUtil.AssignableResult substituteLeftTypeAndCheckAssignable(@NotNull JSTypeImpl lOpType,
                                                                                 @NotNull JSType rOpType,
                                                                                 @NotNull final ProcessingContext processingContext) {
    // A JavaScript type that allows widening cannot be judged structurally, so the answer is
    // NOT_SURE.
    if (lOpType.isJavaScript() && lOpType.allowWidening()) {
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    JSType lOpResolvedType = lOpType.asRecordType();
    // NO_RECORD_TYPE is the value returned when the type has no record form.
    if (lOpResolvedType == JSTypeCastUtil.NO_RECORD_TYPE) {
      // TODO: compare by fields!
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    // The strict check runs only when the record form is a different object from the left type.
    // When asRecordType returned the type itself, the result stays NOT_SURE.
    if (lOpResolvedType != lOpType) {
      return JSTypeCastUtil.toStrictAssignable(lOpResolvedType.isDirectlyAssignableType(rOpType, processingContext));
    } else {
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }
  }

  @Nullable
  public JSType getTypeForIndexing(@Nullable final JSExpression expression, @NotNull PsiElement context) {
    if (expression == null) {
      // A missing index expression yields the undefined type, with its source taken from the given
      // context.
      return new JSUndefinedType(JSTypeSourceFactory.createTypeSource(context, true));
    }

    // Only literals with a known constant type give a result. Any other expression gives null.
    if (expression instanceof JSLiteralExpression) {
      JSType constant = JSTypeEvaluator.getTypeFromConstant(expression);
      if (constant != null) {
        return constant;
      }
    }
    return null;
  }

  @NotNull
  public Object getScopeId(@NotNull JSNamedType type) {
    final PsiFile scope = type.getScope();
    // Types from a valid library file are keyed by that file, so they share a scope key. All
    // others are keyed by their resolved type text, including those whose scope is missing or
    // invalid.
    if (scope == null || !scope.isValid() || !JSCorePredefinedLibrariesProvider.isLibraryElement(scope)) {
      return type.getResolvedTypeText();
    }
    else {
      return scope;
    }
  }
}
