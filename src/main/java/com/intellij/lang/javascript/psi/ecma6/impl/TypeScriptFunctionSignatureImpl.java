/*
 * PSI element for a TypeScript function signature, built either from a parsed AST node or from a
 * stub. The name and the optional flag come from the green stub when one is loaded and otherwise
 * from the syntax tree. Most of the other queries give fixed answers: not a constructor, not a
 * getter or setter, public access, and no explicitly declared namespace. During scope processing
 * only the parameters are offered as declarations, and they are skipped entirely for references in
 * a strict type context.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSFunctionBaseImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionSignatureImpl extends TypeScriptFunctionBaseImpl<TypeScriptFunctionSignatureStub, TypeScriptFunctionSignature> implements TypeScriptFunctionSignature,
                                                                                                                                                   PropertySignatureCommonImpl, JSFunctionSignatureMixin {
  public TypeScriptFunctionSignatureImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Used when the element is restored from the stub index, so name and optionality are answered
   * without parsing the file.
   */
  public TypeScriptFunctionSignatureImpl(final TypeScriptFunctionSignatureStub stub, final IStubElementType signature) {
    super(stub, signature);
  }

  /**
   * JavaScript visitors get the signature-specific callback; any other visitor falls through to
   * the inherited handling.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptFunctionSignature(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  public ASTNode findNameIdentifier() {
    // The name is the first direct child whose token type is in PROPERTY_NAMES; null when there is
    // none.
    return getNode().findChildByType(JSKeywordSets.PROPERTY_NAMES);
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  @Override
  protected String doGetName() {
    // Reading the green stub first avoids forcing a parse. Without a stub, the name is taken from
    // the identifier owner.
    TypeScriptFunctionSignatureStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }

    return TypeScriptPsiUtil.getNameFromIdentifierOwner(this);
  }

  @Override
  @Nullable
  public Icon getIcon(int flags) {
    // Starts from the method icon. It switches to the plain function icon only when the nearest
    // parent that findParent returns is an interface whose namespace counts as exports or global.
    final PsiElement parent = JSResolveUtil.findParent(this);
    Icon icon = PlatformIcons.METHOD_ICON;

    if (parent instanceof TypeScriptInterface) {
      JSQualifiedName namespace = getNamespace();
      if (JSSymbolUtil.isExportsOrGlobalNamespace(namespace)) {
        icon = PlatformIcons.FUNCTION_ICON;
      }
    }
    // The chosen base icon and the flags go to the inherited helper, which produces the final
    // icon.
    return getIcon(this, icon, flags);
  }

  @Override
  public boolean isOptional() {
    // Same stub-first order as doGetName: the stub's stored flag, otherwise isOptionalImpl on the
    // tree.
    final TypeScriptFunctionSignatureStub stub = getGreenStub();
    if (stub != null) {
      return stub.isOptional();
    }

    return isOptionalImpl();
  }

  @Override
  public boolean isConstructor() {
    return false;
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public boolean isGetProperty() {
    return false;
  }

  @Override
  public boolean isSetProperty() {
    return false;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return false;
  }

  @Override
  protected boolean processInnerAndBodyDeclarations(@NotNull PsiScopeProcessor processor,
                                                    @NotNull ResolveState state,
                                                    PsiElement lastParent,
                                                    @NotNull PsiElement place,
                                                    ResolveProcessor.ProcessingOptions funInternalDefsProcessingOptions) {
    // Passes this element to the static helper, which holds the actual logic.
    return processInnerAndBodyDeclarations(this, processor, state, lastParent, place, funInternalDefsProcessingOptions);
  }

  /**
   * Takes any JSFunctionBaseImpl rather than this class. It returns false only when argument
   * processing stops the processor, and true otherwise.
   */
  public static boolean processInnerAndBodyDeclarations(
    @NotNull final JSFunctionBaseImpl<?> functionSignature,
    @NotNull final PsiScopeProcessor processor,
    @NotNull final ResolveState state,
    final PsiElement lastParent,
    @NotNull final PsiElement place,
    final ResolveProcessor.ProcessingOptions funInternalDefsProcessingOptions) {
    // A reference in a strict type context returns true without offering any parameter, so
    // resolution keeps looking in outer scopes.
    if (place instanceof JSReferenceExpression && JSResolveUtil.isExprInStrictTypeContext(((JSReferenceExpression)place))) {
      return true;
    }

    // Parameters are offered only when the options ask for them. A false result from
    // processArguments means the processor has stopped, and that false is passed back so the
    // caller stops too.
    if (funInternalDefsProcessingOptions.toProcessFunctionArguments()) {
      JSParameterList parameters = functionSignature.getParameterList();
      if (!functionSignature.processArguments(parameters, processor, state, lastParent, place)) return false;
    }

    // Reached whenever processing was not stopped early, even if parameters were skipped. It tells
    // the processor that this signature holds the declarations.
    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, functionSignature);
    return true;
  }
}
