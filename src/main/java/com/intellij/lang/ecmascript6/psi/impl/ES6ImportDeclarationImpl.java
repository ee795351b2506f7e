/*
 * Models an import statement through its directly imported bindings, its named import specifiers,
 * its from clause and its module string. Child lookups go through the stub when one exists.
 * processDeclarations offers the bindings to a scope processor first, then lets each named
 * specifier add its own, and stops as soon as the processor asks to stop. References for the
 * module text are built by JSFileReferencesUtil and cached. getReference returns the last of them.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportDeclarationStub;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubbedStatementImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportDeclarationImpl extends JSStubbedStatementImpl<ES6ImportDeclarationStub>
  implements ES6ImportDeclaration, StubBasedPsiElement<ES6ImportDeclarationStub>, JSSuppressionHolder {

  public ES6ImportDeclarationImpl(final ASTNode node) {
    super(node);
  }

  public ES6ImportDeclarationImpl(final ES6ImportDeclarationStub stub) {
    super(stub, ES6ElementTypes.IMPORT_DECLARATION);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6ImportDeclaration(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // Bindings are visited before specifiers, so a processor that stops at its first match sees a
    // binding before any specifier with the same name.
    for (ES6ImportedBinding binding : getImportedBindings()) {
      // A false from the processor means it is done, and returning false passes that on so callers
      // stop walking outer scopes.
      if (!processor.execute(binding, state)) {
        return false;
      }
    }

    for (ES6ImportSpecifier spec : getImportSpecifiers()) {
      // Each specifier handles its own declarations and can likewise halt the walk by returning
      // false.
      if (!spec.processDeclarations(processor, state, lastParent, place)) {
        return false;
      }
    }

    // Nothing stopped the processor, so resolution may go on to enclosing scopes.
    return true;
  }

  @Override
  @Nullable
  public ES6FromClause getFromClause() {
    return getStubOrPsiChild(ES6ElementTypes.FROM_CLAUSE);
  }

  @Override
  @NotNull
  public ES6ImportedBinding[] getImportedBindings() {
    return getStubOrPsiChildren(ES6ElementTypes.IMPORTED_BINDING, ES6ImportedBinding.ARRAY_FACTORY);
  }

  @Override
  @NotNull
  public ES6ImportSpecifier[] getImportSpecifiers() {
    ES6NamedImports imports = getNamedImports();
    // Without a named-imports child an empty array is returned rather than null, so callers can
    // loop over it without a check.
    return imports == null ? ES6ImportSpecifier.EMPTY_ARRAY : imports.getSpecifiers();
  }

  @Override
  @Nullable
  public ES6NamedImports getNamedImports() {
    return getStubOrPsiChild(ES6ElementTypes.NAMED_IMPORTS);
  }

  @Nullable
  @Override
  public String getImportModuleText() {
    // The module string is read from the child string literal, not from the stub, and the result
    // is null when there is no such literal.
    Pair<String, PsiElement> literalValue = JSPsiImplUtils.getChildStringLiteralWithText(this);

    return Pair.getFirst(literalValue);
  }

  @Override
  public @NotNull PsiReference[] getReferences() {
    // The type invalidation dependency is the only one given, so the cached references are
    // recomputed whenever it changes.
    return CachedValuesManager.getCachedValue(this, () -> CachedValueProvider.Result.create(calcReferences(),
                                                                                            JSTypeUtils.getTypeInvalidationDependency()));
  }

  @NotNull
  private PsiReference[] calcReferences() {
    return JSFileReferencesUtil.calcImportExportFromClauseReferences(this, null);
  }

  @Override
  public PsiReference getReference() {
    // Null when the reference array is empty.
    return ArrayUtil.getLastElement(getReferences());
  }
}
