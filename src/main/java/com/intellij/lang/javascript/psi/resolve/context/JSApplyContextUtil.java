/*
 * Applies a pending chain of context elements (calls, property reads, indexed reads, instance or
 * static switches, promise wrapping and unwrapping) to JavaScript types.
 * getTypeDecoratorWithAppliedContext pops one element from the evaluate context's stack, derives
 * the inner decorator and recurses on what remains, then pushes the element back so the caller's
 * stack is unchanged. applyContextElementToType applies one element to a plain type, handing
 * property and indexed reads to processProperty and processIndexedAccess, which report results
 * through callbacks rather than return values. applyTypeToContext goes the other way: it splits a
 * JSApplyCallType into its base type plus a call element placed on the context for the consumer.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeKeyTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSApplyContextUtil {

  /**
   * Walks the context stack recursively, one element per level, and returns null as soon as an
   * element does not fit the current type; for example a function type returning {a: number}, with
   * a call element on top and a property element for a below it, yields a decorator of number.
   */
  @Nullable
  public static JSParameterTypeDecorator getTypeDecoratorWithAppliedContext(@NotNull final JSParameterTypeDecorator decorator,
                                                                            @NotNull final JSEvaluateContext context) {
    // An empty stack is the recursion's base case and hands back the decorator as is.
    if (context.isJSElementsToApplyEmpty()) return decorator;
    // Popping first lets the recursive call see the next element down; a kind not handled below
    // leaves result null.
    final JSApplyContextElement pop = context.popJSElementToApply();
    JSParameterTypeDecorator result = null;
    JSType type = decorator.getSimpleType();
    if (pop instanceof JSApplyCallElement) {
      if (type instanceof JSFunctionTypeImpl) {
        final JSType innerType = ((JSFunctionTypeImpl)type).getReturnType();
        if (innerType != null) {
          final JSParameterTypeDecoratorImpl newDecorator = new JSParameterTypeDecoratorImpl(
            innerType, false, false, decorator.isExplicitlyDeclared());
          result = getTypeDecoratorWithAppliedContext(newDecorator, context);
        }
      }
    }
    else if (pop instanceof JSApplyPropertyElement) {
      if (type instanceof JSRecordType) {
        final JSRecordType.PropertySignature signature = ((JSRecordType)type).findPropertySignature(((JSApplyPropertyElement)pop).getName());
        if (signature != null) {
          final JSParameterTypeDecoratorImpl propertyDecorator = new JSParameterTypeDecoratorImpl(
            signature.getJSType(), signature.isOptional(), false, decorator.isExplicitlyDeclared());
          result = getTypeDecoratorWithAppliedContext(propertyDecorator, context);
        }
      }
    }
    else if (pop instanceof JSApplyIndexedAccessElement) {
      JSType componentType = null;
      if (type != null) {
        // Lets a generic type that the builder recognizes as an array be read as a JSArrayType, so
        // its component type can be taken.
        type = JSArrayType.GenericArrayBuilder.asArrayIfGenericType(type);
      }
      if (type instanceof JSArrayType) {
        componentType = ((JSArrayType)type).getType();
      }
      if (componentType != null) {
        final JSParameterTypeDecoratorImpl newDecorator = new JSParameterTypeDecoratorImpl(
          componentType, false, false, decorator.isExplicitlyDeclared());
        result = getTypeDecoratorWithAppliedContext(newDecorator, context);
      }
    }

    // Restoring the popped element keeps the stack balanced for every level of the recursion and
    // for later evaluation; without it each call would consume one element.
    context.pushJSElementToApply(pop);
    return result;
  }

  /**
   * Substitutes the type first; if the element resolves the access itself, that result wins,
   * otherwise the indexable component type is reported, and nothing is reported when there is
   * none.
   */
  public static void processIndexedAccess(@NotNull final JSApplyIndexedAccessElement pop, @NotNull JSType type,
                                          @NotNull final Consumer<? super JSType> callback) {
    type = type.substitute();
    if (pop.applyWithArgument(type, callback)) return;
    final JSType componentType = JSTypeUtils.getIndexableComponentType(type);
    if (componentType != null) {
      JSType optimizeTypeIfComposite = componentType.substitute();
      // A union component is copied with strict set to false before it reaches the callback.
      if (optimizeTypeIfComposite instanceof JSUnionType) {
        optimizeTypeIfComposite = JSTypeUtils.copyWithStrict(optimizeTypeIfComposite, false);
      }
      callback.accept(optimizeTypeIfComposite);
    }
  }

  /**
   * Passes the type through untouched, with a null context when there is none and with the same
   * context for anything that is not a JSApplyCallType.
   */
  public static void applyTypeToContext(@NotNull final JSType type,
                                        @Nullable final JSEvaluationResultContext evaluateContext,
                                        @NotNull final BiConsumer<? super JSType, ? super JSEvaluationResultContext> consumer) {
    if (evaluateContext == null) {
      consumer.accept(type, null);
      return;
    }
    JSApplyContextElement newElement = null;
    JSType baseType = null;
    if (type instanceof JSApplyCallType) {
      baseType = ((JSApplyCallType)type).getBaseType();
      newElement = new JSApplyCallElement((JSApplyCallType)type);
    }

    if (newElement == null) {
      consumer.accept(type, evaluateContext);
      return;
    }
    final JSType resolvedBaseType = baseType;
    // For a call type the consumer receives the base type, together with the context that
    // processWithJSElementToApply supplies while holding the new call element.
    JSEvaluateContext.processWithJSElementToApply(newElement, evaluateContext, newContext -> consumer.accept(resolvedBaseType, newContext));
  }

  /**
   * Resolves a property read on a type in one of three ways: a rest destructuring element, a
   * record type, or a named type turned into a static "Type.name" type; other types give no
   * callback.
   */
  public static void processProperty(@NotNull final JSApplyPropertyElement pop,
                                     @NotNull JSType type,
                                     @NotNull final BiConsumer<? super JSType, ? super PsiElement> callback) {
    type = JSTypeUtils.getValuableType(type);
    final JSDestructuringProperty property = pop instanceof JSApplyDestructuringPropertyElement ? ((JSApplyDestructuringPropertyElement)pop).getProperty() : null;
    // For a rest element such as ...rest in {a, b, ...rest}, the result is the source type minus a
    // and b.
    if (property != null && property.isRest()) {
      final JSDestructuringObject objectPattern = ObjectUtils.tryCast(property.getParent(), JSDestructuringObject.class);
      if (objectPattern == null) return;
      // The rest property maps to null here, so the set can hold a null entry; the generic branch
      // of createRestPropertyType filters it out.
      final Set<String> existingNames = ContainerUtil.map2Set(objectPattern.getProperties(), p -> !p.isRest() ? p.getName() : null);
      final JSType result = createRestPropertyType(type, property, existingNames);
      callback.accept(result, property);
      return;
    }
    // Types that are neither records nor ECMA types are replaced by their record view, but only
    // when that view has properties or the type is TypeScript.
    if (!(type instanceof JSRecordType) && !type.isEcma()) {
      final JSRecordType candidate = type.asRecordType();
      if (candidate.hasProperties() || type.isTypeScript()) {
        type = candidate;
      }
    }
    final String propertyName = pop.getName();
    // An empty name, which a nameless destructuring property gets, stops processing without
    // calling the callback.
    if (StringUtil.isEmpty(propertyName)) return;
    if (type instanceof JSRecordType) {
      processRecordTypeDestructuringProperty(((JSRecordType)type), callback, propertyName);
    }
    else if (type instanceof JSNamedType) {
      // For example a named type Foo and property bar become the static named type "Foo.bar"; when
      // a destructuring property exists, the source is copied onto it.
      final String newTypeName = type.getTypeText(JSType.TypeTextFormat.RESOLVED) + "." + propertyName;
      JSTypeSource newTypeSource = type.getSource();
      if (property != null) {
        newTypeSource = JSTypeSourceFactory.copyTypeSource(newTypeSource, property);
      }
      final JSType newType = JSNamedTypeFactory.createType(newTypeName, newTypeSource, JSContext.STATIC);
      callback.accept(newType, property);
    }
  }

  /**
   * Builds the type of a rest destructuring target, with its type source copied onto the rest
   * property.
   */
  @NotNull
  private static JSType createRestPropertyType(@NotNull final JSType type,
                                               @NotNull final JSDestructuringProperty property,
                                               @NotNull final Set<String> existingNames) {
    final JSTypeSource jsTypeSource = JSTypeSourceFactory.copyTypeSource(type.getSource(), property);
    if (type instanceof JSRecordType) {
      // Only property signatures whose names are not already destructured are kept, so other
      // member kinds are dropped from the rest type.
      final List<JSRecordType.TypeMember> typeMembers = ContainerUtil.filter(((JSRecordType)type).getTypeMembers(), member -> {
        return member instanceof JSRecordType.PropertySignature &&
               !existingNames.contains(((JSRecordType.PropertySignature)member).getMemberName());
      });
      return new JSRecordTypeImpl(jsTypeSource, typeMembers);
    }
    else {
      // Pick<T, Exclude<keyof T, existing property names>>
      final JSRecordType recordType = type.asRecordType();
      final TypeScriptTypeOperatorJSTypeImpl keyOf = new TypeScriptTypeOperatorJSTypeImpl(type, jsTypeSource);
      // Each remaining destructured name becomes a key type of the record view, and the keys are
      // combined into one composite used as Exclude's second argument.
      final JSCompositeTypeImpl existingPropsType = new JSCompositeTypeImpl(jsTypeSource, existingNames.stream()
        .filter(n -> n != null)
        .map(name -> new JSTypeKeyTypeImpl(name, recordType, jsTypeSource))
        .collect(Collectors.toList()));
      final JSType excludeNamedType = JSNamedTypeFactory.createType("Exclude", jsTypeSource, JSTypeContext.INSTANCE);
      final JSGenericTypeImpl exclude =
        new JSGenericTypeImpl(jsTypeSource, excludeNamedType, Arrays.asList(keyOf, existingPropsType));
      final JSType pickNamedType = JSNamedTypeFactory.createType("Pick", jsTypeSource, JSTypeContext.INSTANCE);
      return new JSGenericTypeImpl(jsTypeSource, pickNamedType, Arrays.asList(type, exclude));
    }
  }

  /**
   * Lookup order is the named property first, then the numeric indexer, but only when the name
   * parses as a number such as "0", then the string indexer; when none matches, the callback is
   * not called.
   */
  private static void processRecordTypeDestructuringProperty(@NotNull JSRecordType type,
                                                             @NotNull BiConsumer<? super JSType, ? super PsiElement> callback,
                                                             @NotNull String propertyName) {
    final JSRecordType.PropertySignature signature = type.findPropertySignature(propertyName);
    if (signature != null) {
      // An optional property's type is widened with undefined, since destructuring may read a
      // missing value.
      JSType memberType = signature.isOptional() ? TypeScriptTypeGuard.wrapWithUndefined(signature.getJSType(), null) : signature.getJSType();
      acceptMemberType(callback, signature, memberType);
      return;
    }
    final JSRecordType.IndexSignature numericIndexer = type.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
    if (numericIndexer != null && JSNumberParser.tryParseNumericValue(propertyName, false) != null) {
      acceptMemberType(callback, numericIndexer, numericIndexer.getMemberType());
      return;
    }

    final JSRecordType.IndexSignature stringIndexer = type.findIndexer(JSRecordType.IndexSignatureKind.STRING);
    if (stringIndexer != null) {
      acceptMemberType(callback, stringIndexer, stringIndexer.getMemberType());
    }
  }

  /**
   * A null type reports nothing; with no source elements the callback runs once with a null
   * element, otherwise once per source element, all with the same type.
   */
  private static void acceptMemberType(@NotNull final BiConsumer<? super JSType, ? super PsiElement> callback,
                                       @NotNull JSRecordType.TypeMember member,
                                       @Nullable final JSType propertyType) {
    if (propertyType == null) return;
    final JSRecordType.MemberSource source = member.getMemberSource();
    final List<PsiElement> elements = source.getAllSourceElements();
    if (elements.size() == 0) {
      callback.accept(propertyType, null);
    }
    for (PsiElement e : elements) {
      callback.accept(propertyType, e);
    }
  }

  @NotNull
  public static JSApplyContextElement fromCallExpression(@NotNull JSCallExpression callExpression) {
    // A new expression produces an instance context element, and any other call produces a call
    // element.
    return callExpression instanceof JSNewExpression
           ? new JSApplyInstanceContextElement(callExpression)
           : JSApplyCallElement.fromCall(callExpression);
  }

  /**
   * Returns the type after one context element is applied, or null when the element does not
   * apply.
   */
  @Nullable
  public static JSType applyContextElementToType(@NotNull JSType type, @NotNull JSApplyContextElement pop) {
    if (pop instanceof JSApplyCallElement) {
      JSType returnType = JSTypeUtils.tryGetReturnType(type, (JSApplyCallElement)pop);
      if (returnType == null) {
        JSExpression expression = ((JSApplyCallElement)pop).getMethodExpression();
        // When no return type is found, a strict TypeScript type that is not any yields never,
        // tied to the method expression; everything else yields any.
        returnType = !(type instanceof JSAnyType) && type.isSourceStrict() && type.isTypeScript() && expression != null
                     ? new TypeScriptNeverJSTypeImpl(expression)
                     : JSAnyType.get(expression, false);
      }
      return returnType;
    }
    else if (pop instanceof JSApplyPropertyElement) {
      final Ref<JSType> result = Ref.create();
      // The Ref keeps only the last value reported, since acceptMemberType may call back once per
      // source element.
      JSApplyContextUtil.processProperty((JSApplyPropertyElement)pop, type, (newType, element) -> result.set(newType));
      return result.get();
    }
    else if (pop instanceof JSApplyIndexedAccessElement) {
      final Ref<JSType> result = Ref.create();
      JSApplyContextUtil.processIndexedAccess((JSApplyIndexedAccessElement)pop, type, result::set);
      return result.get();
    }
    else if (pop instanceof JSApplyInstanceContextElement) {
      final JSCallItem callItem = ((JSApplyInstanceContextElement)pop).getCallItem();
      boolean processed = false;
      if (callItem != null) {
        JSType returnType = JSTypeUtils.getReturnType(type, callItem);
        if (returnType != null) {
          // A void return from the constructor falls through to switching a named type into the
          // instance context.
          processed = !(returnType instanceof JSVoidType);
          if (!(returnType instanceof JSVoidType)) {
            return returnType;
          }
        }
      }

      // Only when no non-void return type was found above.
      if (!processed && type instanceof JSNamedType) {
        // A named type already in the instance context falls through to the final null.
        if (((JSNamedType)type).isStaticOrInstance() != JSContext.INSTANCE) {
          return ((JSNamedType)type).copyWithJSContext(JSContext.INSTANCE);
        }
      }
    }
    else if (pop instanceof JSApplyStaticContextElement) {
      if (type instanceof JSNamedType) {
        if (((JSNamedType)type).isStaticOrInstance() != JSContext.STATIC) {
          return ((JSNamedType)type).copyWithJSContext(JSContext.STATIC);
        }
      }
    }
    else if (pop instanceof JSUnwrapPromiseTypeElement) {
      // A type that is not a promise gives no unwrapped value, so the method returns null.
      final JSType unwrapped = JSTypeUtils.getPromiseComponentTypeOrNull(type.substitute());
      if (unwrapped != null) return unwrapped;
    }
    else if (pop instanceof JSWrapInPromiseTypeElement) {
      // The new promise type gets a type source created from the element's context.
      return JSTypeUtils.wrapInPromiseType(type.substitute(),
                                           JSTypeSourceFactory.createTypeSource(((JSWrapInPromiseTypeElement)pop).getContext(), true));
    }
    return null;
  }
}
