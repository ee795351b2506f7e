package com.intellij.psi.css.resolve;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves the addresses of stylesheets and hands out resolvers of the styles of markup.
 */
public class CssResolveManager {
  public static CssResolveManager getInstance() {
    return ServiceManager.getService(CssResolveManager.class);
  }

  /**
   * A resolver with the default settings.
   */
  @NotNull
  public CssResolver getNewResolver() {
    return new CssResolver();
  }

  /**
   * The files an address element (a string, the address of url(), a markup attribute value) points
   * to, resolved against
   * the directory of the file it is written in, or against the root of that file's tree when the
   * path starts with '/'.
   */
  @NotNull
  public PsiFile[] resolveFiles(@NotNull PsiElement element) {
    Pair<String, TextRange> data = CssReferenceProviderUtil.getFileReferenceData(element);
    // An element holding no address, such as a markup attribute value, uses its whole trimmed text
    // without quotes.
    String path = data != null ? data.first : StringUtil.unquoteString(element.getText().trim());
    if (StringUtil.isEmptyOrSpaces(path) || CssReferenceProviderUtil.isUrl(path)) return PsiFile.EMPTY_ARRAY;
    PsiFile containingFile = element.getContainingFile();
    if (containingFile == null) return PsiFile.EMPTY_ARRAY;
    // The original file is used so that a copy, such as the one completion works on, resolves from
    // the real location.
    VirtualFile virtualFile = containingFile.getOriginalFile().getVirtualFile();
    if (virtualFile == null) return PsiFile.EMPTY_ARRAY;
    path = path.trim();
    int cut = StringUtil.indexOfAny(path, "?#");
    if (cut >= 0) path = path.substring(0, cut);
    VirtualFile base = virtualFile.getParent();
    // A leading '/' climbs to the topmost ancestor directory and resolves the rest from there:
    // "/css/a.css" becomes "css/a.css" under that root.
    if (path.startsWith("/")) {
      while (base != null && base.getParent() != null) base = base.getParent();
      path = path.substring(1);
    }
    VirtualFile target = base != null ? base.findFileByRelativePath(path) : null;
    // A directory, or a path that names nothing, resolves to no file.
    PsiFile file = target != null && !target.isDirectory() ? PsiManager.getInstance(element.getProject()).findFile(target) : null;
    return file != null ? new PsiFile[]{file} : PsiFile.EMPTY_ARRAY;
  }
}
