package com.intellij.lang.actionscript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.psi.impl.ActionScriptFunctionExpressionImpl;
import com.intellij.lang.actionscript.psi.impl.ActionScriptFunctionImpl;
import com.intellij.lang.actionscript.psi.impl.ActionScriptVariableImpl;
import com.intellij.lang.actionscript.psi.stubs.impl.ActionScriptFunctionStubImpl;
import com.intellij.lang.actionscript.psi.stubs.impl.ActionScriptVariableStubImpl;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptConditionalCompileBlockImpl;
import com.intellij.lang.javascript.psi.impl.JSLocalVariableImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionExpressionStubImpl;
import com.intellij.lang.javascript.types.JSFunctionExpressionElementType;
import com.intellij.lang.javascript.types.JSVariableElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The element types of the ActionScript declarations that have PSI classes of their own: functions
 * and fields (stubbed, with their ActionScript stubs), local variables (never stubbed), function
 * expressions, and the blocks of conditional compilation ({@code CONFIG::debug { ... }}).
 */
public interface ActionScriptElementTypes {
  /**
   * createStub casts to ActionScriptFunctionImpl, the class construct makes. A stub built from a
   * JSFunction of another class throws ClassCastException.
   */
  JSStubElementType<ActionScriptFunctionStubImpl, JSFunction> FUNCTION_DECLARATION =
    new JSStubElementType<ActionScriptFunctionStubImpl, JSFunction>("ACTIONSCRIPT_FUNCTION") {
      @NotNull
      @Override
      public ActionScriptFunctionStubImpl createStub(@NotNull JSFunction psi, StubElement parentStub) {
        return new ActionScriptFunctionStubImpl((ActionScriptFunctionImpl)psi, parentStub);
      }

      @NotNull
      @Override
      public ActionScriptFunctionStubImpl deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
        return new ActionScriptFunctionStubImpl(dataStream, parentStub);
      }

      @Override
      public PsiElement construct(ASTNode node) {
        return new ActionScriptFunctionImpl(node);
      }
    };

  /**
   * The type of fields of classes and packages; the parser picks it for variables outside block
   * bodies.
   */
  JSStubElementType<ActionScriptVariableStubImpl, ActionScriptVariableImpl> VARIABLE =
    new JSStubElementType<ActionScriptVariableStubImpl, ActionScriptVariableImpl>("ACTIONSCRIPT_VARIABLE") {
      @NotNull
      @Override
      public ActionScriptVariableStubImpl createStub(@NotNull ActionScriptVariableImpl psi, StubElement parentStub) {
        return new ActionScriptVariableStubImpl(psi, parentStub);
      }

      @NotNull
      @Override
      public ActionScriptVariableStubImpl deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
        return new ActionScriptVariableStubImpl(dataStream, parentStub);
      }

      @Override
      public PsiElement construct(ASTNode node) {
        return new ActionScriptVariableImpl(node);
      }
    };

  /**
   * Variables of function bodies and blocks: no other file can see them, so they keep no stub.
   */
  JSVariableElementType LOCAL_VARIABLE = new JSVariableElementType("ACTIONSCRIPT_LOCAL_VARIABLE") {
    // Local variables use the plain JavaScript PSI class, not the ActionScript variable class.
    @Override
    public PsiElement construct(ASTNode node) {
      return new JSLocalVariableImpl(node);
    }

    @Override
    public boolean shouldCreateStub(ASTNode node) {
      return false;
    }
  };

  /**
   * Function expressions whose stubs, built or read, give back ActionScript PSI.
   */
  JSFunctionExpressionElementType FUNCTION_EXPRESSION = new JSFunctionExpressionElementType("ACTIONSCRIPT_FUNCTION_EXPRESSION") {
    @NotNull
    @Override
    public JSFunctionExpressionStub<JSFunctionExpression> createStub(@NotNull JSFunctionExpression psi, StubElement parentStub) {
      // Overriding createPsi makes PSI built from a stub an ActionScriptFunctionExpressionImpl,
      // the same class construct makes from the tree. Built and deserialized stubs both need the
      // override.
      return new JSFunctionExpressionStubImpl<JSFunctionExpression>(psi, parentStub, this) {
        @Override
        public JSFunctionExpression createPsi() {
          // FUNCTION_EXPRESSION is read only when the PSI is made, after the constant has been
          // set.
          return new ActionScriptFunctionExpressionImpl(this, FUNCTION_EXPRESSION);
        }
      };
    }

    @NotNull
    @Override
    public JSFunctionExpressionStub<JSFunctionExpression> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
      return new JSFunctionExpressionStubImpl<JSFunctionExpression>(dataStream, parentStub, this) {
        @Override
        public JSFunctionExpression createPsi() {
          return new ActionScriptFunctionExpressionImpl(this, FUNCTION_EXPRESSION);
        }
      };
    }

    @Override
    public PsiElement construct(ASTNode node) {
      return new ActionScriptFunctionExpressionImpl(node);
    }
  };

  /**
   * The node class itself is the ActionScript block, made by createCompositeNode rather than by
   * construct.
   */
  IElementType CONDITIONAL_COMPILE_BLOCK_STATEMENT = new JSCompositeElementType("CONDITIONAL_COMPILE_BLOCK_STATEMENT") {
    @NotNull
    @Override
    public ASTNode createCompositeNode() {
      return new ActionScriptConditionalCompileBlockImpl(this);
    }
  };
}
