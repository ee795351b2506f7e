/*
 * Builds an identifier for an ES6 import or export from the module path in its from clause. It
 * finds the import or export declaration around the template's start, unquotes the from-clause
 * text, and replaces each character that cannot begin or continue a Java identifier with an
 * underscore. The result is null when the template is not inside such a declaration, and
 * "Namespace" when the declaration has no from clause.
 */
package com.intellij.lang.javascript.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSSuggestImportedEntityNameMacro extends Macro {
  @Override
  public String getName() {
    return "jsSuggestImportedEntityName";
  }

  @Override
  public String getPresentableName() {
    return JSBundle.message("macro.js.suggest.imported.entity.name");
  }

  @NotNull
  @Override
  public String getDefaultValue() {
    return "Namespace";
  }

  @Override
  public Result calculateResult(Expression @NotNull [] params, ExpressionContext context) {
    PsiElement element = context.getPsiElementAtStartOffset();
    if (element == null) return null;

    // Walks the element's context chain to reach the enclosing import or export declaration.
    ES6ImportExportDeclaration importExport = PsiTreeUtil.getContextOfType(element, ES6ImportExportDeclaration.class);
    if (importExport == null) return null;

    final ES6FromClause fromClause = importExport.getFromClause();
    if (fromClause == null) return new TextResult(getDefaultValue());
    String fromPart = fromClause.getReferenceText();

    if (fromPart == null) return null;

    // An empty path becomes "_", so the generated name is never empty.
    fromPart = StringUtil.unquoteString(fromPart);
    if (fromPart.length() == 0) fromPart = "_";

    // Characters are replaced one for one and the length is kept. For example, "./my-lib" becomes
    // "__my_lib", and "3d" becomes "_d".
    StringBuilder builder = new StringBuilder(fromPart);
    for(int i = 0; i < fromPart.length(); ++i) {
      char c = fromPart.charAt(i);
      // The first character is checked against identifier-start rules and every later character
      // against identifier-part rules.
      if( ( i == 0 && !StringUtil.isJavaIdentifierStart( c ) ) ||
        (i != 0 && !StringUtil.isJavaIdentifierPart( c ) ) )
      {
        builder.setCharAt(i, '_');
      }
     }
    return new TextResult(builder.toString());
  }
}
