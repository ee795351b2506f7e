/*
 * Implements the export statement as a stub-backed PSI element that can be built from a parsed
 * node or from an index stub. Children are found through getStubOrPsiChild and
 * getStubOrPsiChildren, so the specifiers, the default binding and the from clause are readable
 * from the stub without the AST. isExportAll prefers the flag the stub stores and falls back to
 * the tree, and the references to the module are computed once and cached.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDeclarationStub;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSStubbedStatementImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ArrayFactory;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An export statement that is not a declaration: {@code export {a, b as c}},
 * {@code export {a} from "m"}, {@code export * from "m"}, {@code export * as ns from "m"} and
 * {@code export a from "m"}. The module path of a re-export carries the file references.
 */
public class ES6ExportDeclarationImpl extends JSStubbedStatementImpl<ES6ExportDeclarationStub>
  implements ES6ExportDeclaration, JSSuppressionHolder {
  /**
   * Allocates a fresh array on each call, even for zero children.
   */
  private static final ArrayFactory<ES6ExportSpecifier> SPECIFIER_ARRAY_FACTORY = ES6ExportSpecifier[]::new;

  public ES6ExportDeclarationImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * Stub constructors fix the element type; the protected one lets subclasses bind this class to
   * another element type.
   */
  public ES6ExportDeclarationImpl(@NotNull final ES6ExportDeclarationStub stub) {
    super(stub, ES6ElementTypes.EXPORT_DECLARATION);
  }

  protected ES6ExportDeclarationImpl(@NotNull final ES6ExportDeclarationStub stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript visitors get the export-specific callback; any other visitor falls back to
    // visitElement.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6ExportDeclaration(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public ES6ExportSpecifier[] getExportSpecifiers() {
    // Gives every export specifier child, or an empty array when there are none.
    return getStubOrPsiChildren(ES6ElementTypes.EXPORT_SPECIFIER, SPECIFIER_ARRAY_FACTORY);
  }

  @Override
  @Nullable
  public ES6ExportedDefaultBinding getExportedDefaultBinding() {
    return getStubOrPsiChild(ES6ElementTypes.EXPORTED_DEFAULT_BINDING);
  }

  @Override
  @Nullable
  public ES6FromClause getFromClause() {
    return getStubOrPsiChild(ES6ElementTypes.FROM_CLAUSE);
  }

  /**
   * Whether it is {@code export * from "m"}; a namespace export ({@code * as ns}) is not.
   */
  @Override
  public boolean isExportAll() {
    final ES6ExportDeclarationStub stub = getGreenStub();
    // Reading the flag from the stub when one is available avoids loading the AST.
    if (stub != null) return stub.isExportAll();
    // Without a stub, only the direct children of this node are searched for the star token.
    return getNode().findChildByType(JSTokenTypes.MULT) != null;
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    // The from-clause file references are computed once per element and recomputed when the type
    // invalidation dependency changes.
    return CachedValuesManager.getCachedValue(this, () -> CachedValueProvider.Result.create(
      JSFileReferencesUtil.calcImportExportFromClauseReferences(this, null), JSTypeUtils.getTypeInvalidationDependency()));
  }

  @Override
  @Nullable
  public PsiReference getReference() {
    // Of several references the last one is returned; an empty array gives null.
    return ArrayUtil.getLastElement(getReferences());
  }
}
