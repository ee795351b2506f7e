/*
 * Double-dispatch interface for value grammar nodes: a node's accept calls the one visit method
 * for its kind, as CssAnyValue.accept calls visitAnyValue and CssNullValue.accept calls
 * visitNullValue. None of the thirteen methods has a default, so each implementation supplies all
 * of them.
 */
package com.intellij.psi.css.descriptor.value;

import com.intellij.psi.css.impl.descriptor.value.CssAngleValue;
import com.intellij.psi.css.impl.descriptor.value.CssColorValue;
import com.intellij.psi.css.impl.descriptor.value.CssFunctionInvocationValue;
import com.intellij.psi.css.impl.descriptor.value.CssGroupValue;
import com.intellij.psi.css.impl.descriptor.value.CssInlineValue;
import com.intellij.psi.css.impl.descriptor.value.CssLengthValue;
import com.intellij.psi.css.impl.descriptor.value.CssNameValue;
import com.intellij.psi.css.impl.descriptor.value.CssPropertyReferenceValue;
import com.intellij.psi.css.impl.descriptor.value.CssStringValue;
import com.intellij.psi.css.impl.descriptor.value.CssTermTypeValue;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the nodes of a value grammar, one method per kind of node.
 */
public interface CssValueDescriptorVisitor {
  /**
   * Takes the general CssValueDescriptor type rather than a concrete node class.
   */
  void visitValue(@NotNull CssValueDescriptor value);

  void visitGroupValue(@NotNull CssGroupValue groupValue);

  void visitNameValue(@NotNull CssNameValue nameValue);

  void visitFunctionValue(@NotNull CssFunctionInvocationValue functionValue);

  void visitPropertyReferenceValue(@NotNull CssPropertyReferenceValue propertyReferenceValue);

  void visitInlineValue(@NotNull CssInlineValue inlineValue);

  void visitStringValue(@NotNull CssStringValue stringValue);

  void visitColorValue(@NotNull CssColorValue colorValue);

  void visitLengthValue(@NotNull CssLengthValue lengthValue);

  void visitAngleValue(@NotNull CssAngleValue angleValue);

  void visitTermTypeValue(@NotNull CssTermTypeValue termTypeValue);

  /**
   * Reached from CssAnyValue, the node that takes any term.
   */
  void visitAnyValue(@NotNull CssAnyValue anyValue);

  /**
   * Reached from CssNullValue, the grammar of elements described only by the old property tables.
   */
  void visitNullValue(@NotNull CssNullValue nullValue);
}
