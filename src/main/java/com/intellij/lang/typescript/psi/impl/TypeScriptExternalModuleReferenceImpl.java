/*
 * The element is backed either by a syntax node or by a stub, as the two constructors show.
 * getReferenceText reads the stub when one is available and the string literal child otherwise.
 * Reference computation goes through the cached value manager, getReference reuses that cached
 * array, and resolution is delegated to the shared file reference utility.
 */
package com.intellij.lang.typescript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExternalModuleReferenceStub;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code require("module")} of {@code import x = require("module")}: the module path is a
 * chain of file references resolving to the module.
 */
public class TypeScriptExternalModuleReferenceImpl extends JSStubElementImpl<TypeScriptExternalModuleReferenceStub>
  implements TypeScriptExternalModuleReference {

  public TypeScriptExternalModuleReferenceImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public TypeScriptExternalModuleReferenceImpl(@NotNull final TypeScriptExternalModuleReferenceStub stub,
                                               @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  /**
   * The module path with its quotes.
   */
  @Override
  @Nullable
  public String getReferenceText() {
    final TypeScriptExternalModuleReferenceStub stub = getGreenStub();
    if (stub != null) return stub.getReferenceText();
    // Pair.getFirst gives null when the helper finds no string literal child, so the method
    // returns null in that case.
    return Pair.getFirst(JSPsiImplUtils.getChildStringLiteralWithText(this));
  }

  @Override
  @Nullable
  public ASTNode findReferenceNode() {
    // This finds the first child whose token type is in the set of string literal types, and
    // yields null when the module path is not written as a string literal.
    return getNode().findChildByType(JSTokenTypes.STRING_LITERALS);
  }

  /**
   * The modules the path resolves to.
   */
  @Override
  @NotNull
  public Collection<PsiElement> multiResolve() {
    return JSFileReferencesUtil.resolveModuleReferences(this);
  }

  /**
   * The file references of the path; recomputed when the element or the TypeScript configuration
   * of the file changes.
   */
  @Override
  @NotNull
  public PsiReference[] getReferences() {
    // The lambda runs only when no valid cached value exists. The null second argument is passed
    // to the reference calculation unchanged.
    return CachedValuesManager.getCachedValue(this, () -> {
      final TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(getProject());
      return CachedValueProvider.Result.create(JSFileReferencesUtil.calcImportExportFromClauseReferences(this, null), this,
                                               configService.getConfigTracker(PsiUtilCore.getVirtualFile(this)));
    });
  }

  @Override
  @Nullable
  public PsiReference getReference() {
    // This picks the last reference of the cached array, or null when the array is empty.
    return ArrayUtil.getLastElement(getReferences());
  }
}
