/*
 * Gives every visit method a default that forwards to visitValue, which does nothing. A subclass
 * can override visitValue to handle every kind in one place, and override only the specific
 * methods it needs. Both group kinds shown call visitGroupValue, so a visitor tells them apart by
 * the group's type.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.psi.css.descriptor.value.CssAnyValue;
import com.intellij.psi.css.descriptor.value.CssNullValue;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * A visitor whose every method falls back to visitValue, which does nothing.
 */
public class CssValueDescriptorVisitorImpl implements CssValueDescriptorVisitor {
  /**
   * Empty, so a visitor that overrides nothing ignores every node.
   */
  @Override
  public void visitValue(@NotNull CssValueDescriptor value) {
  }

  @Override
  public void visitGroupValue(@NotNull CssGroupValue groupValue) {
    // Every method below forwards the same way; an override of a specific method skips visitValue
    // for that kind unless it calls super.
    visitValue(groupValue);
  }

  @Override
  public void visitNameValue(@NotNull CssNameValue nameValue) {
    visitValue(nameValue);
  }

  @Override
  public void visitFunctionValue(@NotNull CssFunctionInvocationValue functionValue) {
    visitValue(functionValue);
  }

  @Override
  public void visitPropertyReferenceValue(@NotNull CssPropertyReferenceValue propertyReferenceValue) {
    visitValue(propertyReferenceValue);
  }

  @Override
  public void visitInlineValue(@NotNull CssInlineValue inlineValue) {
    visitValue(inlineValue);
  }

  @Override
  public void visitStringValue(@NotNull CssStringValue stringValue) {
    visitValue(stringValue);
  }

  @Override
  public void visitColorValue(@NotNull CssColorValue colorValue) {
    visitValue(colorValue);
  }

  @Override
  public void visitLengthValue(@NotNull CssLengthValue lengthValue) {
    visitValue(lengthValue);
  }

  @Override
  public void visitAngleValue(@NotNull CssAngleValue angleValue) {
    visitValue(angleValue);
  }

  @Override
  public void visitTermTypeValue(@NotNull CssTermTypeValue termTypeValue) {
    visitValue(termTypeValue);
  }

  @Override
  public void visitAnyValue(@NotNull CssAnyValue anyValue) {
    visitValue(anyValue);
  }

  @Override
  public void visitNullValue(@NotNull CssNullValue nullValue) {
    visitValue(nullValue);
  }
}
