/*
 * Adds word searches to reference searches so that module-style requires of files and directories
 * are found. A file that is the main file of its nearest package.json directory is searched by
 * that directory's name. A file whose name starts with "index" is searched by its own directory's
 * name. A directory is searched by its name, with its main file as the target. All work is queued
 * on the search optimizer, so the consumer is never called here, and elements that are neither
 * files nor directories are ignored.
 */
package com.intellij.javascript.nodejs.reference;

import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public class RequiredFileSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  public RequiredFileSearcher() {
    // Passing true makes the base class run processQuery inside a read action, which the PSI and
    // VFS lookups below need.
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiReference> consumer) {
    PsiElement element = queryParameters.getElementToSearch();
    if (element instanceof PsiFile) {
      VirtualFile file = ((PsiFile)element).getVirtualFile();
      if (file == null) {
        return;
      }
      String fileName = file.getName();
      VirtualFile fileDir = file.getParent();
      if (fileDir == null) {
        return;
      }
      // Files for which JSFileReference finds no implicit extension are skipped; the returned
      // value is only used for this null check.
      String explicitExtension = JSFileReference.findImplicitExtension(fileName);
      if (explicitExtension == null) {
        return;
      }

      VirtualFile packageJson = PackageJsonUtil.findUpPackageJson(fileDir);
      VirtualFile packageJsonDir = packageJson != null ? packageJson.getParent() : null;
      if (packageJsonDir != null) {
        // The package directory is loaded as an exact-path module to learn its main file, for
        // example the file named by package.json, so that requiring the directory name resolves to
        // it.
        ResolvedModuleInfo info = NodeModuleDirectorySearchProcessor.PROCESSOR.loadDirectory(null, packageJsonDir, ModuleType.EXACT_PATH, true);
        if (info != null && info.getModuleMainFile().equals(file)) {
          // The search target stays the file itself, so only word hits that resolve to this file
          // are reported as references.
          queryParameters.getOptimizer().searchWord(packageJsonDir.getName(), queryParameters.getEffectiveSearchScope(), true, element);
        }
      }

      // Skipping the package directory avoids searching the same name twice. For example, a
      // root/lib/index.js under root/package.json queues a search for "lib". The prefix check also
      // matches names such as "indexer.js".
      if (!fileDir.equals(packageJsonDir) && fileName.startsWith("index")) {
        queryParameters.getOptimizer().searchWord(fileDir.getName(), queryParameters.getEffectiveSearchScope(), true, element);
      }
    }
    else if (element instanceof PsiDirectory) {
      VirtualFile dir = ((PsiDirectory)element).getVirtualFile();
      if (!dir.isDirectory()) {
        return;
      }
      // A directory whose exact-path load yields no module info produces no search.
      ResolvedModuleInfo info = NodeModuleDirectorySearchProcessor.PROCESSOR.loadDirectory(null, dir, ModuleType.EXACT_PATH, true);
      if (info != null) {
        VirtualFile file = info.getModuleMainFile();

        PsiFile psiFile = PsiManager.getInstance(queryParameters.getProject()).findFile(file);
        if (psiFile != null) {
          // The word is the directory name, but the target is the main file's PSI, so only hits
          // that resolve to that file count.
          queryParameters.getOptimizer().searchWord(dir.getName(), queryParameters.getEffectiveSearchScope(), true, psiFile);
        }
      }
    }
  }

}
