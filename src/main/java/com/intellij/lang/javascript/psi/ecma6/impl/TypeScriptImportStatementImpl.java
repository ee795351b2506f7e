/*
 * Represents a TypeScript import alias as a stub-backed element that can be built from a parsed
 * tree node or from a stub. The declared name is the first identifier after the import keyword.
 * What the alias refers to comes from the require-style module reference when there is one, else
 * from the dotted entity name. Namespace data is read from the stub while one exists and is
 * otherwise computed from the tree. Scope walks see the statement only from outside, and edits go
 * through the shared change utilities on the parent.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImportStatementStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A TypeScript import alias, {@code import X = A.B.C;} or {@code import X = require("module");}:
 * it declares {@code X} standing for the namespace or the module it names.
 */
public class TypeScriptImportStatementImpl extends JSQualifiedNamedElementBaseImpl<TypeScriptImportStatementStub>
  implements TypeScriptImportStatement {

  /**
   * Used when the element is created over a parsed tree.
   */
  public TypeScriptImportStatementImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * Used when the element is created from an index stub; the element type is always
   * IMPORT_STATEMENT.
   */
  public TypeScriptImportStatementImpl(@NotNull final TypeScriptImportStatementStub stub) {
    super(stub, TypeScriptElementTypes.IMPORT_STATEMENT);
  }

  /**
   * The declared name: the identifier after {@code import}.
   */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull final ASTNode node) {
    // The search starts after the keyword, so in import X = A.B the result is X and not an
    // identifier of the path. With no import keyword the result is null.
    final ASTNode importKeyword = node.findChildByType(JSTokenTypes.IMPORT_KEYWORD);
    return importKeyword != null ? node.findChildByType(JSKeywordSets.IDENTIFIER_NAMES, importKeyword.getTreeNext()) : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Non-JS visitors get only the generic visitElement call here, not super.accept.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptImportStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // Delegates to the static form so callers that hold only an ASTNode use the same lookup.
    return findNameIdentifier(getNode());
  }

  @Override
  @Nullable
  public TypeScriptExternalModuleReference getExternalModuleReference() {
    // Read through the stub children when a stub is present, so the tree need not be loaded.
    return getStubOrPsiChild(TypeScriptElementTypes.EXTERNAL_MODULE_REFERENCE);
  }

  /**
   * The whole {@code A.B.C} of {@code import X = A.B.C}.
   */
  @Override
  @Nullable
  public TypeScriptEntityName getInternalModuleReference() {
    // Reads the AST, not the stub, so on a stub-backed element this loads the file's tree.
    final ASTNode node = getNode().findChildByType(TypeScriptElementTypes.ENTITY_NAME);
    return node != null ? (TypeScriptEntityName)node.getPsi() : null;
  }

  /**
   * What the alias stands for: the resolved namespace, or the modules of the path.
   */
  @Override
  @NotNull
  public Collection<PsiElement> findReferencedElements() {
    // The require form is checked first. If neither reference is present, as in an incomplete
    // statement, the result is an empty list.
    final TypeScriptExternalModuleReference externalReference = getExternalModuleReference();
    if (externalReference != null) return externalReference.multiResolve();
    final TypeScriptEntityName internalReference = getInternalModuleReference();
    if (internalReference != null) return JSResolveResult.resolveReference(internalReference);
    return Collections.emptyList();
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    // The stub value and the tree computation must agree, or results would change once the tree is
    // loaded.
    final TypeScriptImportStatementStub stub = getGreenStub();
    return stub != null ? stub.getNamespace() : JSPsiImplUtils.getNamespace(this);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    final TypeScriptImportStatementStub stub = getGreenStub();
    if (stub != null) return stub.isNamespaceExplicitlyDeclared();
    // Without a stub, the namespace counts as explicit only when the statement is a top-level
    // container member.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    // The alias is used as a static name, not as an instance member.
    return JSContext.STATIC;
  }

  @Override
  public boolean useTypesFromJSDoc() {
    return false;
  }

  /**
   * From outside the alias declares its name; nothing is visible inside it.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // A non-null lastParent means the walk came up from inside this statement, for example from
    // the A.B path, so true is returned to continue with nothing offered. From outside, the
    // processor receives this statement so X resolves here, and a false from it stops the walk.
    return lastParent != null || processor.execute(this, state);
  }

  @Override
  public Icon getIcon(final int flags) {
    return PlatformIcons.IMPORT_ICON;
  }

  @Override
  public JSStatement addStatementBefore(final JSStatement toAdd) throws IncorrectOperationException {
    // The parent's insertion helper returns a PsiElement, which is cast back to a statement.
    return (JSStatement)JSChangeUtil.doAddBefore(getParent(), toAdd, this);
  }

  @Override
  public JSStatement addStatementAfter(final JSStatement toAdd) throws IncorrectOperationException {
    return (JSStatement)JSChangeUtil.doAddAfter(getParent(), toAdd, this);
  }

  @Override
  public JSStatement replace(final JSStatement newStatement) {
    return JSChangeUtil.replaceStatement(this, newStatement);
  }

  @Override
  public void delete() throws IncorrectOperationException {
    // Removal goes through the shared tree-deletion helper, not the default PSI delete.
    JSPsiImplUtils.deleteFromTree(this);
  }
}
