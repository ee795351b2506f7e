// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public class PsiUtilCore {
  /**
   * A marker that stands for "no element" where null cannot be used.
   */
  public static final PsiElement NULL_PSI_ELEMENT = new NullPsiElement();

  private static final class NullPsiElement extends UserDataHolderBase implements PsiElement {
    @Override
    public String toString() {
      return "NULL_PSI_ELEMENT";
    }
  }

  @Nullable
  public static IElementType getElementType(@Nullable ASTNode node) {
    return node == null ? null : node.getElementType();
  }

  @Nullable
  public static IElementType getElementType(@Nullable PsiElement element) {
    return element == null ? null : getElementType(element.getNode());
  }

  /**
   * The file of a file system item, or of the file that holds the element, looking through a
   * non-physical copy to its original.
   */
  @Nullable
  public static VirtualFile getVirtualFile(@Nullable PsiElement element) {
    if (element == null || !element.isValid()) return null;
    if (element instanceof PsiFileSystemItem) {
      return ((PsiFileSystemItem)element).getVirtualFile();
    }
    PsiFile file = element.getContainingFile();
    // Unlike IntelliJ, neither the containing file nor its original is checked for validity here.
    if (file == null) return null;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) virtualFile = file.getOriginalFile().getVirtualFile();
    return virtualFile;
  }

  public static boolean hasErrorElementChild(@NotNull PsiElement element) {
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PsiErrorElement) return true;
    }
    return false;
  }

  /**
   * In a completion or other non-physical copy of a file, the element at the same range of the
   * original file, if it is of the given class.
   */
  @NotNull
  public static <T extends PsiElement> T getOriginalElement(@NotNull T element, @NotNull Class<? extends T> elementClass) {
    PsiFile file = element.getContainingFile();
    if (file == null) return element;
    PsiFile originalFile = file.getOriginalFile();
    if (originalFile == file) return element;
    PsiElement leaf = originalFile.findElementAt(element.getTextRange().getStartOffset());
    for (PsiElement e = leaf; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      if (e.getTextRange().equals(element.getTextRange()) && elementClass.isInstance(e)) {
        return elementClass.cast(e);
      }
      if (e.getTextRange().getLength() > element.getTextRange().getLength()) break;
    }
    return element;
  }

  @NotNull
  public static PsiElement[] toPsiElementArray(@NotNull Collection<? extends PsiElement> collection) {
    return collection.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Nullable
  public static PsiFileSystemItem findFileSystemItem(@Nullable Project project, @Nullable VirtualFile file) {
    // Unlike IntelliJ, a disposed project is not checked and still gives a result.
    if (project == null || file == null || !file.isValid()) return null;
    PsiManager psiManager = PsiManager.getInstance(project);
    return file.isDirectory() ? psiManager.findDirectory(file) : psiManager.findFile(file);
  }

  @NotNull
  public static Language findLanguageFromElement(@NotNull PsiElement element) {
    // Unlike IntelliJ, which uses the parent's language for a non-file leaf, this always returns
    // the element's own language.
    return element.getLanguage();
  }
}
