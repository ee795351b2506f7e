/*
 * PSI element for a declaration whose name is the identifier that follows a `namespace` keyword
 * among its children. The name comes from the stub when loaded and from that identifier otherwise.
 * The qualified name equals the plain name, with no namespace object, static context, public
 * access and no export flags. In scope processing, the element offers itself to processors
 * arriving from outside. Its modules are the containing file followed by any augmentations found
 * for it.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptGlobalModuleExportDeclarationStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptPsiIcons;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGlobalModuleExportDeclarationImpl extends JSQualifiedNamedElementBaseImpl<TypeScriptGlobalModuleExportDeclarationStub>
  implements TypeScriptGlobalModuleExportDeclaration, JSNamedElement {

  public TypeScriptGlobalModuleExportDeclarationImpl(ASTNode node) {
    super(node);
  }

  /**
   * Stub-based constructor, used when the element is restored from the index without parsing.
   */
  public TypeScriptGlobalModuleExportDeclarationImpl(TypeScriptGlobalModuleExportDeclarationStub element, IStubElementType type) {
    super(element, type);
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    return findNameIdentifier(getNode());
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  @Nullable
  private static ASTNode findNameIdentifier(ASTNode parent) {
    // Searches children only from the node after the namespace keyword onward and picks the first
    // IDENTIFIER_NAMES token. Without the keyword it returns null, even if an identifier exists
    // elsewhere.
    ASTNode namespaceKeyword = parent.findChildByType(JSTokenTypes.NAMESPACE_KEYWORD);
    return namespaceKeyword != null ? parent.findChildByType(JSKeywordSets.IDENTIFIER_NAMES, namespaceKeyword.getTreeNext()) : null;
  }

  @Override
  public String getName() {
    final TypeScriptGlobalModuleExportDeclarationStub stub = getGreenStub();
    // Stub name first to avoid a parse; otherwise the identifier text, or null when no identifier
    // is found.
    if (stub != null) return stub.getName();
    final ASTNode identifier = findNameIdentifier();
    return identifier != null ? identifier.getText() : null;
  }

  @Override
  @Nullable
  public Icon getIcon(int flags) {
    return JavaScriptPsiIcons.Classes.Typescript_Module;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    // Swaps the identifier node for a new one created in this element's context. With no
    // identifier nothing changes, and this element is still returned without an error.
    ASTNode found = findNameIdentifier();
    if (found != null) {
      found.getTreeParent().replaceChild(found, JSChangeUtil.createNameIdentifierWithContext(newName, this));
    }
    return this;
  }

  @Nullable
  @Override
  public String getQualifiedName() {
    // There is no namespace to prefix, so the qualified name is the plain name.
    return getName();
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // When the walk comes from outside (lastParent is not this), the declaration itself is offered
    // and the processor's answer decides whether the walk continues. Walks from inside offer
    // nothing and continue.
    if (lastParent != this) {
      return processor.execute(this, state);
    }
    return true;
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    return null;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    // Reports the namespace as explicitly declared, even though getNamespace returns null.
    return true;
  }

  @Override
  public boolean isExported() {
    return false;
  }

  @Override
  public boolean isExportedWithDefault() {
    return false;
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return JSContext.STATIC;
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public int getTextOffset() {
    final PsiElement identifier = getNameIdentifier();
    // Points the text offset at the name identifier so that navigation lands on the name;
    // otherwise it uses the inherited offset.
    return identifier != null ? identifier.getNode().getStartOffset() : super.getTextOffset();
  }

  @NotNull
  @Override
  public Collection<PsiElement> getModules() {
    PsiFile file = getContainingFile();
    // The containing file always comes first in the list.
    ArrayList<PsiElement> result = ContainerUtil.newArrayList(file);
    // Augmentations are looked up for this declaration against a list holding just the containing
    // file and are appended after it.
    result.addAll(TypeScriptAugmentationUtil.getAugmentations(this, ContainerUtil.createMaybeSingletonList(file)));
    return result;
  }
}
