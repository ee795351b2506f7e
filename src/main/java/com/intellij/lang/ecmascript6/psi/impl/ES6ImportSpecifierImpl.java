package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierStub;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named import, {@code a} or {@code a as b} in {@code import {a as b} from "m"}: a reference to
 * the symbol the module exports under the name, and the declaration of the local name unless an
 * alias declares it.
 */
public class ES6ImportSpecifierImpl extends ES6ImportExportSpecifierBase<ES6ImportSpecifierStub> implements ES6ImportSpecifier {
  /**
   * Static and holds no state, so ResolveCache can keep results for the specifier alone;
   * incompleteCode is ignored.
   */
  private static final ResolveCache.PolyVariantResolver<ES6ImportSpecifierImpl> RESOLVER =
    (specifier, incompleteCode) -> ES6PsiUtil.resolveSymbolForSpecifier(specifier);

  public ES6ImportSpecifierImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public ES6ImportSpecifierImpl(@NotNull final ES6ImportSpecifierStub stub) {
    super(stub, ES6ElementTypes.IMPORT_SPECIFIER);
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
    // In import {a as b} this is b; in import {a} it is a.
    return getDeclaredName();
  }

  @Override
  @Nullable
  public ES6ImportSpecifierAlias getAlias() {
    return getStubOrPsiChild(ES6ElementTypes.IMPORT_SPECIFIER_ALIAS);
  }

  @Override
  @Nullable
  public ES6ImportDeclaration getDeclaration() {
    final ES6ImportExportDeclaration declaration = super.getDeclaration();
    // Null when the nearest enclosing statement is not an import.
    return declaration instanceof ES6ImportDeclaration ? (ES6ImportDeclaration)declaration : null;
  }

  @Override
  @NotNull
  public ResolveResult[] multiResolve(final boolean incompleteCode) {
    return ResolveCache.getInstance(getProject()).resolveWithCaching(this, RESOLVER, true, incompleteCode);
  }

  /**
   * The local name is declared by the alias when there is one, else by the specifier itself.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    final ES6ImportSpecifierAlias alias = getAlias();
    // Only the alias is offered when present, so in import {a as b} the local name is b and a is
    // not declared.
    return processor.execute(alias != null ? alias : this, state);
  }

  /**
   * A named import goes with its comma; the last one takes its braces, and the whole declaration
   * when that imports nothing else.
   */
  @Override
  public void delete() {
    final ES6ImportDeclaration declaration = getDeclaration();
    // Assumes the parent is the braces of an import; any other parent makes this cast throw
    // ClassCastException.
    final ES6ImportSpecifier[] specifiers = ((ES6NamedImports)getParent()).getSpecifiers();
    // With no enclosing import or more than one name, only this name and its comma go: import {a,
    // b} from "m" becomes import {b} from "m".
    if (declaration == null || specifiers.length > 1) {
      JSChangeUtil.removeRangeWithRemovalOfCommas(this, specifiers);
    }
    else if (declaration.getImportedBindings().length == 0) {
      // The last name of an import with no default or namespace binding would leave import {} from
      // "m", so the statement is deleted.
      declaration.delete();
    }
    else {
      // The braces go with the comma before them: import a, {b} from "m" becomes import a from
      // "m".
      JSChangeUtil.removeRangeWithRemovalOfCommas(
        getParent(), PsiTreeUtil.getChildrenOfAnyType(declaration, ES6ImportedBinding.class, ES6NamedImports.class).toArray(PsiElement.EMPTY_ARRAY));
    }
  }

  @Override
  @Nullable
  public Icon getIcon(final int flags) {
    return PlatformIcons.IMPORT_ICON;
  }
}
