/*
 * Finds the url() values written in background and background-image declarations, either around
 * one element or across a whole block, and resolves them to image files. findUris collects every
 * url() nested in a declaration's value. getImageFiles resolves the references of a url() and of
 * its value element. addImage keeps only the results that are image files.
 */
package com.intellij.css.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the images that background declarations refer to.
 */
public final class CssImageUtil {
  /**
   * Extensions are compared in lower case, so "Logo.PNG" matches "png".
   */
  @NonNls private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "svg", "ico", "webp");

  private CssImageUtil() {
  }

  /**
   * The url() values of the background declaration the element is in; empty when it is in no such
   * declaration.
   */
  @NotNull
  public static Collection<CssUri> findBackgroundImageUris(@Nullable PsiElement element) {
    CssDeclaration declaration = PsiTreeUtil.getNonStrictParentOfType(element, CssDeclaration.class);
    // Without a matching declaration this returns a fresh empty list rather than a shared one.
    return declaration != null && isBackgroundDeclaration(declaration) ? findUris(declaration) : new ArrayList<>();
  }

  /**
   * The url() values of every background declaration of the block, in order.
   */
  @NotNull
  public static Collection<CssUri> findBackgroundImageUrlsInBlock(@NotNull CssBlock block) {
    Collection<CssUri> result = new ArrayList<>();
    for (CssDeclaration declaration : block.getDeclarations()) {
      if (isBackgroundDeclaration(declaration)) {
        result.addAll(findUris(declaration));
      }
    }
    return result;
  }

  /**
   * The image files the url() resolves to.
   */
  @NotNull
  public static Collection<VirtualFile> getImageFiles(@Nullable CssUri uri) {
    // Both the url() and its value element may resolve to the same file; the linked set keeps that
    // file once, in first-found order.
    Set<VirtualFile> result = new LinkedHashSet<>();
    if (uri == null) return result;
    PsiElement valueElement = uri.getValueElement();
    List<PsiReference> references = new ArrayList<>(Arrays.asList(uri.getReferences()));
    // References on the url() and on its inner value element are both tried.
    if (valueElement != null) references.addAll(Arrays.asList(valueElement.getReferences()));
    for (PsiReference reference : references) {
      if (reference instanceof PsiPolyVariantReference) {
        // A poly-variant reference may resolve to several files, and each one is offered.
        for (ResolveResult result1 : ((PsiPolyVariantReference)reference).multiResolve(false)) {
          addImage(result1.getElement(), result);
        }
      }
      else {
        addImage(reference.resolve(), result);
      }
    }
    return result;
  }

  private static void addImage(@Nullable PsiElement element, @NotNull Set<VirtualFile> result) {
    if (element instanceof PsiFileSystemItem) {
      VirtualFile file = ((PsiFileSystemItem)element).getVirtualFile();
      // A file with no extension yields "", which is not in the list, so it is dropped along with
      // folders.
      if (file != null && !file.isDirectory() && IMAGE_EXTENSIONS.contains(StringUtil.toLowerCase(StringUtil.notNullize(file.getExtension())))) {
        result.add(file);
      }
    }
  }

  private static boolean isBackgroundDeclaration(@NotNull CssDeclaration declaration) {
    // "Background-Image" matches, but longhands such as "background-color" do not.
    String name = StringUtil.toLowerCase(declaration.getPropertyName());
    return name.equals("background") || name.equals("background-image");
  }

  @NotNull
  private static Collection<CssUri> findUris(@NotNull CssDeclaration declaration) {
    // A layered value like "url(a.png), url(b.png)" yields two entries, in order.
    return new ArrayList<>(PsiTreeUtil.findChildrenOfType(declaration.getValue(), CssUri.class));
  }
}
