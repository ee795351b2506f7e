/*
 * Keeps the editor's trailing-space stripping out of JavaScript template strings. The factory
 * applies to JavaScript and every language that is a kind of it, and it creates a filter that
 * walks the file's PSI and disables stripping over each template expression's text range.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.PsiBasedStripTrailingSpacesFilter;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;

import org.jetbrains.annotations.NotNull;

public class JSStripTrailingSpacesFilterFactory extends PsiBasedStripTrailingSpacesFilter.Factory {
  @NotNull
  @Override
  protected PsiBasedStripTrailingSpacesFilter createFilter(@NotNull Document document) {
    return new JSStripTrailingSpacesFilter(document);
  }

  @Override
  protected boolean isApplicableTo(@NotNull Language language) {
    return language.isKindOf(JavascriptLanguage.INSTANCE);
  }

  private static class JSStripTrailingSpacesFilter extends PsiBasedStripTrailingSpacesFilter {
    protected JSStripTrailingSpacesFilter(@NotNull Document document) {
      super(document);
    }

    @Override
    protected void process(@NotNull PsiFile psiFile) {
      // Whitespace at a line end inside a template literal belongs to the string value, so the
      // template's full text range, ${} arguments included, is excluded.
      SyntaxTraverser.psiTraverser(psiFile).filterTypes(t -> t == JSStubElementTypes.STRING_TEMPLATE_EXPRESSION).forEach(t -> disableRange(t.getTextRange(), false));
    }
  }
}
