/*
 * Converts TypeScript type members and class members into JSRecordType.TypeMember values,
 * optionally applying a generic type substitutor. When there is nothing to substitute, PSI
 * elements that already are type members are returned as they are. The exception is a property
 * signature with an empty name, which is rebuilt under the reference name of its computed key.
 * With a real substitutor, each signature kind is copied into a JSRecordTypeImpl member whose
 * types pass through JSTypeUtils.applyGenericArguments. Class members are also filtered by static
 * or instance side, and constructors become construct signatures; a null result means the member
 * contributes nothing.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeMemberParser {

  /**
   * Returns null when the member matches none of the four signature kinds, when a copied property
   * or method signature has an empty name, or when an unnamed property has no usable computed key.
   */
  @Nullable
  public static JSRecordType.TypeMember buildTypeMember(@NotNull TypeScriptTypeMember member, @Nullable JSTypeSubstitutor typeSubstitutor) {
    // With nothing to substitute, the PSI member itself serves as the type member, so no copy is
    // allocated.
    if (isEmptySubstitutor(typeSubstitutor)) {
      // A property with an empty name cannot be found by name, so it is rebuilt under its computed
      // key's reference name instead.
      if (isPropertyNameEmpty(member)) {
        return buildComputedPropertySignature(member);
      }
      return member;
    }


    // The checks run in this order, so a member implementing more than one of these interfaces is
    // copied by the first match.
    JSRecordType.TypeMember typeMember = null;
    if (member instanceof TypeScriptPropertySignature) {
      typeMember = copyPropertySignature((TypeScriptPropertySignature)member, typeSubstitutor);
    }
    else if (member instanceof TypeScriptFunctionSignature) {
      typeMember = copyFunctionSignature((TypeScriptFunctionSignature)member, typeSubstitutor);
    }
    else if (member instanceof TypeScriptCallSignature) {
      typeMember = copyCallSignature((TypeScriptCallSignature)member, typeSubstitutor);
    }
    else if (member instanceof TypeScriptIndexSignature) {
      typeMember = copyIndexSignature((TypeScriptIndexSignature)member, typeSubstitutor);
    }
    return typeMember;
  }

  /**
   * Only elements that are both computed-name owners and property signatures qualify, and the key
   * must yield a reference name, otherwise null. Type, optionality, readonly status and source are
   * carried over unchanged.
   */
  @Nullable
  public static JSRecordType.TypeMember buildComputedPropertySignature(@NotNull PsiElement member) {
    if (member instanceof JSComputedPropertyNameOwner && member instanceof JSRecordType.PropertySignature) {
      final ES6ComputedName name = ((JSComputedPropertyNameOwner)member).getComputedPropertyName();
      final String referenceName = name == null ? null : name.getExpressionAsReferenceName();
      if (referenceName != null) {
        return new JSRecordTypeImpl.ComputedPropertySignatureImpl(
          referenceName,
          ((JSRecordType.PropertySignature)member).getJSType(),
          ((JSRecordType.PropertySignature)member).isOptional(),
          ((JSRecordType.PropertySignature)member).isConst(),
          ((JSRecordType.PropertySignature)member).getMemberSource()
        );
      }
    }
    return null;
  }

  /**
   * Resolves the computed key to a literal type and returns its name. Returns null when there is
   * no computed name or the key type is not a number or string literal.
   */
  @Nullable
  public static String tryGetComputedName(@NotNull JSComputedPropertyNameOwner member) {
    final ES6ComputedName computedName = member.getComputedPropertyName();
    JSType type = computedName == null ? null : TypeScriptLiteralKeyUtil.getTypeForComputedPropExpression(computedName);
    return getComputedPropNameFromType(type);
  }

  /**
   * Number literals yield their type text and string literals yield their literal value. Any other
   * type, or null, yields null, so callers must treat null as meaning the key has no static name.
   */
  @Nullable
  public static String getComputedPropNameFromType(JSType type) {
    if (type == null) {
      return null;
    }
    if (type instanceof JSNumberLiteralTypeImpl) {
      return type.getTypeText();
    }
    else if (type instanceof JSStringLiteralTypeImpl) {
      return ((JSStringLiteralTypeImpl)type).getLiteral();
    }
    return null;
  }

  /**
   * Null, the shared EMPTY instance, and any substitutor whose isEmpty is true all count as having
   * nothing to substitute.
   */
  static boolean isEmptySubstitutor(@Nullable JSTypeSubstitutor typeSubstitutor) {
    return typeSubstitutor == null || typeSubstitutor == JSTypeSubstitutor.EMPTY || typeSubstitutor.isEmpty();
  }

  /**
   * Both the key type and the value type are substituted. For example, for { [k: string]: T } with
   * T mapped to number, the value type becomes number while the original PSI signature stays as
   * the source.
   */
  @NotNull
  private static JSRecordType.TypeMember copyIndexSignature(@NotNull TypeScriptIndexSignature indexSignature, @Nullable JSTypeSubstitutor typeSubstitutor) {
    JSType signatureType = indexSignature.getMemberType();
    JSType parameterType = indexSignature.getMemberParameterType();
    return new JSRecordTypeImpl.IndexSignatureImpl(
      JSTypeUtils.applyGenericArguments(parameterType, typeSubstitutor),
      JSTypeUtils.applyGenericArguments(signatureType, typeSubstitutor),
      indexSignature,
      indexSignature.isForComputedProperty()
    );
  }

  @NotNull
  private static JSRecordType.TypeMember copyCallSignature(@NotNull TypeScriptCallSignature member, @Nullable JSTypeSubstitutor typeSubstitutor) {
    // The substituted function type is cast back to JSFunctionTypeImpl for CallSignatureImpl, and
    // isConstructor marks a construct signature.
    JSFunctionTypeImpl functionType =
      (JSFunctionTypeImpl) JSTypeUtils.applyGenericArguments(member.getFunctionType(), typeSubstitutor);
    return new JSRecordTypeImpl.CallSignatureImpl(member.isConstructor(), functionType);
  }

  /**
   * A method signature becomes a property signature whose type is the method's substituted
   * function type. Without a name there is no key to store it under, so null is returned.
   */
  @Nullable
  private static JSRecordType.TypeMember copyFunctionSignature(@NotNull TypeScriptFunctionSignature functionSignature, @Nullable JSTypeSubstitutor typeSubstitutor) {
    String name = functionSignature.getMemberName();
    if (StringUtil.isEmpty(name)) {
      return null;
    }
    JSType type = JSTypeUtils.applyGenericArguments(functionSignature.getJSType(), typeSubstitutor);
    return new JSRecordTypeImpl.PropertySignatureImpl(name, type, functionSignature.isOptional(), functionSignature.isConst(), functionSignature);
  }

  @Nullable
  private static JSRecordType.TypeMember copyPropertySignature(@NotNull TypeScriptPropertySignature propertySignature,
                                                               @Nullable JSTypeSubstitutor typeSubstitutor) {
    JSType type = propertySignature.getJSType();
    String name = propertySignature.getMemberName();
    // An unnamed property yields null rather than a signature with an empty key.
    if (StringUtil.isEmpty(name)) {
      return null;
    }
    return new JSRecordTypeImpl.PropertySignatureImpl(
      name, JSTypeUtils.applyGenericArguments(type, typeSubstitutor),
      propertySignature.isOptional(), propertySignature.isConst(),
      propertySignature
    );
  }

  /**
   * True only for property signatures whose name is null or empty; other member kinds never count
   * as unnamed.
   */
  static boolean isPropertyNameEmpty(@NotNull PsiElement member) {
    return member instanceof JSRecordType.PropertySignature &&
           StringUtil.isEmpty(((JSRecordType.PropertySignature)member).getMemberName());
  }

  /**
   * Uses the EMPTY substitutor, so the result is the member itself, its computed-name rebuild, or
   * null.
   */
  public static JSRecordType.TypeMember buildTypeMember(@NotNull TypeScriptTypeMember member) {
    return buildTypeMember(member, JSTypeSubstitutor.EMPTY);
  }

  /**
   * Returns null for a constructor on the instance side, for a member on the wrong static or
   * instance side, and for a member with no resolvable name.
   */
  @Nullable
  public static JSRecordType.TypeMember buildTypeMemberFromClassMember(@NotNull JSClass ownerClass,
                                                                       @NotNull JSElement member,
                                                                       boolean isStatic,
                                                                       @NotNull JSTypeSource source,
                                                                       @Nullable JSTypeSubstitutor typeSubstitutor) {
    if (JSResolveUtil.isConstructorFunction(member)) {
      // a constructor only contributes a construct signature on the static side
      if (isStatic) {
        // The construct signature returns the class's instance type built from ownerClass and
        // source. Generic arguments are then applied to the whole function type.
        JSType constructorReturnType = TypeScriptTypeParser.createConstructorReturnType(ownerClass, source);
        TypeScriptJSFunctionTypeImpl functionType = TypeScriptTypeParser.buildFunctionTypeImpl(
          (JSFunction)member, constructorReturnType);
        TypeScriptJSFunctionTypeImpl type = (TypeScriptJSFunctionTypeImpl)JSTypeUtils.applyGenericArguments(functionType, typeSubstitutor);
        return new JSRecordTypeImpl.CallSignatureImpl(true, type);
      }
      return null;
    }

    // Static lookups keep only static members, and instance lookups keep only non-static ones.
    if (!checkStatics(member, isStatic)) {
      return null;
    }

    // TypeScript type members take the path above, including its substitution and its null cases.
    if (member instanceof TypeScriptTypeMember) {
      return buildTypeMember((TypeScriptTypeMember)member, typeSubstitutor);
    }
    // Other PSI members that already are type members are reused directly when nothing needs
    // substituting.
    if (isEmptySubstitutor(typeSubstitutor) && member instanceof JSRecordType.TypeMember) {
      if (isPropertyNameEmpty(member)) {
        return buildComputedPropertySignature(member);
      }
      return (JSRecordType.TypeMember)member;
    }

    // Otherwise a property signature is built: the name comes from getName or, failing that, from
    // the computed key text without brackets, and with neither the result is null.
    String name = member.getName();
    if (name == null && member instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)member);
    }
    if (name == null) {
      return null;
    }

    // The type is built from the class member first, and generic arguments are applied afterwards.
    JSType typeForProperty = TypeScriptTypeParser.buildTypeFromClassMember(member);
    JSType type = JSTypeUtils.applyGenericArguments(typeForProperty, typeSubstitutor);

    // Optional and readonly default to false for members that do not implement the matching owner
    // interface.
    boolean optional = member instanceof JSOptionalOwner && ((JSOptionalOwner)member).isOptional();
    boolean isReadonly = member instanceof JSConstStatusOwner && ((JSConstStatusOwner)member).isConst();
    return new JSRecordTypeImpl.PropertySignatureImpl(name, type, optional, isReadonly, member);
  }

  /**
   * Elements outside JSElementBase have no context and pass on both sides. For the rest, the
   * context must be STATIC exactly when isStatic is true, so any other context counts as the
   * instance side.
   */
  private static boolean checkStatics(@NotNull PsiElement member, boolean isStatic) {
    if (!(member instanceof JSElementBase)) {
      return true;
    }
    final JSContext context = ((JSElementBase)member).getJSContext();
    boolean isContextStatic = context == JSContext.STATIC;
    return isStatic == isContextStatic;
  }
}
