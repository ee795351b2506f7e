/*
 * Computes the expected type for a TypeScript literal type that appears as a type argument,
 * passing it to `setResult` of ExpectedTypeEvaluator. Starting from the literal, the visitor
 * climbs through unions and intersections to the enclosing type. If that type sits in a type
 * argument list, the expected type is the constraint of the matching type parameter of the
 * resolved generic declaration. That constraint is widened for the second argument of an alias
 * named Omit and substituted when it refers to generic parameters. If the type sits in an indexed
 * access, the result is keyof the indexed type plus the names of non-public class properties.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeKeyTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExpectedTypeEvaluator extends ExpectedTypeEvaluator {
  public TypeScriptExpectedTypeEvaluator(PsiElement parent, JSExpectedTypeKind kind) {
    super(parent, kind);
  }

  /**
   * When no expected type was found for the right operand of `||`, the type of the left operand is
   * used instead.
   */
  @Override
  protected JSType fixResultForOrOrRightOp(@Nullable JSType result, @Nullable JSExpression left) {
    return result == null ? JSResolveUtil.getExpressionJSType(left) : result;
  }

  /**
   * Acts only when the literal's expression is the element whose expected type is wanted. The flag
   * given to the parent lookup is true only for the EXPECTED kind.
   */
  @Override
  public void visitTypeScriptLiteralType(TypeScriptLiteralType node) {
    final JSExpression lValue = node.getExpression();
    if (lValue != myParent) {
      return;
    }
    final TypeScriptType type =
      TypeScriptPsiUtil.getParentTypeViaUnionsAndIntersections(node, myExpectedTypeKind == JSExpectedTypeKind.EXPECTED);
    final PsiElement typeParent = type.getParent();
    if (typeParent instanceof TypeScriptTypeArgumentList typeArguments) {
      computeForTypeArgumentsListItem(type, typeArguments);
    }
    if (typeParent instanceof TypeScriptIndexedAccessType indexedAccessType) {
      computeForIndexerArgument(indexedAccessType);
    }
  }

  /**
   * For `T["x"]`, the expected key is keyof T built from the owner type. When T resolves to
   * classes with non-public properties, each such name is added as its own key type. For example,
   * a class with private `a` and protected `b` gives a composite of keyof T, "a" and "b".
   */
  private void computeForIndexerArgument(@NotNull TypeScriptIndexedAccessType parent) {
    final TypeScriptType element = parent.getOwnerTypeElement();
    if (element == null) {
      return;
    }
    final JSType indexed = element.getJSType();
    // The map is keyed by name, so a name declared in several classes keeps only the last element
    // found.
    Map<String, PsiElement> privateNames = new HashMap<>();
    addPrivateNames(indexed, privateNames);
    final TypeScriptTypeOperatorJSTypeImpl operatorType = new TypeScriptTypeOperatorJSTypeImpl(indexed, JSTypeSourceFactory.createTypeSource(parent, true));
    if (privateNames.isEmpty()) {
      setResult(operatorType);
    } else {
      List<JSType> allTypes = new ArrayList<>(privateNames.size() + 1);
      allTypes.add(operatorType);
      for (Map.Entry<String, PsiElement> entry : privateNames.entrySet()) {
        allTypes.add(new JSTypeKeyTypeImpl(entry.getKey(), Collections.singleton(entry.getValue()), operatorType.getSource()));
      }
      setResult(new JSCompositeTypeImpl(operatorType.getSource(), allTypes));
    }
  }

  /**
   * Reads resolvable types and recurses into each part of an intersection; any other type,
   * including null, adds nothing. A member is collected only when it is both a property signature
   * and a PSI element whose access type is not PUBLIC.
   */
  private static void addPrivateNames(@Nullable JSType expanded, @NotNull Map<String, PsiElement> privateNames) {
    if (expanded instanceof JSResolvableType resolvable) {
      final JSResolvedTypeInfo resolvedType = resolvable.resolveType();
      for (JSClass aClass : resolvedType.getDeclarationsOfType(JSClass.class)) {
        for (Object member : aClass.getMembers()) {
          if (member instanceof JSRecordType.PropertySignature && member instanceof PsiElement &&
                ((JSRecordType.PropertySignature)member).getAccessType() != JSAttributeList.AccessType.PUBLIC) {
            privateNames.put(((JSRecordType.PropertySignature)member).getMemberName(), (PsiElement)member);
          }
        }
      }
    } else if (expanded instanceof JSIntersectionType intersectionType) {
      for (JSType type : intersectionType.getTypes()) {
        addPrivateNames(type, privateNames);
      }
    }
  }

  /**
   * For `Foo<"x">`, finds the argument's position, resolves Foo to a declaration with type
   * parameters and uses the constraint of the parameter at that index. If any step fails, the
   * result is left unset: the argument is not found, the reference is missing or unresolved, there
   * is no parameter list, there are too few parameters, or the parameter has no constraint.
   */
  private void computeForTypeArgumentsListItem(@NotNull TypeScriptType type, @NotNull TypeScriptTypeArgumentList typeParent) {
    final JSTypeDeclaration[] typeArguments = typeParent.getTypeArguments();
    // The node returned by the union and intersection climb must itself be one of the arguments;
    // when it is not, the search returns -1.
    final int index = ArrayUtil.indexOf(typeArguments, type);
    if (index < 0) {
      return;
    }

    final JSReferenceExpression referenceExpression = getReferenceForGrandParent(typeParent.getParent());
    if (referenceExpression == null) {
      return;
    }

    PsiElement element = referenceExpression.resolve();
    if (!(element instanceof TypeScriptTypeParameterListOwner)) {
      return;
    }

    final TypeScriptTypeParameterList typeParams = ((TypeScriptTypeParameterListOwner)element).getTypeParameterList();
    if (typeParams == null) {
      return;
    }

    final var typeParameters = typeParams.getTypeParameters();
    if (typeParameters.length <= index) {
      return;
    }

    final TypeScriptTypeParameter param = typeParameters[index];
    if (param == null) {
      return;
    }

    final TypeScriptType constraint = param.getTypeConstraint();
    if (constraint == null) {
      return;
    }

    final JSType cType = modifyTypeForOmit(element, constraint.getJSType(), typeParent, index);

    // Substitution is built only when the constraint refers to generic parameters. Parameters are
    // then mapped to the written arguments by position. For example, with `type P<T, K extends
    // keyof T>` used as `P<Bar, "x">`, T maps to Bar in the constraint of K.
    final JSTypeSubstitutor subst = JSTypeUtils.hasForeignGenericParameter(cType)
                                    ? TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(typeParameters, ContainerUtil
                                      .map(typeArguments, JSTypeDeclaration::getJSType))
                                    : JSTypeSubstitutor.EMPTY;
    setResult(JSTypeUtils.applyGenericArguments(cType, subst));
  }

  /**
   * Finds the reference naming the generic from the parent of the type argument list. That parent
   * is either a single type such as `Foo<...>` or an extends/implements list member whose
   * expression is a reference; any other parent gives null.
   */
  @Nullable
  private static JSReferenceExpression getReferenceForGrandParent(@Nullable PsiElement _parent) {
    if (_parent instanceof TypeScriptSingleType singleType) {
      return singleType.getReferenceExpression();
    } else if (_parent instanceof JSReferenceListMember referenceListMember) {
      return ObjectUtils.tryCast(referenceListMember.getExpression(), JSReferenceExpression.class);
    }
    return null;
  }

  /**
   * For the second argument of an alias named Omit whose constraint is keyof of an `any` type,
   * builds a composite of that constraint and keyof the first argument. This way `Omit<Bar, "x">`
   * expects Bar's keys. In every other case the constraint is returned unchanged.
   */
  private static @NotNull JSType modifyTypeForOmit(@NotNull PsiElement parent, final @NotNull JSType cType, @NotNull TypeScriptTypeArgumentList typeParent, int index) {
    if (index == 1 && parent instanceof TypeScriptTypeAlias && "Omit".equals(((TypeScriptTypeAlias)parent).getName()) &&
        cType instanceof TypeScriptTypeOperatorJSTypeImpl) {
      JSType type = ((TypeScriptTypeOperatorJSTypeImpl)cType).getReferencedType();
      if (JSTypeUtils.isAnyType(type)) {
        // If the first argument is null, the constraint is returned without widening.
        final JSTypeDeclaration firstType = typeParent.getTypeArguments()[0];
        if (firstType != null) {
          return new JSCompositeTypeImpl(
            cType.getSource(),
            cType,
            new TypeScriptTypeOperatorJSTypeImpl(firstType.getJSType(), cType.getSource())
          );
        }
      }
    }
    return cType;
  }
}
