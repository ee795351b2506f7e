/*
 * Takes a snapshot, at construction, of where an import would be placed. It records the element
 * and its parent, the virtual file of the original file, the ES6 export scope and whether a
 * reference sits in a strict type context. The getters return these stored values, so later edits
 * to the PSI are not reflected.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImportPlaceInfo {

  @NotNull
  private final PsiElement place;
  @Nullable
  private final PsiElement parent;
  @NotNull
  private final VirtualFile file;
  @Nullable
  private final PsiElement container;
  private final boolean isStrictContext;

  public JSImportPlaceInfo(@NotNull final PsiElement place) {
    this.place = place;
    parent = place.getParent();
    // getOriginalFile maps a non-physical copy of the file, such as one made for completion, back
    // to the file on disk.
    file = place.getContainingFile().getOriginalFile().getVirtualFile();
    container = ES6PsiUtil.getExportScope(place);
    // Non-reference places are always recorded as not strict.
    isStrictContext = place instanceof JSReferenceExpression && JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)place);
  }

  @NotNull
  public PsiElement getPlace() {
    return place;
  }

  public boolean isStrictTypeContext() {
    return isStrictContext;
  }

  @Nullable
  public PsiElement getParentElement() {
    return parent;
  }

  @Nullable
  public PsiElement getContainer() {
    return container;
  }

  @NotNull
  public VirtualFile getFile() {
    return file;
  }
}
