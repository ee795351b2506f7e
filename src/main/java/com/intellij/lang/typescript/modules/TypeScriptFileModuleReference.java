/*
 * A file-segment reference for TypeScript module paths that adds a second resolution pass over
 * tsconfig rootDirs. After the base class resolves a segment in its context, the same segment is
 * tried in each sibling root directory, so a relative import can reach files merged from several
 * roots. The module type given at construction only sets the reference weight. Node module lookups
 * use a TypeScript-specific directory search processor.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFileModuleReference extends TypeScriptSimpleModuleReference {
  /**
   * Read only by getWeight, to rank this reference against others.
   */
  private final @NotNull JSModuleBaseReference.ModuleTypes myModuleType;

  public TypeScriptFileModuleReference(String text,
                                       int startInElement,
                                       TextRange textRange,
                                       FileReferenceSet refSet,
                                       @NotNull JSModuleBaseReference.ModuleTypes moduleType) {
    super(text, startInElement, textRange, refSet);
    myModuleType = moduleType;
  }

  @Override
  protected void processResolveInContext(@NotNull String referenceText,
                                         @NotNull PsiFileSystemItem context,
                                         Collection<ResolveResult> results,
                                         boolean caseSensitive) {
    // The normal context is resolved first, so its results are added before any found in other
    // root dirs.
    super.processResolveInContext(referenceText, context, results, caseSensitive);

    innerResolveAdditionalRoots(referenceText, context, results, caseSensitive);
  }

  private void innerResolveAdditionalRoots(@NotNull String referenceText,
                                           @NotNull PsiFileSystemItem context,
                                           Collection<ResolveResult> results,
                                           boolean caseSensitive) {
    // getText is this segment only, while getPathString is the whole path. For "./utils/a", the
    // segment "utils" does not start with a dot but the path does, so only such inner segments of
    // a relative path take the extra pass.
    boolean startsWithDot = getText().startsWith(".");

    if (!startsWithDot && context.isDirectory()) {
      FileReferenceSet set = getFileReferenceSet();
      String requiredModuleName = set.getPathString();

      boolean isRelative = requiredModuleName.startsWith(".");
      if (isRelative) {
        PsiElement element = set.getElement();
        TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(element.getContainingFile().getOriginalFile());
        if (config != null) {
          Collection<PsiFileSystemItem> dirs = config.getRootDirs();
          // This applies only when the current context is itself one of the root dirs, that is,
          // when the segment sits directly under a root.
          if (dirs.contains(context)) {
            for (PsiFileSystemItem dir : dirs) {
              // Identity check: the context was already searched by the call at the top of
              // processResolveInContext.
              if (dir == context) continue;
              // Calls the base version directly, so the extra roots are not expanded again and no
              // recursion happens.
              super.processResolveInContext(referenceText, dir, results, caseSensitive);
            }
          }
        }
      }
    }
  }

  @Override
  public int getWeight() {
    return myModuleType.weight();
  }

  @Override
  protected NodeModuleDirectorySearchProcessor getNodeModuleSearchProcessor() {
    // A new processor is built for the element's project on each call.
    return new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(getElement().getProject());
  }
}
