/*
 * Declares the two Nashorn-specific composite element types. Each one creates its own AST node
 * implementation when the parser builds the tree.
 */
package com.intellij.lang.javascript.nashorn;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.nashorn.psi.impl.NashornHeredocImpl;
import com.intellij.lang.javascript.nashorn.psi.impl.NashornJSArgumentListImpl;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public interface NashornJSElementTypes {
  IElementType ARGUMENT_LIST = new JSCompositeElementType("NASHORN_ARGUMENT_LIST") {
    @Override
    public @NotNull ASTNode createCompositeNode() {
      return new NashornJSArgumentListImpl();
    }
  };

  IElementType HEREDOC = new JSCompositeElementType("HEREDOC") {
    @Override
    public @NotNull ASTNode createCompositeNode() {
      // The heredoc node is given this element type itself, while the argument list node is built
      // without one.
      return new NashornHeredocImpl(this);
    }
  };
}
