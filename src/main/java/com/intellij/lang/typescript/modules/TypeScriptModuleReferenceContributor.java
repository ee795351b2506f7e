/*
 * Supplies module-path references and their resolution for module strings in TypeScript code.
 * getReferences builds a path-mapped file reference set over the literal text. Its references are
 * soft when the host is a require call or is not TypeScript, and completion candidates are
 * filtered against the nearest tsconfig. resolveReferences goes through the file's TypeScript
 * import info when that info can be built, unescaping the literal first, and otherwise defers to
 * the base contributor. isSoftTypeScriptRef is public and is also used by the node-modules
 * contributor.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.frameworks.modules.JSBaseModuleReferenceContributor;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleReferenceContributor extends JSBaseModuleReferenceContributor {
  @Override
  @NotNull
  public PsiReference [] getReferences(@NotNull final String unquotedRefText,
                                       @NotNull PsiElement host,
                                       final int softOffset,
                                       @Nullable PsiReferenceProvider provider,
                                       boolean isRequire) {
    // Softness is computed once and captured by the anonymous set below, so every segment
    // reference it creates reports the same value.
    final boolean softRef = isSoftTypeScriptRef(host, isRequire);
    final PsiFile hostFile = host.getContainingFile();
    // The config is looked up from the original file, so a copy of the host file still maps to the
    // tsconfig of the file it was copied from.
    final TypeScriptConfig config = TypeScriptConfigUtil.getPreferableOrParentConfig(hostFile.getOriginalFile());

    // The anonymous set overrides three hooks, and getAllReferences returns the segment references
    // the set builds from the text starting at softOffset.
    final FileReference[] tsReferences = new TypeScriptModuleFileReferenceSet(unquotedRefText, host, softOffset, provider, FileType.EMPTY_ARRAY) {
      @Override
      protected boolean isSoft() {
        return softRef;
      }

      @Override
      public FileReference createFileReference(final TextRange range, final int index, final String text) {
        // Each segment becomes a TypeScriptFileModuleReference tagged PATH_MAPPING, with index
        // giving the segment's position in the path.
        return new TypeScriptFileModuleReference(text, index, range, this, JSModuleBaseReference.ModuleTypes.PATH_MAPPING);
      }

      @Override
      protected Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
        // The completion filter is built only when completion asks for it, from the current
        // element and the config captured above.
        final PsiElement element = getElement();
        return createFileFilter(element, config);
      }
    }.getAllReferences();

    return tsReferences;
  }

  public static boolean isSoftTypeScriptRef(@NotNull PsiElement host, boolean isRequire) {
    // A require call is soft in any dialect, an import in a TypeScript file is not, and any
    // reference in a non-TypeScript host is soft.
    return isRequire || !DialectDetector.isTypeScript(host);
  }

  @Override
  @NotNull
  public Collection<PsiElement> resolveReferences(@NotNull final PsiElement context, @NotNull String unquotedEscapedText, boolean isRequire) {
    // The original file is used so resolution runs against the file backing a possible copy, which
    // supplies the virtual file the import lookup resolves relative to.
    final PsiFile file = context.getContainingFile().getOriginalFile();
    final VirtualFile contextFile = file.getVirtualFile();

    // A null result means no TypeScript import info is available for this context, and the base
    // contributor's resolution is used instead.
    final TypeScriptFileImportsImpl info = TypeScriptFileImportsImpl.createFileImports(context);

    if (info != null) {
      // The text arrives still escaped, so `.\/lib` is turned into `./lib` before it is treated as
      // a path.
      String unescapedText = JSStringUtil.unescapeStringLiteralValue(unquotedEscapedText);

      return resolveModule(context, unescapedText, contextFile, info);
    }

    return super.resolveReferences(context, unquotedEscapedText, isRequire);
  }

  @NotNull
  private static Collection<PsiElement> resolveModule(@NotNull final PsiElement context,
                                                      @NotNull final String unescapedText,
                                                      @NotNull final VirtualFile contextFile,
                                                      @NotNull final TypeScriptFileImportsImpl info) {
    // An unresolved path gives an empty list, and a file with no PSI counterpart also ends up
    // empty, because createMaybeSingletonList drops a null.
    final VirtualFile result = info.resolveFile(unescapedText, contextFile);
    final List<PsiElement> resolved = result == null
                                      ? ContainerUtil.emptyList()
                                      : ContainerUtil.createMaybeSingletonList(context.getManager().findFile(result));

    return resolved;
  }

  @Override
  public boolean isApplicable(@NotNull final PsiElement host) {
    // The contributor takes part only for hosts in the TypeScript dialect.
    return DialectDetector.isTypeScript(host);
  }

  @Override
  public int getDefaultWeight() {
    // The weight comes from the DEFAULT module type rather than from PATH_MAPPING, which tags the
    // individual references.
    return JSModuleBaseReference.ModuleTypes.DEFAULT.weight();
  }
}
