/*
 * Declares composite AST element types for newer JavaScript syntax, each an anonymous
 * JSCompositeElementType whose createCompositeNode builds the matching PSI implementation and
 * passes itself in as the node's type. Building a tree node of one of these types goes through
 * that factory method, so the constant and its PSI class stay paired. Extending
 * ES6StubElementTypes puts these types and the stub-based ones under one interface.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6DoExpressionImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportCallImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6MetaPropertyImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6NamespaceExportImpl;
import com.intellij.lang.ecmascript6.psi.impl.JSBindExpressionImpl;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6TaggedTemplateExpressionImpl;
import com.intellij.psi.tree.IElementType;

public interface ES6ElementTypes extends ES6StubElementTypes {
  /**
   * Each constant is created once when the interface is loaded, so code can recognise a node kind
   * by comparing its element type to the constant by identity.
   */
  IElementType META_PROPERTY = new JSCompositeElementType("META_PROPERTY") {
    @Override
    public ASTNode createCompositeNode() {
      return new ES6MetaPropertyImpl(this);
    }
  };

  IElementType BIND_EXPRESSION = new JSCompositeElementType("BIND_EXPRESSION") {
    @Override
    public ASTNode createCompositeNode() {
      return new JSBindExpressionImpl(this);
    }
  };

  IElementType NAMESPACE_EXPORT = new JSCompositeElementType("NAMESPACE_EXPORT") {
    @Override
    public ASTNode createCompositeNode() {
      return new ES6NamespaceExportImpl(this);
    }
  };

  IElementType DO_EXPRESSION = new JSCompositeElementType("DO_EXPRESSION") {
    @Override
    public ASTNode createCompositeNode() {
      return new ES6DoExpressionImpl(this);
    }
  };

  IElementType IMPORT_CALL = new JSCompositeElementType("IMPORT_CALL") {
    @Override
    public ASTNode createCompositeNode() {
      return new ES6ImportCallImpl(this);
    }
  };

  /**
   * The tagged template implementation lives in a different package from the others, but it is
   * wired up in the same way.
   */
  IElementType TAGGED_TEMPLATE_EXPRESSION = new JSCompositeElementType("TAGGED_TEMPLATE_EXPRESSION") {
    @Override
    public ASTNode createCompositeNode() {
      return new ES6TaggedTemplateExpressionImpl(this);
    }
  };
}
