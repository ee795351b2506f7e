/*
 * Derives TypeScript type information for JSX tags. It builds a generic substitutor from explicit
 * type arguments written on a tag. It also builds a record type that describes the props a tag
 * passes. That record has one property per attribute, plus the property signatures of each spread
 * expression. Attribute value types come from a fixed set of rules: a missing value means boolean,
 * quoted text means string, an embedded expression means its resolved type, and anything else
 * means any.
 */
package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReactComponentUtil {
  public static final Set<String> REACT_COMPONENT_NAMES = ContainerUtil.immutableSet(
    "Component",
    "PureComponent",
    "NativeComponent"
  );
  public static final Set<String> REACT_SINGLE_VARIANT_COMPONENT_NAMES = ContainerUtil.immutableSet(
    "StatelessComponent",
    "ComponentType",
    "ComponentClass",
    "FunctionComponent",
    "SFC",
    "RefForwardingComponent",
    "FC"
  );
  /**
   * Shared constant types, returned for quoted attribute values and valueless attributes instead
   * of allocating new ones each time.
   */
  private static final JSType STRING_TYPE = new JSStringType(true, JSTypeSource.EXPLICITLY_DECLARED, JSTypeContext.INSTANCE);
  private static final JSType BOOLEAN_TYPE = new JSBooleanType(true, JSTypeSource.EXPLICITLY_DECLARED, JSTypeContext.INSTANCE);

  /**
   * Returns null unless the resolved element has type parameters, the tag is a JSX literal, and a
   * type argument list is present. Otherwise the argument types are collected in source order, so
   * `<List<string>>` yields `[string]`.
   */
  public static @Nullable JSTypeSubstitutor getGenericSubstitutorForTag(@Nullable PsiElement resolve, @NotNull XmlTag tag) {
    if (resolve instanceof TypeScriptTypeParameterListOwner && tag instanceof JSXmlLiteralExpression) {
      // `findChildOfType` searches the whole subtree of the tag and takes the first list found,
      // not only a direct child.
      TypeScriptTypeArgumentList typeArgumentList = PsiTreeUtil.findChildOfType(tag, TypeScriptTypeArgumentList.class);
      if (typeArgumentList == null) return null;
      List<JSType> typeArguments = new ArrayList<>();
      for (JSTypeDeclaration typeArgument : typeArgumentList.getTypeArguments()) {
        typeArguments.add(typeArgument.getJSType());
      }
      return TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)resolve, typeArguments);
    }
    return null;
  }

  private static @Nullable JSType getAttributeValueType(@Nullable XmlAttributeValue element, @NotNull PsiElement initialElement) {
    // A missing value element means a bare attribute such as `<Button disabled />`, which is typed
    // as boolean.
    if (element == null) return BOOLEAN_TYPE;
    if (StringUtil.isQuotedString(element.getText())) return STRING_TYPE;
    PsiElement child = element.getFirstChild();
    // For `{expr}` the value's first child is embedded content, and the type of the expression
    // directly inside it is used. That type may be null, which is why this method is nullable.
    if (child instanceof JSEmbeddedContent) {
      JSExpression expression = PsiTreeUtil.getChildOfType(child, JSExpression.class);
      if (expression != null) return JSResolveUtil.getExpressionJSType(expression);
    }
    // Values that are neither quoted nor a `{}` expression fall back to the any type.
    return JSAnyType.get(initialElement, true);
  }

  private static @NotNull List<JSSpreadExpression> getSpreadAttributes(@NotNull XmlTag tag) {
    // `getChildrenOfType` returns null rather than an empty array when the tag has no direct
    // embedded-content children.
    JSEmbeddedContent[] possibleSpread = PsiTreeUtil.getChildrenOfType(tag, JSEmbeddedContent.class);
    if (possibleSpread == null) return ContainerUtil.emptyList();
    List<JSSpreadExpression> result = new ArrayList<>(possibleSpread.length);
    for (JSEmbeddedContent content : possibleSpread) {
      // A spread such as `{...props}` is matched only when a direct embedded-content child holds
      // another embedded content, which directly holds the spread expression. Other shapes are
      // skipped.
      JSEmbeddedContent inner = PsiTreeUtil.getChildOfType(content, JSEmbeddedContent.class);
      if (inner != null) {
        JSSpreadExpression spreadExpression = PsiTreeUtil.getChildOfType(inner, JSSpreadExpression.class);
        if (spreadExpression != null) {
          result.add(spreadExpression);
        }
      }
    }
    return result;
  }

  /**
   * Attribute properties come first, then the spread properties, in source order. Attribute
   * properties are created with both boolean flags false. Duplicate names are not merged: `a="x"
   * {...{a: 1}}` gives two `a` members.
   */
  public static @NotNull JSRecordTypeImpl createRecordTypeFromTag(@NotNull XmlTag tag, @NotNull PsiElement initialElement) {
    XmlAttribute[] attributes = tag.getAttributes();
    List<JSRecordType.TypeMember> props = new ArrayList<>();
    for (XmlAttribute attribute : attributes) {
      props.add(new JSRecordTypeImpl.PropertySignatureImpl(attribute.getName(),
                                                           getAttributeValueType(attribute.getValueElement(), initialElement), false,
                                                           false));
    }
    for (JSSpreadExpression spreadExpression : getSpreadAttributes(tag)) {
      JSExpression expression = spreadExpression.getExpression();
      // Spreads with no expression, or whose expression type cannot be resolved, contribute
      // nothing.
      if (expression == null) continue;
      JSType type = JSResolveUtil.getExpressionJSType(expression);
      if (type == null) continue;
      for (JSRecordType.TypeMember member : type.asRecordType().getTypeMembers()) {
        // Only property signatures from the spread type are kept, so other kinds of type members
        // are dropped.
        if (member instanceof JSRecordType.PropertySignature) {
          props.add(member);
        }
      }
    }
    // The record's type source is created from the tag itself.
    return new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(tag, true), props);
  }
}
