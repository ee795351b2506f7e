package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.ExpectedTypeEvaluator;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler factory for JavaScript with JSX: the expected types know the props and state of React
 * class components and the props that JSX attribute values go to.
 */
public class JSXSpecificHandlersFactory extends JSDialectSpecificHandlersFactory {

  @NotNull
  @Override
  protected ExpectedTypeEvaluator newExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // Each expected-type query gets a JSX-aware evaluator, which adds attribute value handling.
    return new JSXExpectedTypeEvaluator(parent, expectedTypeKind);
  }

  /**
   * The expected type of the {@code state} and {@code props} fields (and {@code defaultProps}) of a
   * class extending React.Component: its type arguments for state and props.
   */
  @Nullable
  public static JSType computeExpectedTypeForReactField(@NotNull JSVariable variable) {
    // Only class fields count, never plain variables.
    if (!(variable instanceof JSField)) return null;
    String name = variable.getName();
    // Only state picks the state type argument; props and defaultProps both take the props type.
    boolean isState = ReactUtil.STATE.equals(name);
    if (!isState && !ReactUtil.PROPS.equals(name) && !ReactUtil.DEFAULT_PROPS_PROPERTY.equals(name)) return null;
    JSClass jsClass = JSUtils.getMemberContainingClass(variable);
    // A field outside any class gives null.
    return jsClass != null ? JSXPropTypesUtil.getClassComponentGenericType(jsClass, isState) : null;
  }

  /**
   * The expected type of an expression in braces given as a JSX attribute value: the type of the
   * prop the attribute sets.
   */
  @Nullable
  public static JSType computeExpectedTypeFromEmbeddedContent(@NotNull JSEmbeddedContent embeddedContent) {
    PsiElement value = embeddedContent.getParent();
    // The braces must be an attribute value directly. Braces among a tag's children get no
    // expected type here.
    if (!(value instanceof XmlAttributeValue)) return null;
    PsiElement attribute = value.getParent();
    if (!(attribute instanceof XmlAttribute)) return null;
    // The prop type comes from the attribute's descriptor.
    return ReactXmlExtension.getType(((XmlAttribute)attribute).getDescriptor());
  }

  protected static class JSXExpectedTypeEvaluator extends ExpectedTypeEvaluator {
    protected JSXExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
      super(parent, expectedTypeKind);
    }

    @Override
    public void visitJSEmbeddedContent(@NotNull JSEmbeddedContent embeddedContent) {
      JSType expectedType = computeExpectedTypeFromEmbeddedContent(embeddedContent);
      if (expectedType != null) {
        // The result is set only when the prop type is known.
        setResult(expectedType);
      }
      // The default handling still runs after the prop type is set.
      super.visitJSEmbeddedContent(embeddedContent);
    }
  }
}
