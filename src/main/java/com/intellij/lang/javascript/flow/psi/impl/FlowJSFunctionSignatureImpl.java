/*
 * Method signatures inside Flow object types, built on the TypeScript function base together with
 * the function-signature mixin. The name comes from the stub when one is loaded, and otherwise
 * from the first name token in the AST. Type, namespace and the resolution of inner declarations
 * are delegated to the mixin and to the TypeScript signature implementation. The fixed answers
 * (public, not constant, not a constructor or accessor) describe a member that carries no
 * modifiers of its own.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.impl.JSFunctionSignatureMixin;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionBaseImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionSignatureImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A method signature of a Flow object type, {@code {m(x: number): void}}: a member of the record
 * type with a function type and no body.
 */
public class FlowJSFunctionSignatureImpl extends TypeScriptFunctionBaseImpl<JSFunctionStubBase<FlowJSFunctionSignatureImpl>, FlowJSFunctionSignatureImpl>
  implements JSFunctionSignatureMixin, PropertySignatureCommonImpl {

  public FlowJSFunctionSignatureImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public FlowJSFunctionSignatureImpl(@NotNull final JSFunctionStubBase<FlowJSFunctionSignatureImpl> stub,
                                     @NotNull final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // The name token is the first direct child whose type is in the property-name set, rather than
    // only an identifier token.
    return getNode().findChildByType(JSKeywordSets.PROPERTY_NAMES);
  }

  @Override
  protected String doGetName() {
    // A green stub is one still held in memory; reading the name from it avoids loading the AST,
    // and without it the name comes from the identifier owner.
    final JSFunctionStubBase<FlowJSFunctionSignatureImpl> stub = getGreenStub();
    return stub != null ? stub.getName() : TypeScriptPsiUtil.getNameFromIdentifierOwner(this);
  }

  /**
   * The namespace of the type the signature belongs to.
   */
  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    // The explicit call selects the mixin's default over the method inherited from the function
    // base class.
    return JSFunctionSignatureMixin.super.getNamespace();
  }

  /**
   * The function type of the signature.
   */
  @Override
  @Nullable
  public JSType getJSType() {
    // As with the namespace, the mixin's default is chosen over the base class, so the type is
    // built as a function signature type.
    return JSFunctionSignatureMixin.super.getJSType();
  }

  /**
   * Flow signatures use the JavaScript parameter list.
   */
  @Override
  public JSParameterList getParameterList() {
    return getStubOrPsiChild(JSStubElementTypes.PARAMETER_LIST);
  }

  /**
   * Whether the name is followed by {@code ?}.
   */
  @Override
  public boolean isOptional() {
    // The check itself lives in the inherited helper; a signature written as m?(x: number): void
    // reports true.
    return isOptionalImpl();
  }

  @Override
  public boolean isConst() {
    return false;
  }

  @Override
  public boolean isConstructor() {
    return false;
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
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    // Object type members have no access modifiers, so every signature is reported public.
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  @Nullable
  public Icon getIcon(final int flags) {
    // Shown with the generic method icon, not the function icon that the declaration class uses.
    return getIcon(this, PlatformIcons.METHOD_ICON, flags);
  }

  @Override
  protected boolean processInnerAndBodyDeclarations(@NotNull final PsiScopeProcessor processor,
                                                    @NotNull final ResolveState state,
                                                    final PsiElement lastParent,
                                                    @NotNull final PsiElement place,
                                                    final ResolveProcessor.ProcessingOptions funInternalDefsProcessingOptions) {
    // Parameters and type parameters are resolved by the static helper of the TypeScript signature
    // class, since a signature has no body to search.
    return TypeScriptFunctionSignatureImpl.processInnerAndBodyDeclarations(this, processor, state, lastParent, place,
                                                                          funInternalDefsProcessingOptions);
  }
}
