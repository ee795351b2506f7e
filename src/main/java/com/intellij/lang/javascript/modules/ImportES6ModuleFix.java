package com.intellij.lang.javascript.modules;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.CreateImportExportInfo;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.ImportExportType;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Imports a name with an ES6 import declaration: adds it to an existing import of the same module
 * when there is one, and otherwise inserts a new declaration among the imports.
 */
public class ImportES6ModuleFix extends ImportCommonJSModuleFix {

  public ImportES6ModuleFix(@NotNull PsiElement node,
                            @NotNull JSModuleFixDescriptor descriptor,
                            @NotNull String quoteString,
                            boolean hint) {
    super(node, descriptor, quoteString, hint);
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    // The preview is built without code-style spacing. The inserted import, made in createRequire,
    // follows the code style.
    String wrapQuote = ES6ImportPsiUtil.invertQuote(myQuotes);
    return "Insert " + wrapQuote + getImportText(false) + wrapQuote;
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.inspection.es6.modules.dependencies.family.name");
  }

  /**
   * Returns false when nothing was changed, so that a new declaration is inserted instead.
   * References are rewritten only after a successful merge.
   */
  @Override
  protected boolean modifyExistingImports(@NotNull PsiElement scope, Editor editor, @NotNull PsiElement element) {
    // A type import is never merged into a value import of the same module.
    if (myFixDescriptor.isFlowType()) return false;
    // Only an existing import of exactly the same from-path qualifies for the merge.
    ES6ImportDeclaration declaration =
      ES6ImportPsiUtil.findExistingES6ImportByFromText(ES6ImportPsiUtil.getImportDeclarations(scope).toArray(PsiElement.EMPTY_ARRAY),
                                                       myFixDescriptor.getFromPath(), true);
    if (declaration == null) return false;
    if (!ES6ImportPsiUtil.tryToAddImportToExistingDeclaration(declaration, getImportedName(), getExportedName(), getImportType())) {
      // Adding failed, so the file is left untouched here.
      return false;
    }
    replaceReferences(element, editor);
    return true;
  }

  @Nullable
  @Override
  protected PsiElement createRequire(@NotNull PsiElement scope) {
    // The text ends with whatever semicolon the file's code style asks for and is parsed into an
    // import declaration in the context of scope.
    return JSPsiElementFactory.createJSSourceElement(getImportText(true) + JSCodeStyleSettings.getSemicolon(scope.getContainingFile()),
                                                     scope, ES6ImportExportDeclaration.class);
  }

  @Override
  protected void insertCreatedElement(@NotNull PsiElement scope, @Nullable Editor editor, @NotNull PsiElement info) {
    // The anchor is chosen by module name, placing the new import relative to the existing ones.
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceByModuleName(scope, myFixDescriptor.getFromPath());
    ES6CreateImportUtil.insertPsiElementToScope(info, scope, anchor, editor);
  }

  @NotNull
  private String getImportText(boolean withCodeStyle) {
    ImportExportType type = getImportType();
    PsiElement element = getStartElement();
    // A Flow type is imported with "import type", everything else with "import".
    StringBuilder builder = new StringBuilder(myFixDescriptor.isFlowType() ? CreateImportExportInfo.IMPORT_TYPE : CreateImportExportInfo.IMPORT);
    builder.append(' ');
    // A bare import such as "import './mod'" has no clause and no "from".
    if (type != ImportExportType.BARE) {
      // Spaces inside the braces are used only when code style is asked for and there is an
      // element to read the settings from.
      boolean spaces = withCodeStyle && element != null && JSCodeStyleSettings.getSettings(element).SPACES_WITHIN_IMPORTS;
      builder.append(new CreateImportExportInfo(getExportedName(), getImportedName(), type).getRawText(spaces)).append(" from ");
    }
    // With quote "'" and path "./mod", a bare import ends up as "import './mod'".
    return builder.append(myQuotes).append(myFixDescriptor.getFromPath()).append(myQuotes).toString();
  }

  /**
   * The name in code: the last word of the tail when the reference continues ({@code a.b} fixed by
   * importing {@code b}), otherwise the name of the reference itself.
   */
  @NotNull
  private String getImportedName() {
    // With tail ["b", "c"] the name is "c", and the exported name is "c" as well.
    String tailName = getTailName();
    return tailName != null ? tailName : myFixDescriptor.getFirstWordInFile();
  }

  @Nullable
  private String getExportedName() {
    String tailName = getTailName();
    return tailName != null ? tailName : myFixDescriptor.getFirstWordInExportsName();
  }

  @Nullable
  private String getTailName() {
    String[] tail = myFixDescriptor.getTail();
    // A null or empty tail gives null, so the descriptor's own names are used.
    return tail != null && tail.length > 0 ? tail[tail.length - 1] : null;
  }

  @NotNull
  private ImportExportType getImportType() {
    // The caller's explicit choice wins, then a default export. The descriptor's names decide only
    // after those.
    ImportExportType type = myFixDescriptor.getImportType();
    if (type != null) return type;
    if (myFixDescriptor.isDefaultExport()) return ImportExportType.DEFAULT;
    // A named export is imported by its name; a whole module without a default export by a namespace binding.
    return getExportedName() != null ? ImportExportType.SPECIFIER : ImportExportType.IMPORT_BINDING_ALL;
  }
}
