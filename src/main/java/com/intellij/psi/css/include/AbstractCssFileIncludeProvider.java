/*
 * Indexes the URIs of CSS @import statements as file includes and resolves them back to files;
 * subclasses supply the id, the accepted files, the indexed file types, the language and how each
 * include is recorded. Indexing first runs a cheap text search, then walks the whole PSI tree and
 * passes each URI that may point to a local file to addImports. Resolution rebuilds an import
 * statement from the stored path and resolves it against the context file.
 */
package com.intellij.psi.css.include;

import com.intellij.lang.Language;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.impl.include.FileIncludeInfo;
import com.intellij.psi.impl.include.FileIncludeProvider;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.xml.util.HtmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCssFileIncludeProvider extends FileIncludeProvider {
  private static final Logger LOG = Logger.getInstance(AbstractCssFileIncludeProvider.class);

  @Override
  @NotNull
  public abstract String getId();

  @Override
  public abstract boolean acceptFile(VirtualFile file);

  @Override
  public abstract void registerFileTypesUsedForIndexing(@NotNull Consumer<FileType> fileTypeSink);

  @Override
  @NotNull
  public final FileIncludeInfo[] getIncludeInfos(final FileContent inputData) {
    // A plain text search skips building and walking the PSI when "@import" never occurs; a match
    // inside a comment or string only costs the walk, which then finds no CssImport.
    if (!hasImports(inputData.getContentAsText())) return FileIncludeInfo.EMPTY;

    List<FileIncludeInfo> result = new ArrayList<>();
    final VirtualFile hostFile = inputData.getFile();
    // A file without an extension yields an empty string, not null, so addImports always gets a
    // non-null hostFileExt.
    final String hostFileExt = StringUtil.notNullize(hostFile.getExtension());
    inputData.getPsiFile().accept(new CssElementVisitor() {
      @Override
      public void visitCssImport(CssImport cssImport) {
        // One import can carry several URI strings; each is filtered and passed on separately.
        for (String uri : cssImport.getUriStrings()) {
          if (canBeResolvedToLocalFile(uri)) {
            // uriExt is taken from the URI text itself, so a subclass can compare it with
            // hostFileExt; for "theme.scss" it is "scss".
            String uriExt = FileUtilRt.getExtension(uri);
            addImports(result, hostFile, hostFileExt, uri, uriExt);
          }
        }
      }

      @Override
      public void visitElement(PsiElement element) {
        // Recursing into children is what lets visitCssImport see imports at any depth; without it
        // the walk would stop at the file node.
        element.acceptChildren(this);
      }
    });
    return result.toArray(FileIncludeInfo.EMPTY);
  }

  private static boolean canBeResolvedToLocalFile(@NotNull String uri) {
    // Rejects URIs that HtmlUtil.hasHtmlPrefix reports as having an HTML-style prefix, and those
    // that start with two backslashes.
    return !HtmlUtil.hasHtmlPrefix(uri) && !uri.startsWith("\\\\");
  }

  /**
   * Overridable, so a subclass can use a different text test.
   */
  protected boolean hasImports(@NotNull CharSequence hostFileText) {
    return CharArrayUtil.indexOf(hostFileText, "@import", 0) >= 0;
  }

  protected abstract void addImports(@NotNull List<FileIncludeInfo> result,
                                     @NotNull VirtualFile hostFile,
                                     @NotNull String hostFileExt,
                                     @NotNull String uri,
                                     @NotNull String uriExt);

  @NotNull
  protected abstract Language getLanguage();

  @Override
  @Nullable
  public PsiFileSystemItem resolveIncludedFile(@NotNull FileIncludeInfo info, @NotNull PsiFile context) {
    // The stored path becomes a synthetic import in this provider's language, so it resolves by
    // the same rules as a real import.
    CssImport cssImport = CssElementFactory.getInstance(context.getProject()).createImport(info.path, getLanguage());
    PsiFile psiFile = cssImport.getContainingFile();
    PsiFileImpl psiFileImpl = ObjectUtils.tryCast(psiFile, PsiFileImpl.class);
    if (psiFileImpl == null) {
      // A container that is not a PsiFileImpl is logged as an error and yields null rather than an
      // exception.
      LOG.error("Expected type: " + PsiFileImpl.class.getName() + ", actual type: " + (psiFile == null ? null : psiFile.getClass().getName()));
      return null;
    }
    // Registers context as the synthetic file's original file before anything is resolved.
    psiFileImpl.setOriginalFile(context);
    // When the import resolves to several targets only the first is returned; no target gives
    // null.
    return ArrayUtil.getFirstElement(cssImport.resolve());
  }
}
