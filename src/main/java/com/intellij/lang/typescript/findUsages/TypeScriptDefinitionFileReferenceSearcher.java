/*
 * Adds find-usages candidates for TypeScript definition files. When the searched element is such a
 * file, its name minus the implicit extension is handed to the search optimizer as a word. Text
 * occurrences of that word in the effective scope are then checked for references to the file. Any
 * other element is ignored.
 */
package com.intellij.lang.typescript.findUsages;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public class TypeScriptDefinitionFileReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  protected TypeScriptDefinitionFileReferenceSearcher() {
    // The true flag makes the base class run processQuery inside a read action.
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters queryParameters,
                           @NotNull Processor<? super PsiReference> consumer) {
    final PsiElement elementToSearch = queryParameters.getElementToSearch();
    if (elementToSearch instanceof JSFile) {
      final VirtualFile vf = ((JSFile)elementToSearch).getVirtualFile();
      if (TypeScriptUtil.isDefinitionFile(vf)) {
        final String filename = vf.getName();
        // Null when the name has no extension the file reference resolver treats as implicit, and
        // then nothing is searched.
        final String ext = JSFileReference.findImplicitExtension(filename);
        if (ext != null) {
          // If the name is "foo.d.ts" and the extension returned is ".d.ts", the word becomes
          // "foo".
          final String simpleFileName = filename.substring(0, filename.length() - ext.length());
          // A name made only of the extension leaves an empty word, which is skipped.
          if (StringUtil.isNotEmpty(simpleFileName)) {
            // The false argument makes the word match case-insensitively.
            queryParameters.getOptimizer().searchWord(simpleFileName, queryParameters.getEffectiveSearchScope(), false, elementToSearch);
          }
        }
      }
    }
  }
}
