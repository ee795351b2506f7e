/*
 * Holds the Flow-specific element types as interface constants, which are implicitly public static
 * final and created once when the interface is first used. The parser and the PSI layer share
 * these instances to tag nodes. Most are dedicated element-type classes. Two are anonymous
 * JSCompositeElementType subclasses whose only job is to build the matching PSI implementation
 * node.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSObjectTypeSpreadImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSTypePredicateImpl;
import com.intellij.lang.javascript.types.FlowJSClassElementType;
import com.intellij.lang.javascript.types.FlowJSClassExpressionElementType;
import com.intellij.lang.javascript.types.FlowJSDeclareExportDeclarationElementType;
import com.intellij.lang.javascript.types.FlowJSFunctionElementType;
import com.intellij.lang.javascript.types.FlowJSFunctionExpressionElementType;
import com.intellij.lang.javascript.types.FlowJSFunctionSignatureElementType;
import com.intellij.lang.javascript.types.FlowJSFunctionTypeElementType;
import com.intellij.lang.javascript.types.FlowJSMaybeTypeElementType;
import com.intellij.lang.javascript.types.FlowJSModuleElementType;
import com.intellij.lang.javascript.types.FlowJSTypeCastElementType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public interface FlowJSElementTypes {
  /**
   * Declared as IStubElementType, so type casts take part in stub indexing rather than being plain
   * composite nodes.
   */
  IStubElementType TYPE_CAST = new FlowJSTypeCastElementType();

  /**
   * The string passed to the constructor is the element type's debug name.
   */
  IElementType OBJECT_TYPE_SPREAD = new JSCompositeElementType("OBJECT_TYPE_SPREAD") {
    @NotNull
    @Override
    public ASTNode createCompositeNode() {
      // A new node is built on every call, and it is bound to this element type through the
      // constructor argument.
      FlowJSObjectTypeSpreadImpl impl = new FlowJSObjectTypeSpreadImpl(this);

      return impl;
    }
  };

  IElementType TYPE_PREDICATE = new JSCompositeElementType("TYPE_PREDICATE") {
    @NotNull
    @Override
    public ASTNode createCompositeNode() {
      // Built the same way as OBJECT_TYPE_SPREAD, but with FlowJSTypePredicateImpl as the node
      // class.
      FlowJSTypePredicateImpl impl = new FlowJSTypePredicateImpl(this);

      return impl;
    }
  };

  IElementType MAYBE_TYPE = new FlowJSMaybeTypeElementType();

  /**
   * These four function-related and the two class-related constants below keep their concrete
   * types rather than IElementType, so callers can use type-specific methods without casting.
   */
  FlowJSFunctionSignatureElementType FUNCTION_SIGNATURE = new FlowJSFunctionSignatureElementType();
  FlowJSFunctionTypeElementType FUNCTION_TYPE = new FlowJSFunctionTypeElementType();
  FlowJSFunctionElementType FLOW_JS_FUNCTION = new FlowJSFunctionElementType("FLOW_JS_FUNCTION");
  FlowJSFunctionExpressionElementType FLOW_JS_FUNCTION_EXPRESSION = new FlowJSFunctionExpressionElementType("FLOW_JS_FUNCTION_EXPRESSION");

  FlowJSClassElementType FLOW_JS_CLASS = new FlowJSClassElementType("FLOW_JS_CLASS");
  FlowJSClassExpressionElementType FLOW_JS_CLASS_EXPRESSION = new FlowJSClassExpressionElementType("FLOW_JS_CLASS_EXPRESSION");

  FlowJSModuleElementType MODULE = new FlowJSModuleElementType();
  FlowJSDeclareExportDeclarationElementType DECLARE_EXPORT_DECLARATION = new FlowJSDeclareExportDeclarationElementType();
}
