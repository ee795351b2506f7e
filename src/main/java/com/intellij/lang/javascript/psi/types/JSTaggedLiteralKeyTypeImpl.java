/*
 * Represents a literal key type that also carries a referenced type naming where the literal was
 * declared: a type alias, a mapped type parameter, a variable, or a property of an aliased object
 * type. tryCreate walks up from the literal's parent type to build that referenced type.
 * resolveKey goes the other way: it takes the referenced type's source element, or each union
 * member's, and searches its declared type for a string literal type with the same text. A match
 * becomes a property element anchored on that literal. Equivalence and hashing both take the
 * referenced type into account alongside the base key data.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptLiteralBasedPropertyElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTaggedLiteralKeyTypeImpl extends JSLiteralKeyTypeBaseImpl {
  /**
   * The type whose declaration resolveKey searches; it takes part in equivalence and hashing.
   */
  private final @NotNull JSType myReferencedType;

  public JSTaggedLiteralKeyTypeImpl(@NotNull String literal, @NotNull JSType referencedType, @NotNull JSTypeSource source) {
    super(literal, source);
    myReferencedType = referencedType;
  }

  /**
   * Copies keep the referenced type, so an instance with a new literal or source still resolves
   * against the same declaration.
   */
  @Override
  protected @NotNull JSLiteralKeyTypeBaseImpl createInstance(@NotNull String literal, @NotNull JSTypeSource source) {
    return new JSTaggedLiteralKeyTypeImpl(literal, myReferencedType, source);
  }

  @Override
  public @NotNull String getTypeParserPrefix() {
    return "#taggedliteralkey";
  }

  /**
   * For a union, each member's source element is tried in order and the first non-null result
   * wins. Example: with referenced type A | B and literal "x" declared only in alias B, A yields
   * null and B's match is returned.
   */
  @Override
  public ResolveResult @Nullable [] resolveKey() {
    JSType refType = getReferencedType();
    if (refType instanceof JSUnionType) {
      for (JSType typ : ((JSUnionType)refType).getTypes()) {
        PsiElement alias = typ.getSource().getSourceElement();
        ResolveResult[] processRes = processAliasItem(this, alias);
        if (processRes != null) return processRes;
      }
    }
    else {
      PsiElement alias = refType.getSource().getSourceElement();
      ResolveResult[] processRes = processAliasItem(this, alias);
      if (processRes != null) return processRes;
    }
    return null;
  }

  /**
   * Every declaration kind except an enum field hands its declared type to processTypeDeclaration.
   * A variable counts only when its type element is a type declaration. Unrecognized kinds, or no
   * match, give null.
   */
  private ResolveResult @Nullable [] processAliasItem(JSTaggedLiteralKeyTypeImpl type, PsiElement alias) {
    if (alias instanceof TypeScriptTypeAlias) {
      JSTypeDeclaration typeDeclaration = ((TypeScriptTypeAlias)alias).getTypeDeclaration();
      return processTypeDeclaration(type, typeDeclaration);
    }
    if (alias instanceof TypeScriptMappedTypeParameter) {
      final TypeScriptMappedTypeParameter typeParameter = (TypeScriptMappedTypeParameter)alias;
      final JSTypeDeclaration typeDeclaration = typeParameter.getTypeElement();
      return processTypeDeclaration(type, typeDeclaration);
    }
    if (alias instanceof JSVariable) {
      PsiElement typeElement = ((JSVariable)alias).getTypeElement();
      if (typeElement instanceof JSTypeDeclaration) {
        return processTypeDeclaration(type, (JSTypeDeclaration)typeElement);
      }
    }
    if (alias instanceof TypeScriptEnumField) {
      // An enum field with an initializer, stubbed or not, resolves to a property anchored at the
      // field itself without comparing the initializer's value.
      JSExpression initializer = ((JSInitializerOwner)alias).getInitializerOrStub();
      if (initializer != null) {
        return new ResolveResult[]{new JSResolveResult(new TypeScriptLiteralBasedPropertyElementImpl(getLiteral(), alias))};
      }
    }
    if (alias instanceof TypeScriptPropertySignature) {
      JSTypeDeclaration typeDeclaration = ((TypeScriptPropertySignature)alias).getTypeDeclaration();
      return processTypeDeclaration(type, typeDeclaration);
    }
    return null;
  }

  /**
   * Climbs from parent through enclosing unions and intersections, then one more step to the
   * declaring element. Example: in type T = "a" | "b", the literal "a" reaches alias T, so the
   * referenced type is the named type T. It returns null when a required name is missing or the
   * declaring element is of another kind.
   */
  public static @Nullable JSLiteralKeyType tryCreate(@NotNull PsiElement sourceElement, @NotNull TypeScriptType parent, String literal) {
    PsiElement parentParent = TypeScriptPsiUtil.getParentTypeViaUnionsAndIntersections(parent, true);
    parentParent = parentParent.getParent();

    if (parentParent instanceof TypeScriptTypeAlias) {
      String name = ((TypeScriptTypeAlias)parentParent).getName();
      if (name == null) {
        return null;
      }
      return new JSTaggedLiteralKeyTypeImpl(
        literal,
        JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(parentParent, true), JSTypeContext.INSTANCE),
        JSTypeSourceFactory.createTypeSource(sourceElement, true)
      );
    }
    else if (parentParent instanceof TypeScriptMappedTypeParameter) {
      // The mapped type parameter must sit inside a mapped type. Its generic id becomes the
      // referenced type, and a missing parameter or name gives null.
      PsiElement mappedType = parentParent.getParent();
      if (!(mappedType instanceof TypeScriptMappedType)) {
        return null;
      }
      final TypeScriptMappedTypeParameter parameter = ((TypeScriptMappedType)mappedType).getTypeParameter();
      if (parameter == null) {
        return null;
      }
      String name = parameter.getName();
      if (name == null) {
        return null;
      }
      JSTypeSubstitutor.JSTypeGenericId id = parameter.getGenericId();
      return new JSTaggedLiteralKeyTypeImpl(
        literal,
        new TypeScriptMappedTypeGenericParameterImpl(id, JSTypeSourceFactory.createTypeSource(parentParent, true)),
        JSTypeSourceFactory.createTypeSource(sourceElement, true)
      );
    }
    else if (parentParent instanceof JSVariable) {
      // A variable becomes a typeof-style type referring to it by name.
      String name = ((JSVariable)parentParent).getName();
      if (name == null) {
        return null;
      }
      return new JSTaggedLiteralKeyTypeImpl(literal,
                                            new TypeScriptTypeOfJSTypeImpl(name, JSTypeSourceFactory.createTypeSource(parentParent, true)),
                                            JSTypeSourceFactory.createTypeSource(sourceElement, true));
    }
    else if (parentParent instanceof TypeScriptPropertySignature) {
      String propertyName = ((TypeScriptPropertySignature)parentParent).getName();
      if (propertyName == null) {
        return null;
      }
      // A property signature counts only inside an object type that is, through unions and
      // intersections, aliased. The referenced name joins alias and property, e.g. alias Opts with
      // property mode gives Opts.mode; anything else falls through to null.
      PsiElement superGrand = parentParent.getParent();
      if (superGrand instanceof TypeScriptObjectType) {
        TypeScriptType aliased =
          TypeScriptPsiUtil.getParentTypeViaUnionsAndIntersections(ObjectUtils.tryCast(superGrand.getParent(), TypeScriptType.class), false);
        if (aliased == null) {
          return null;
        }
        TypeScriptTypeAlias alias = ObjectUtils.tryCast(aliased.getParent(), TypeScriptTypeAlias.class);
        if (alias == null) {
          return null;
        }
        String name = alias.getName();
        if (name == null) {
          return null;
        }
        return new JSTaggedLiteralKeyTypeImpl(
          literal,
          JSNamedTypeFactory.createType(name + "." + propertyName,
                                        JSTypeSourceFactory.createTypeSource(parentParent, true),
                                        JSTypeContext.INSTANCE),
          JSTypeSourceFactory.createTypeSource(sourceElement, true)
        );
      }
    }
    return null;
  }

  /**
   * Unparenthesizing first lets ("a" | "b") be treated as a union. Union or intersection members
   * are searched depth-first, the first match wins, and any other declaration gives null.
   */
  private static ResolveResult @Nullable [] processTypeDeclaration(JSTaggedLiteralKeyTypeImpl type,
                                                                   @Nullable JSTypeDeclaration typeDeclaration) {
    typeDeclaration = TypeScriptPsiUtil.unparenthesizeType(typeDeclaration);

    if (typeDeclaration instanceof TypeScriptStringLiteralType) {
      ResolveResult[] result = getResultFromSingleLiteralType(type, (TypeScriptStringLiteralType)typeDeclaration);
      if (result != null) {
        return result;
      }
    }
    else if (typeDeclaration instanceof TypeScriptUnionOrIntersectionType) {
      for (TypeScriptType typeUsage : ((TypeScriptUnionOrIntersectionType)typeDeclaration).getTypes()) {
        ResolveResult[] innerResult = processTypeDeclaration(type, typeUsage);
        if (innerResult != null) {
          return innerResult;
        }
      }
    }
    return null;
  }

  private static ResolveResult @Nullable [] getResultFromSingleLiteralType(@NotNull JSTaggedLiteralKeyTypeImpl type,
                                                                           @NotNull TypeScriptStringLiteralType owner) {
    String literal = type.getLiteral();
    // Compares the literal type's inner text with this key's literal; on a match the result
    // element is anchored at that literal type node.
    if (Objects.equals(owner.getInnerText(), literal)) {
      return new ResolveResult[]{new JSResolveResult(new TypeScriptLiteralBasedPropertyElementImpl(literal, owner))};
    }
    return null;
  }

  public final @NotNull JSType getReferencedType() {
    return myReferencedType;
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // The cast relies on this method only being called with an instance of the same class. Both
    // the base key data and the referenced types must be equivalent.
    return super.isEquivalentToWithSameClass(type, processingContext, allowResolve)
           && myReferencedType.isEquivalentTo(((JSTaggedLiteralKeyTypeImpl)type).myReferencedType, processingContext, allowResolve);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Folds in the referenced type's resolved hash, matching isEquivalentToWithSameClass, which
    // also compares it.
    return Objects.hash(super.resolvedHashCodeImpl(), myReferencedType.resolvedHashCode());
  }
}
