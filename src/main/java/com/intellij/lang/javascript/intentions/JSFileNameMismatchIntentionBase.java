/*
 * Base for intentions that apply when the name of a top-level JavaScript class does not match its
 * file name by code style. isAvailable finds the class from the caret token and, on success, fills
 * the four fields with the class name, the expected file name and two descriptions for subclasses
 * to use. The fields keep the values from the last successful check, although a later failing call
 * may already have overwritten myName.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSFileNameMismatchIntentionBase extends JavaScriptIntention {

  @Nullable
  protected String myName = null;
  @Nullable
  protected String myFileName = null;
  @Nullable
  protected String myEntityDesc = null;
  @Nullable
  protected String myEntityName = null;

  /**
   * A caret on whitespace is moved back to the previous sibling. The token must then be a
   * reference, or an identifier inside one. The class is returned only when that reference's
   * parent is a JSClass that is not a type alias.
   */
  @Nullable
  static JSClass findClass(@NotNull PsiElement token) {
    PsiElement parentExprRef;
    if (token instanceof PsiWhiteSpace) {
      token = token.getPrevSibling();
    }

    if (token instanceof JSReferenceExpression) {
      parentExprRef = token;
    }
    else if (PsiUtilCore.getElementType(token) == JSTokenTypes.IDENTIFIER &&
             (parentExprRef = token.getParent()) instanceof JSReferenceExpression) {
    }
    else {
      return null;
    }
    PsiElement el = parentExprRef.getParent();

    if (el instanceof JSClass && !(el instanceof TypeScriptTypeAlias)) {
      return (JSClass)el;
    }

    return null;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final JSClass jsClass = findClass(element);
    // A null class fails isTopLevelDeclaration first, so jsClass is non-null from here on.
    if (!isTopLevelDeclaration(jsClass) || JSNameSuggestionsUtil.matchesFileNameByCodeStyle(jsClass)) {
      return false;
    }
    myName = jsClass.getName();
    if (myName == null) {
      return false;
    }
    final PsiFile containingFile = jsClass.getContainingFile();
    if (containingFile == null) {
      return false;
    }
    final VirtualFile file = containingFile.getVirtualFile();
    if (file == null) {
      return false;
    }
    final String fileNameWithoutExtension = JSNameSuggestionsUtil.fileNameFromElementName(jsClass, myName);
    if (fileNameWithoutExtension == null) {
      return false;
    }
    // The current file's extension is kept; if fileNameFromElementName returns `FooBar` in `x.js`,
    // the expected name is `FooBar.js`.
    myFileName = fileNameWithoutExtension + "." + file.getExtension();
    final JSNamedElementPresenter presenter = new JSNamedElementPresenter(jsClass);
    myEntityDesc = presenter.describeWithShortName();
    myEntityName = presenter.describeElementKind();
    return true;
  }

  @Contract("null -> false")
  private static boolean isTopLevelDeclaration(@Nullable JSClass element) {
    if (element == null) return false;
    final PsiElement parent = element.getParent();
    if (parent instanceof JSFile) return true;
    return parent instanceof ES6ExportDefaultAssignment && parent.getParent() instanceof JSFile;
  }
}
