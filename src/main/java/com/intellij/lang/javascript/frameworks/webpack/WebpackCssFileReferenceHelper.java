/*
 * Lets stylesheet references in CSS files, and in files that embed CSS, resolve a leading '~' path
 * against node_modules directories. The helper claims such files and offers one synthetic context,
 * WebpackTildeFileReferenceResolver. That context has no parent or children; it resolves and
 * completes the first path segment itself. Both resolution and completion climb from the
 * referencing file's directory, collecting each node_modules directory found while still inside a
 * project content root, nearest first.
 */
package com.intellij.lang.javascript.frameworks.webpack;

import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.CssSupportLoader;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.resolve.StylesheetFileReference;
import com.intellij.psi.impl.SyntheticFileSystemItem;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelper;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceResolver;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.util.SmartList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebpackCssFileReferenceHelper extends FileReferenceHelper {
  /**
   * The single context wraps the file the reference is written in.
   */
  public @NotNull Collection<PsiFileSystemItem> getContexts(Project project, @NotNull VirtualFile file) {
    return Collections.singletonList(new WebpackTildeFileReferenceResolver(project, file));
  }

  @Override
  public boolean isMine(Project project, @NotNull VirtualFile file) {
    PsiFileSystemItem fileSystemItem = getPsiFileSystemItem(project, file);
    return fileSystemItem instanceof StylesheetFile || CssSupportLoader.isInFileThatSupportsEmbeddedCss(fileSystemItem);
  }

  protected static class WebpackTildeFileReferenceResolver extends SyntheticFileSystemItem implements FileReferenceResolver {
    private final VirtualFile myContextFile;

    public WebpackTildeFileReferenceResolver(Project project, VirtualFile contextFile) {
      super(project);
      myContextFile = contextFile;
    }

    @Override
    public @NotNull String getName() {
      return "<WebPack root>";
    }

    @Override
    public @Nullable PsiFileSystemItem getParent() {
      return null;
    }

    @Override
    public VirtualFile getVirtualFile() {
      return myContextFile;
    }

    @Override
    public boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
      // Returns false without visiting anything. The synthetic root exposes no children, so
      // lookups go through resolveFileReference and getVariants instead.
      return false;
    }

    @Override
    public @Nullable PsiFileSystemItem resolveFileReference(@NotNull FileReference reference, @NotNull String name) {
      // Only the first segment of a stylesheet reference is handled here. Later segments resolve
      // against the item this method returns.
      if (reference instanceof StylesheetFileReference && reference.getIndex() == 0) {
        PsiElement element = reference.getElement();
        // getOriginalFile maps a copy of the file, such as one made for completion, back to the
        // file that has a virtual file.
        VirtualFile context = element.getContainingFile().getOriginalFile().getVirtualFile();
        if (context != null) {
          Project project = element.getProject();
          String text = reference.getText();
          // The text must be '~' followed by at least one character. For "~bootstrap", each
          // node_modules directory is searched for a child named "bootstrap", nearest first, and
          // the first hit wins.
          if (text.length() > 1 && StringUtil.startsWithChar(text, '~')) {
            for (VirtualFile modules : findRootDirectories(context, project)) {
              VirtualFile virtualFile = modules.findChild(text.substring(1));
              if (virtualFile != null) {
                return FileReferenceHelper.getPsiFileSystemItem(element.getManager(), virtualFile);
              }
            }
          }
        }
      }
      return null;
    }

    @Override
    public Collection<Object> getVariants(@NotNull FileReference reference) {
      if (reference instanceof StylesheetFileReference && reference.getIndex() == 0) {
        PsiElement element = reference.getElement();
        VirtualFile context = element.getContainingFile().getOriginalFile().getVirtualFile();
        if (context != null) {
          Project project = element.getProject();
          // A set, so the same lookup element is not offered twice.
          Collection<Object> result = new HashSet<>();
          for (VirtualFile modules : findRootDirectories(context, project)) {
            PsiManager manager = element.getManager();
            for (VirtualFile vf : modules.getChildren()) {
              PsiDirectory directory = manager.findDirectory(vf);
              // Only real directories are offered, and names starting with '.' are left out. Each
              // one is shown as "~" plus its name.
              if (directory != null && !StringUtil.startsWithChar(directory.getName(), '.')) {
                LookupElementBuilder builder = LookupElementBuilder
                  .create(directory, "~" + directory.getName())
                  .withIcon(directory.getIcon(0));

                // lowest priority for module directories
                result.add(PrioritizedLookupElement.withPriority(builder, -1));
              }
            }
          }
          return result;
        }
      }
      return Collections.emptyList();
    }

    /**
     * Starts from context if it is a directory, otherwise from its parent, and stops at the first
     * directory outside any content root. For example, with content root /p and context
     * /p/a/style.css, it checks /p/a and /p, then stops at /.
     */
    protected Collection<VirtualFile> findRootDirectories(@NotNull VirtualFile context, @NotNull Project project) {
      Collection<VirtualFile> result = new SmartList<>();
      VirtualFile dir = context;
      if (!dir.isDirectory()) {
        dir = context.getParent();
      }
      final ProjectFileIndex fileIndex = ProjectFileIndex.SERVICE.getInstance(project);
      while (dir != null && fileIndex.getContentRootForFile(dir, false) != null) {
        VirtualFile modules = dir.findChild("node_modules");
        // Only an existing, valid directory named node_modules is collected.
        if (modules != null && modules.isDirectory() && modules.isValid()) {
          result.add(modules);
        }
        dir = dir.getParent();
      }
      return result;
    }
  }
}
