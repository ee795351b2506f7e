/*
 * Decides whether one element of a value fits one grammar node, for the mapper's single elements
 * and separators. Separators match only by literal text; terms are judged by the kind of node, and
 * a VAR term fits every node. The optional provider is asked only about keywords whose text
 * differs from the literal.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssElementDescriptorProvider;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.descriptor.value.CssAnyValue;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueValidator;
import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.css.impl.util.table.CssPropertyUtil;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plain CSS rules for single elements: keywords by name, value types by term type, functions by
 * name. A var() term stands for anything.
 */
public class CssValueValidatorImpl implements CssValueValidator {
  @Nullable private final CssElementDescriptorProvider myProvider;

  public CssValueValidatorImpl(@Nullable CssElementDescriptorProvider provider) {
    myProvider = provider;
  }

  @Override
  public boolean isValid(@NotNull PsiElement element, @NotNull CssValueDescriptor descriptor) {
    if (!(element instanceof CssTerm)) {
      // a ',' or '/' between terms is only taken by a literal of the grammar
      return descriptor instanceof CssNameValue && element.getText().equals(((CssNameValue)descriptor).getValue());
    }
    CssTerm term = (CssTerm)element;
    CssTermType type = term.getTermType();
    // Checked before the kind of node, so a VAR term fits every node, even one with no value.
    if (type == CssTermTypes.VAR) {
      return true;
    }
    if (descriptor instanceof CssAnyValue) {
      return true;
    }
    if (descriptor instanceof CssNameValue) {
      return isName(term, (CssNameValue)descriptor);
    }
    if (descriptor instanceof CssStringValue) {
      String value = ((CssStringValue)descriptor).getValue();
      // A fixed string is compared with the term's text unquoted; a null value takes any STRING
      // term.
      return type == CssTermTypes.STRING && (value == null || value.equals(StringUtil.unquoteString(term.getText())));
    }
    if (descriptor instanceof CssColorValue) {
      return type == CssTermTypes.COLOR;
    }
    if (descriptor instanceof CssLengthValue) {
      // A zero such as "0" also counts, through isZero.
      return type == CssTermTypes.LENGTH || type == CssTermTypes.NEGATIVE_LENGTH || isZero(term, type);
    }
    if (descriptor instanceof CssAngleValue) {
      return type == CssTermTypes.ANGLE || isZero(term, type);
    }
    if (descriptor instanceof CssTermTypeValue) {
      // With INTEGER listed, a NUMBER term "3" still fits below, while "3.5" does not.
      List<CssTermType> types = ((CssTermTypeValue)descriptor).getTermTypes();
      if (types.contains(type)) return true;
      // a number written without a fraction is an integer
      return types.contains(CssTermTypes.INTEGER) && (type == CssTermTypes.NUMBER || type == CssTermTypes.NEGATIVE_NUMBER) &&
             term.getText().indexOf('.') < 0;
    }
    if (descriptor instanceof CssFunctionInvocationValue) {
      String functionName = ((CssFunctionInvocationValue)descriptor).getFunctionName();
      // A url() term is typed URI, so it is accepted by its type.
      if ("url".equalsIgnoreCase(functionName) && type == CssTermTypes.URI) return true;
      // Otherwise the function is looked for among the term's direct children, and its name, as
      // returned by getElementNameWithoutVendorPrefix, is compared ignoring case.
      CssFunction function = PsiTreeUtil.getChildOfType(term, CssFunction.class);
      return function != null && functionName.equalsIgnoreCase(CssPropertyUtil.getElementNameWithoutVendorPrefix(function.getName()));
    }
    // Any other kind, including an unresolved reference or inline value, takes no term but VAR.
    return false;
  }

  private boolean isName(@NotNull CssTerm term, @NotNull CssNameValue descriptor) {
    String value = descriptor.getValue();
    // a literal of the grammar may be a number, as the "700" of font-weight
    if (value == null || term.getTermType() != CssTermTypes.IDENT && term.getTermType() != CssTermTypes.COLOR &&
                         term.getTermType() != CssTermTypes.NUMBER) return false;
    // Trimmed and compared ignoring case, so "AUTO" fits the literal "auto".
    String text = term.getText().trim();
    if (value.equalsIgnoreCase(text)) return true;
    // Failing that, the provider lists the nodes this text names under the node's parent; without
    // a provider the keyword does not match.
    return myProvider != null && myProvider.getNamedValueDescriptors(text, descriptor.getParent()).contains(descriptor);
  }

  private static boolean isZero(@NotNull CssTerm term, @NotNull CssTermType type) {
    // Only plain numbers are tested; a LENGTH term such as "0px" is already accepted by its type.
    if (type != CssTermTypes.NUMBER && type != CssTermTypes.INTEGER && type != CssTermTypes.NEGATIVE_NUMBER) return false;
    try {
      // Any text that parses to zero counts: "0", "0.0" and "-0", since -0.0 == 0.
      return Double.parseDouble(term.getText().trim()) == 0;
    }
    catch (NumberFormatException e) {
      // Text that does not parse is never zero.
      return false;
    }
  }
}
