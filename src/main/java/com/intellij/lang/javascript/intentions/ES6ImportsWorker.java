/*
 * Finds an import declaration in a scope whose unquoted from-clause equals the given module text,
 * and pairs it with the part that matches a requested name. A named request matches an import
 * specifier by reference name, then falls back to the first imported binding. When neither
 * matches, a declaration that has specifiers is returned with a null part. A request for
 * "default", or a null name, takes the binding path directly. Null means no declaration from that
 * module qualified.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportsWorker {
  @Nullable
  public static Pair<ES6ImportDeclaration, ES6ImportExportDeclarationPart> getExistingImport(@NotNull PsiElement scope,
                                                                                             @NotNull String fromText,
                                                                                             @Nullable String nameToImport,
                                                                                             boolean isFlowType) {
    boolean isFlow = DialectDetector.isFlow(scope);
    final Collection<ES6ImportDeclaration> importDeclarations = ES6ImportPsiUtil.getImportDeclarations(scope);
    for (ES6ImportDeclaration element : importDeclarations) {
      String quotedFromClauseText = ES6ImportPsiUtil.getFromClauseText(element);
      // The first declaration that matches and passes the Flow filter decides the result, even
      // when that result is null; later declarations are never tried.
      if (quotedFromClauseText != null && fromText.equals(StringUtil.unquoteString(quotedFromClauseText))) {
        // Flow: `import type` must match the requested kind, `import typeof` is skipped
        if (isFlow) {
          final ASTNode node = element.getNode();
          final boolean hasTypeKeyword = node.findChildByType(JSTokenTypes.TYPE_KEYWORD) != null;
          if (isFlowType != hasTypeKeyword) continue;
          if (node.findChildByType(JSTokenTypes.TYPEOF_KEYWORD) != null) continue;
        }
        // "default" is looked up among the bindings with namespace imports skipped, for example
        // passing over `* as ns`.
        final boolean isDefault = "default".equals(nameToImport);
        if (nameToImport != null && !isDefault) {
          final ES6ImportSpecifier[] specifiers = element.getImportSpecifiers();
          for (ES6ImportSpecifier importSpecifier : specifiers) {
            if (nameToImport.equals(importSpecifier.getReferenceName()))
              return Pair.create(element, importSpecifier);
          }
          Pair<ES6ImportDeclaration, ES6ImportExportDeclarationPart> binding = getImportedBinding(element, false);
          if (binding != null) return binding;
          // A null part marks a declaration from the module whose specifier list lacks the name.
          if (specifiers.length > 0) return Pair.create(element, null);
        }
        return getImportedBinding(element, isDefault);
      }
    }
    return null;
  }

  /**
   * Returns the first imported binding, or with isDefault the first one that is not a namespace
   * import, and null when there is none.
   */
  @Nullable
  private static Pair<ES6ImportDeclaration, ES6ImportExportDeclarationPart> getImportedBinding(ES6ImportDeclaration element,
                                                                                               boolean isDefault) {
    final ES6ImportedBinding[] bindings = element.getImportedBindings();
    for (ES6ImportedBinding binding : bindings) {
      if (!isDefault || !binding.isNamespaceImport()) return Pair.create(element, binding);
    }
    return null;
  }
}
