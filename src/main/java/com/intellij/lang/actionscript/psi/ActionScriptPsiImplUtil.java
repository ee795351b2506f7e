package com.intellij.lang.actionscript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the elements of ActionScript.
 */
public final class ActionScriptPsiImplUtil {
  /**
   * Only this exact attribute name marks a declaration as deprecated.
   */
  private static final String DEPRECATED_ATTRIBUTE = "Deprecated";

  private ActionScriptPsiImplUtil() {
  }

  /**
   * The type written after the colon of a declaration, like Number of var x:Number or of the
   * return type of function f():Number.
   */
  @Nullable
  public static PsiElement getTypeElementFromDeclaration(@NotNull PsiElement declaration) {
    final ASTNode colon = declaration.getNode().findChildByType(JSTokenTypes.COLON);
    if (colon == null) return null;
    // This is the first element after the colon, past any whitespace and comments.
    final PsiElement type = PsiTreeUtil.skipWhitespacesAndCommentsForward(colon.getPsi());
    // An "=" right after the colon means no type was written, as in var x: = 1, so the initializer
    // is never returned as the type.
    return type != null && type.getNode().getElementType() != JSTokenTypes.EQ ? type : null;
  }

  /**
   * Whether the declaration carries the [Deprecated] attribute.
   */
  public static boolean isDeprecatedFromAttribute(@NotNull JSAttributeListOwner owner) {
    final JSAttributeList attributeList = owner.getAttributeList();
    return attributeList != null && attributeList.findAttributeByName(DEPRECATED_ATTRIBUTE) != null;
  }

  /**
   * Renames the file along with the public declaration of a package that the file is named after.
   */
  public static void updateFileName(@NotNull JSQualifiedNamedElement element, @NotNull String newName, @Nullable String oldName) {
    final PsiFile file = element.getContainingFile();
    // Without the old name there is nothing to match the file name against, so the file keeps its
    // name.
    if (file == null || oldName == null) return;
    final VirtualFile virtualFile = file.getVirtualFile();
    // Only a file named after the old declaration is renamed: Foo.as with oldName "Foo" and
    // newName "Bar" becomes Bar.as.
    if (virtualFile != null && oldName.equals(virtualFile.getNameWithoutExtension())) {
      final String extension = virtualFile.getExtension();
      // A file without an extension gets the bare new name.
      file.setName(extension != null ? newName + "." + extension : newName);
    }
  }
}
