/*
 * Models the module string of a from clause and turns it into file references and resolved module
 * elements. getReferences builds its references through JSFileReferencesUtil and caches them. The
 * cache is tied to this element and to the TypeScript config tracker for its file. getReference
 * hands out the last of those references. getReferenceText prefers the stub's text and otherwise
 * reads the child string literal.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FromClauseStub;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FromClauseImpl extends JSStubElementImpl<ES6FromClauseStub> implements ES6FromClause, StubBasedPsiElement<ES6FromClauseStub> {

  public ES6FromClauseImpl(final ASTNode node) {
    super(node);
  }

  public ES6FromClauseImpl(final ES6FromClauseStub stub) {
    super(stub, ES6ElementTypes.FROM_CLAUSE);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript-aware visitors get the dedicated callback, and any other visitor sees a generic
    // element visit.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6FromClause(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    return CachedValuesManager.getCachedValue(this, () -> {
      TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(getProject());
      // With the config tracker as a dependency, a configuration change drops the cached
      // references even when this clause's text has not changed.
      return CachedValueProvider.Result.create(calcReferences(), this, configService.getConfigTracker(PsiUtilCore.getVirtualFile(ES6FromClauseImpl.this)));
    });
  }

  @NotNull
  private PsiReference[] calcReferences() {
    return JSFileReferencesUtil.calcImportExportFromClauseReferences(this, null);
  }

  @Override
  public PsiReference getReference() {
    // ArrayUtil.getLastElement gives null when the array is empty, so this returns null when no
    // references were computed.
    return ArrayUtil.getLastElement(getReferences());
  }

  @Override
  @NotNull
  public Collection<PsiElement> resolveReferencedElements() {
    return JSFileReferencesUtil.resolveModuleReferences(this);
  }

  @Override
  @Nullable
  public String getReferenceText() {
    final ES6FromClauseStub stub = getGreenStub();
    // The green stub supplies the text without needing the syntax tree.
    if (stub != null) return stub.getReferenceText();

    Pair<String, PsiElement> quotedStringWithPsiElement = JSPsiImplUtils.getChildStringLiteralWithText(this);
    // Pair.getFirst returns null when no string literal child was found.
    return Pair.getFirst(quotedStringWithPsiElement);
  }
}
