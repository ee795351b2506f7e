/*
 * Adapts ES6 import optimization to Flow, where an import can carry a type or typeof keyword. It
 * accepts only Flow dialects and picks the printed prefix from the first import's keyword. It
 * splits imports by keyword before merging, so a type, typeof and plain import are never merged
 * into one statement. Each group is merged separately by the parent class.
 */
package com.intellij.lang.javascript.imports;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.typescript.imports.ES6UnusedImportsHelper;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowImportOptimizer extends ES6ImportOptimizer {

  @Override
  protected boolean checkDialect(@Nullable DialectOptionHolder dialect) {
    // Accepts only a non-null dialect marked as Flow; no other language feature is checked here.
    return dialect != null && dialect.isFlow;
  }

  private static boolean isTypeImport(@NotNull ES6UnusedImportsHelper.UnusedInfo info) {
    return checkKeyword(info, JSTokenTypes.TYPE_KEYWORD);
  }

  private static boolean isTypeOfImport(@NotNull ES6UnusedImportsHelper.UnusedInfo info) {
    return checkKeyword(info, JSTokenTypes.TYPEOF_KEYWORD);
  }

  /**
   * Only direct children of the declaration's AST node are searched, so a keyword token nested
   * deeper does not count.
   */
  private static boolean checkKeyword(@NotNull ES6UnusedImportsHelper.UnusedInfo info, IElementType type) {
    ES6ImportDeclaration declaration = info.getDeclaration();
    ASTNode node = declaration.getNode();
    return node.findChildByType(type) != null;
  }

  @Override
  @NotNull
  protected String getImportPrefix(@NotNull Collection<ES6UnusedImportsHelper.UnusedInfo> imports) {

    ES6UnusedImportsHelper.UnusedInfo first = ContainerUtil.getFirstItem(imports);

    // An empty collection falls back to the inherited prefix.
    if (first == null) return super.getImportPrefix(imports);

    // Only the first import is inspected, and type is checked before typeof, so the prefix fits
    // only when every import in the collection has the same kind as the first.
    if (isTypeImport(first)) return "import type ";
    if (isTypeOfImport(first)) return "import typeof ";

    return super.getImportPrefix(imports);
  }

  @Override
  protected List<MergedImports> getMergedImports(@NotNull PsiElement anchor,
                                                 @Nullable Document document,
                                                 @NotNull String prefix,
                                                 @NotNull Collection<ES6UnusedImportsHelper.UnusedInfo> imports) {

    List<MergedImports> result = new ArrayList<>();

    List<ES6UnusedImportsHelper.UnusedInfo> typeImports = new ArrayList<>();
    List<ES6UnusedImportsHelper.UnusedInfo> typeOfImports = new ArrayList<>();
    List<ES6UnusedImportsHelper.UnusedInfo> simpleImports = new ArrayList<>();

    for (ES6UnusedImportsHelper.UnusedInfo anImport : imports) {
      // Each import lands in exactly one list. Because the typeof check runs after the type check,
      // a declaration carrying both keywords ends up in typeOfImports.
      Collection<ES6UnusedImportsHelper.UnusedInfo> col = simpleImports;
      if (isTypeImport(anImport)) {
        col = typeImports;
      }
      if (isTypeOfImport(anImport )) {
        col = typeOfImports;
      }
      col.add(anImport);
    }

    // Empty groups are skipped, and results are appended in the fixed order type, typeof, then
    // plain, each merged with the same prefix.
    if (!typeImports.isEmpty()) {
      result.addAll(super.getMergedImports(anchor, document, prefix, typeImports));
    }
    if (!typeOfImports.isEmpty()) {
      result.addAll(super.getMergedImports(anchor, document, prefix, typeOfImports));
    }
    if (!simpleImports.isEmpty()) {
      result.addAll(super.getMergedImports(anchor, document, prefix, simpleImports));
    }
    return result;
  }
}
