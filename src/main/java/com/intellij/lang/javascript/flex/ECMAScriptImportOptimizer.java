/*
 * Scopes are visited one after another, and each scope's imports are rewritten on their own. For
 * every scope that changes and still has imports left, optimize returns a reformat fixer covering
 * the new block. The caller then applies the fixers together once the edits are done.
 */
package com.intellij.lang.javascript.flex;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Tidies the ActionScript imports of a file: each import scope (package body or file) gets one
 * sorted block of distinct imports, without the imports of its own package, in place of the first
 * import. Formatting is left to the caller, through the returned fixers.
 */
public final class ECMAScriptImportOptimizer {
  private ECMAScriptImportOptimizer() {
  }

  @NotNull
  public static List<FormatFixer> executeNoFormat(@NotNull PsiFile file) {
    if (!(file instanceof JSFile)) return Collections.emptyList();
    // The LinkedHashSet keeps the package statements in document order with the file last.
    // getImportStatements reads only direct children, so each scope sees only its own imports.
    Set<PsiElement> scopes = new LinkedHashSet<>(PsiTreeUtil.findChildrenOfType(file, JSPackageStatement.class));
    scopes.add(file);
    List<FormatFixer> result = new ArrayList<>();
    for (PsiElement scope : scopes) {
      FormatFixer fixer = optimize(scope);
      if (fixer != null) result.add(fixer);
    }
    return result;
  }

  private static FormatFixer optimize(@NotNull PsiElement scope) {
    List<JSImportStatement> imports = ImportUtils.getImportStatements(scope);
    if (imports.isEmpty()) return null;
    String ownPackage = scope instanceof JSPackageStatement ? StringUtil.notNullize(((JSPackageStatement)scope).getQualifiedName()) : "";

    Set<String> sorted = new TreeSet<>();
    List<String> current = new ArrayList<>();
    for (JSImportStatement statement : imports) {
      String text = statement.getImportText();
      if (text == null) continue;
      current.add(text);
      String packageName = StringUtil.getPackageName(text);
      // For example, inside package a.b the import "a.b.C" is dropped as same-package and "C" is
      // dropped as default-package, while "x.Y" is kept.
      if (!packageName.isEmpty() && !packageName.equals(ownPackage)) sorted.add(text);
    }
    // Sorting plus the set make the comparison catch both order and duplicates: [b.X, a.Y] and
    // [a.X, a.X] each differ from their sorted, distinct form. An import block that is already
    // tidy is left untouched and gets no fixer.
    if (new ArrayList<>(sorted).equals(current)) return null;

    // The sibling before the first import is taken before deleting, because it survives the
    // deletion and marks where the block goes; it is null when that import is the scope's first
    // child.
    PsiElement anchor = imports.get(0).getPrevSibling();
    for (JSImportStatement statement : imports) {
      statement.delete();
    }
    // When every import was redundant, deleting them is the whole change and no fixer is returned.
    if (sorted.isEmpty()) return null;

    StringBuilder text = new StringBuilder();
    for (String qName : sorted) {
      text.append("import ").append(qName).append(";\n");
    }
    // The text is parsed as ECMAScript L4 only to obtain import statement nodes that can be copied
    // into the scope.
    PsiFile dummy = JSChangeUtil.createJSFileFromText(scope.getProject(), text.toString(), JavaScriptSupportLoader.ECMA_SCRIPT_L4);
    PsiElement first = null;
    PsiElement last = null;
    for (JSImportStatement statement : PsiTreeUtil.getChildrenOfTypeAsList(dummy, JSImportStatement.class)) {
      // Each added statement becomes the next anchor, so the sorted order is kept. Without a valid
      // anchor, the first statement goes in front of the scope's first child.
      PsiElement added = anchor != null && anchor.isValid() ? scope.addAfter(statement, anchor) : scope.addBefore(statement, scope.getFirstChild());
      if (first == null) first = added;
      last = added;
      anchor = added;
    }
    return first != null ? FormatFixer.create(first, last, FormatFixer.Mode.Reformat) : null;
  }
}
