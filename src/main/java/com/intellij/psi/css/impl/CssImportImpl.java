/*
 * Stub-backed PSI for an @import rule. URI strings and media types are read from the stub when one
 * exists, and otherwise from the AST. Quoted string children and url() values together form the
 * URI elements. Those elements feed both getUriStrings, through file reference data, and resolve,
 * through the resolve manager. When there is no medium list, the media types default to screen.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssMediumList;
import com.intellij.psi.css.CssString;
import com.intellij.psi.css.descriptor.CssMediaType;
import com.intellij.psi.css.impl.stubs.CssImportStub;
import com.intellij.psi.css.impl.stubs.CssImportStubElementType;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.resolve.CssReferenceProviderUtil;
import com.intellij.psi.css.resolve.CssResolveManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayFactory;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssImportImpl extends CssStubElement<CssImportStub> implements CssImport {

  /**
   * Requests for zero elements share CssImport.EMPTY_ARRAY instead of allocating a new array.
   */
  public static final ArrayFactory<CssImport> ARRAY_FACTORY = count -> (count == 0) ? CssImport.EMPTY_ARRAY : new CssImport[count];

  public CssImportImpl(@NotNull  final CssImportStub stub, @NotNull final CssImportStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssImportImpl(@NotNull final ASTNode node) {
    super(node);
  }

  @Override
  @NotNull
  public String[] getUriStrings() {
    final CssImportStub stub = getStub();

    // Reading from the stub lets paths be answered without loading the AST.
    if (stub != null) {
      return stub.getPaths();
    }

    final List<String> result = ContainerUtil.newSmartList();

    for (PsiElement element : getUriElements()) {
      final Pair<String, TextRange> data = CssReferenceProviderUtil.getFileReferenceData(element);
      // Elements without file reference data are skipped, so this array can be shorter than
      // getUriElements.
      if (data != null) {
        result.add(data.first);
      }
    }

    return ArrayUtilRt.toStringArray(result);
  }

  @Override
  @NotNull
  public PsiElement[] getUriElements() {
    final List<PsiElement> result = new ArrayList<>();
    // All quoted strings come first and url() values after them, so the result does not follow
    // document order.
    result.addAll(PsiTreeUtil.getChildrenOfTypeAsList(this, CssString.class));

    final List<CssUriImpl> uris = PsiTreeUtil.getChildrenOfTypeAsList(this, CssUriImpl.class);
    for (CssUriImpl uri : uris) {
      PsiElement valueElement = uri.getValueElement();
      // A url() with no value, or whose value is an error element, contributes nothing.
      if (valueElement != null && !(valueElement instanceof PsiErrorElement)) {
        result.add(valueElement);
      }
    }

    return result.isEmpty() ? PsiElement.EMPTY_ARRAY : result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Nullable
  public CssMediumList getMediumList() {
    return PsiTreeUtil.getChildOfType(this, CssMediumList.class);
  }

  @Override
  public boolean isScreen() {
    final Set<CssMediaType> mediaTypes = getMediaTypes();
    // The ALL media type also counts as screen.
    return mediaTypes.contains(CssMediaType.SCREEN) || mediaTypes.contains(CssMediaType.ALL);
  }

  @Override
  @NotNull
  public Set<CssMediaType> getMediaTypes() {
    final CssImportStub stub = getStub();
    if (stub != null) {
      return stub.getMediaTypes();
    }

    final CssMediumList mediumList = getMediumList();
    // A missing medium list means screen only; CssMediumListImpl likewise falls back to screen
    // when its list yields no types.
    return (mediumList != null) ? mediumList.getTypes() : Collections.singleton(CssMediaType.SCREEN);
  }

  @Nullable
  public CssAtRule getSupports() {
    // Returns null when the supports child is absent or is not a CssAtRule.
    return ObjectUtils.tryCast(findChildByType(CssElementTypes.CSS_SUPPORTS), CssAtRule.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssImport(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public PsiFile[] resolve() {
    final Collection<PsiFile> result = new ArrayList<>();
    for (PsiElement element : getUriElements()) {
      // Each URI element may resolve to several files; all of them are collected and duplicates
      // are kept.
      Collections.addAll(result, CssResolveManager.getInstance().resolveFiles(element));
    }

    return result.isEmpty() ? PsiFile.EMPTY_ARRAY : result.toArray(PsiFile.EMPTY_ARRAY);
  }
}
