/*
 * Implements ActionScript function declarations over the JavaScript function base, built either
 * from a syntax node or from a stub. Qualified-name detection reads the stub when one exists and
 * falls back to the syntax tree. Namespace calculation uses that check together with the enclosing
 * file or package, and scope lookup, return type lookup and cached body analysis are adjusted for
 * ActionScript.
 */
package com.intellij.lang.actionscript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.actionscript.psi.ActionScriptPsiImplUtil;
import com.intellij.lang.actionscript.psi.stubs.impl.ActionScriptFunctionStubImpl;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSFunctionCachedData;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionNodesVisitor;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionScriptFunctionImpl extends JSFunctionImpl<ActionScriptFunctionStubImpl> {

  public ActionScriptFunctionImpl(ASTNode node) {
    super(node);
  }

  public ActionScriptFunctionImpl(final ActionScriptFunctionStubImpl stub) {
    super(stub, ActionScriptElementTypes.FUNCTION_DECLARATION);
  }

  /**
   * Reports whether the function name is written with a dot before it, such as a.b.foo.
   */
  public boolean hasQualifiedName() {
    // A stub answer avoids loading the syntax tree.
    ActionScriptFunctionStubImpl stub = getStub();
    if (stub != null) {
      return stub.hasQualifiedName();
    }

    final PsiElement identifier = getNameIdentifier();
    if (identifier == null) return false;

    final ASTNode nameNode = identifier.getNode();
    // Comments and whitespace are skipped so that a.b. foo and a.b.foo give the same result.
    final ASTNode previousNiceNode = TreeUtil.skipElementsBack(nameNode.getTreePrev(), JSTokenTypes.COMMENTS_AND_WHITESPACES);

    // For function a.b.foo the nearest real token before foo is the DOT, so this yields true; for
    // a plain foo it is the function keyword and yields false.
    return previousNiceNode != null && previousNiceNode.getElementType() == JSTokenTypes.DOT;
  }

  @Nullable
  private JSQualifiedName calculateNamespace() {
    // Only functions directly in a file or a package statement get a namespace; nested or class
    // members return null.
    final PsiElement parent = JSResolveUtil.findParent(this);
    if ((!(parent instanceof JSFile)) && !(parent instanceof JSPackageStatement)) {
      return null;
    }

    if (hasQualifiedName()) {
      // With a dotted name, the namespace is read from the first reference expression found under
      // this function.
      JSReferenceExpression reference = PsiTreeUtil.findChildOfType(this, JSReferenceExpression.class);
      if (reference != null) {
        return JSSymbolUtil.getAccurateReferenceName(reference);
      }
    }

    // Unqualified or unresolved names use the namespace of the enclosing package.
    return JSPsiImplUtils.getNamespace(this);
  }

  @NotNull
  @Override
  public JSNamespace calculateSymbolNamespace() {
    // The possibly null namespace and the symbol context from this function are combined into the
    // symbol namespace object.
    return JSNamedTypeFactory.createNamespace(calculateNamespace(), JSSymbolUtil.getContext(this, useTypesFromJSDoc()), this, true, true, false);
  }

  @Override
  protected boolean processOuterDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, @NotNull PsiElement place) {
    // Same rule as function expressions: a true precondition result skips outer scopes and
    // continues resolution.
    if (ActionScriptResolveUtil.checkProcessFunctionPreconditions(this, processor, state, place)) return true;
    return super.processOuterDeclarations(processor, state, place);
  }

    @Override
    protected boolean canHaveAccessorKeywordAfterFunctionName() {
        // Lets the parser-side logic accept an accessor keyword following the function name.
        return true;
    }

    @NotNull
  @Override
  protected JSFunctionNodesVisitor createCachingVisitor(final JSFunctionCachedData cachedData, final List<JSFunction> nestedFuns) {
    // Only the return-type hook is replaced; every other visiting step of the cached body analysis
    // is inherited.
    return new JSFunctionNodesVisitor(this, cachedData, nestedFuns) {
      @Nullable
      @Override
      protected JSType addReturnTypeFromEvaluated(List<JSType> evaluatedReturnTypes, boolean overridesImplicitly) {
        // no return type is taken from evaluated return expressions
        return null;
      }
    };
  }

  @Override
  public PsiElement getReturnTypeElement() {
    // The declared type annotation is the return type element.
    return ActionScriptPsiImplUtil.getTypeElementFromDeclaration(this);
  }
}
