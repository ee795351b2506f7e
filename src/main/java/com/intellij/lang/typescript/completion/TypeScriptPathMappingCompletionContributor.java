/*
 * Adds tsconfig path-mapping prefixes as completion variants inside TypeScript module specifier
 * strings. fillCompletionVariants first confirms that a reference at the caret is a module
 * reference in an ES6 from clause or a TypeScript import statement. Only then does
 * addAdditionalPathMappings read the configuration for the file and turn each usable paths pattern
 * into a folder-icon lookup element. Literals that already contain a path separator receive
 * nothing.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.frameworks.modules.JSResolvableModuleReference;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.PsiMultiReference;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPathMappingCompletionContributor extends CompletionContributor {

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters,
                                     @NotNull CompletionResultSet result) {

    PsiElement position = parameters.getPosition();
    // Several references at one offset come back as a multi-reference. Any one qualifying
    // reference is enough to add mappings.
    PsiReference refStart = position.getContainingFile().findReferenceAt(parameters.getOffset());
    boolean isTypeScriptModule = refStart instanceof PsiMultiReference ? 
                                 isTypeScriptModuleReferences(((PsiMultiReference)refStart).getReferences()) : isTypeScriptModuleReference(refStart);
    if (isTypeScriptModule) {
      addAdditionalPathMappings(parameters, result);
    }
  }

  private static boolean isTypeScriptModuleReferences(@NotNull PsiReference[] refs) {
    return ContainerUtil.find(
      refs, TypeScriptPathMappingCompletionContributor::isTypeScriptModuleReference
    ) != null;
  }

  /**
   * Requires the element to be a from clause or to sit directly inside a TypeScript import
   * statement. The reference must be a file reference, a resolvable module reference, or a node
   * reference with no "/" in its text, that is a bare package name.
   */
  private static boolean isTypeScriptModuleReference(@Nullable PsiReference ref) {
    if (ref == null) return false;
    PsiElement element = ref.getElement();
    return (element instanceof ES6FromClause || (element.getParent() instanceof TypeScriptImportStatement)) &&
           (ref instanceof JSFileReference ||
            (ref instanceof TypeScriptNodeReference && !ref.getCanonicalText().contains("/")) ||
            ref instanceof JSResolvableModuleReference);
  }
  
  private static void addAdditionalPathMappings(CompletionParameters parameters,
                                                @NotNull CompletionResultSet result) {
    PsiElement position = parameters.getPosition();
    // Only string literal tokens are handled, so any other caret token returns without adding
    // variants.
    if (position.getNode().getElementType() != JSTokenTypes.STRING_LITERAL) {
      return;
    }

    String text = position.getText();
    String literalValue = StringUtil.unquoteString(text);

    // A value such as "./util" or "a\b" is already a path, so mapping prefixes are offered only
    // for bare text like "@app".
    if (literalValue.contains("\\") || literalValue.contains("/")) {
      return;
    }

    // Without a virtual file for the original file no tsconfig can be looked up.
    VirtualFile file = position.getContainingFile().getOriginalFile().getVirtualFile();
    if (file == null) {
      return;
    }

    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(
      position.getProject(), file
    );
    if (config == null) {
      return;
    }
    for (JSModulePathSubstitution substitution : config.getPaths()) {
      String pattern = substitution.getPattern();
      boolean hasStar = pattern.contains("*");
      if (hasStar && !JSPathMappingsUtil.isPatternOrMappingEndsWithStar(pattern)) {
        continue;
      }
      String variant = hasStar ? pattern.substring(0, pattern.length() - 1) : pattern;

      LookupElementBuilder newBuilder = LookupElementBuilder.create(variant);
      result.addElement(newBuilder.withIcon(AllIcons.Nodes.Folder));
    }
  }
}
