/*
 * Quick fix that rewrites the module path in the from clause of an ES6 import or export
 * declaration to a given unquoted text. The constructor stores the new path and registers the
 * declaration, so applyFix later receives it as the element. applyFix rechecks that element and
 * hands its from clause to changeImportFromText, which runs under write access because
 * startInWriteAction returns true. The rewrite keeps the old quote character, parses a throwaway
 * import with the new path, and swaps that import's from clause in for the existing one.
 */
package com.intellij.lang.ecmascript6.intentions;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ReplaceImportFromClauseFix extends FixAndIntentionAction {

  private final String myUnquotedText;

  public ES6ReplaceImportFromClauseFix(@NotNull ES6ImportExportDeclaration importDeclaration,
                                       @NotNull String unquotedText) {
    myUnquotedText = unquotedText;

    registerElementRefForFix(importDeclaration, null);
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    // In unit test mode the name is built from an empty string instead of the quoted path, so the
    // displayed text does not depend on the path.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return getActionText("");
    }
    return getActionText(StringUtil.wrapWithDoubleQuote(myUnquotedText));
  }

  @Override
  protected void applyFix(Project project, PsiElement element, PsiFile psiFile, Editor editor) {
    if (!element.isValid()) return;
    if (!(element instanceof ES6ImportExportDeclaration)) return;
      
    ES6ImportExportDeclaration importDeclaration = (ES6ImportExportDeclaration)element;
    ES6FromClause clause = importDeclaration.getFromClause();
    changeImportFromText(clause, myUnquotedText); 
  }
  
  public static void changeImportFromText(@Nullable ES6FromClause clause, String unquotedText) {
    // Every caller must already hold write access; for applyFix this comes from
    // startInWriteAction.
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    // Each early return leaves the source untouched: no clause, file not writable, no string
    // literal, or a failed parse.
    if (clause == null) return;
    if (!FileModificationService.getInstance().prepareFileForWrite(clause.getContainingFile())) return;

    ASTNode node = clause.getNode();
    ASTNode oldValue = node.findChildByType(JSTokenTypes.STRING_LITERALS);
    //obtain correct type for quote char
    if (oldValue == null) return;
    String quote = ES6ImportPsiUtil.getQuote(clause, oldValue);

    // The binding a only makes the text parse; only its from clause is kept. For example, quote '
    // and path ./util give import {a} from './util'.
    String importText = "import {a} from " + quote + unquotedText + quote;
    ES6ImportDeclaration createdDeclaration = JSPsiElementFactory.createJSSourceElement(importText, clause, ES6ImportDeclaration.class);
    ES6FromClause newFromClause = createdDeclaration.getFromClause();
    if (newFromClause == null) return;
    
    clause.replace(newFromClause);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }

  @NotNull
  public static String getActionText(@NotNull String with) {
    return JSBundle.message("es6.replace.import.action.name", with);
  }
}
