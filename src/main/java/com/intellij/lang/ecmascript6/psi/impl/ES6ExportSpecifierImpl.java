package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierStub;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named export, {@code a} or {@code a as b} in {@code export {a as b}} or
 * {@code export {a} from "m"}: a reference to the local declaration, or to the symbol of the
 * module a re-export reads from.
 */
public class ES6ExportSpecifierImpl extends ES6ImportExportSpecifierBase<ES6ExportSpecifierStub> implements ES6ExportSpecifier {
  /**
   * Static and holds no state, so ResolveCache can keep results for the specifier alone;
   * incompleteCode is ignored.
   */
  private static final ResolveCache.PolyVariantResolver<ES6ExportSpecifierImpl> RESOLVER =
    (specifier, incompleteCode) -> ES6PsiUtil.resolveSymbolForSpecifier(specifier);

  public ES6ExportSpecifierImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public ES6ExportSpecifierImpl(@NotNull final ES6ExportSpecifierStub stub) {
    super(stub, ES6ElementTypes.EXPORT_SPECIFIER);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6ImportExportSpecifier(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /**
   * The name the specifier declares: its alias if it has one, otherwise the name it refers to.
   */
  @Override
  @Nullable
  public String getName() {
    // In export {a as b} this is b; in export {a} it is a.
    return getDeclaredName();
  }

  @Override
  @Nullable
  public ES6ExportSpecifierAlias getAlias() {
    return getStubOrPsiChild(ES6ElementTypes.EXPORT_SPECIFIER_ALIAS);
  }

  @Override
  @Nullable
  public ES6ExportDeclaration getDeclaration() {
    final ES6ImportExportDeclaration declaration = super.getDeclaration();
    // Null when the nearest enclosing statement is not an export.
    return declaration instanceof ES6ExportDeclaration ? (ES6ExportDeclaration)declaration : null;
  }

  /**
   * Whether the module exports it as its default: {@code export {a as default}}.
   */
  @Override
  public boolean isExportDefault() {
    // Compares the declared name, which is the alias when present, so export {a as default} gives
    // true.
    return ES6PsiUtil.DEFAULT_NAME.equals(getDeclaredName());
  }

  /**
   * A named export goes with its comma; the last one takes the whole declaration when that exports
   * nothing else.
   */
  @Override
  public void delete() {
    final ES6ExportDeclaration declaration = getDeclaration();
    // Removing the only name of export {a} would leave export {}, so the whole statement goes; a
    // default binding beside it keeps the statement.
    if (declaration != null && declaration.getExportSpecifiers().length == 1 && declaration.getExportedDefaultBinding() == null) {
      declaration.delete();
    }
    else {
      // The sibling specifiers are passed so the comma next to this one is removed too: export {a,
      // b} becomes export {b}.
      JSChangeUtil.removeRangeWithRemovalOfCommas(this, PsiTreeUtil.getChildrenOfType(getParent(), ES6ExportSpecifier.class));
    }
  }

  @Override
  @NotNull
  public ResolveResult[] multiResolve(final boolean incompleteCode) {
    // Cached per specifier; true guards against recursion when resolution comes back to this
    // specifier.
    return ResolveCache.getInstance(getProject()).resolveWithCaching(this, RESOLVER, true, incompleteCode);
  }
}
