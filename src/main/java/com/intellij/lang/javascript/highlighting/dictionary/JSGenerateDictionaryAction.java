/*
 * Generates spellchecker dictionaries from the project's node_modules when the action runs. It
 * finds node_modules under the project base directory and registers the bundled TypeScript
 * external folder with a SpellCheckerDictionaryGenerator. It also registers each top-level package
 * folder, then calls generate. The generator's processFile override walks each JS file that is not
 * excluded. From each file it collects words from the names of named elements other than local
 * variables, plus the split name of the file's main module root. Its addSeenWord override filters
 * words before the base class records them.
 */
package com.intellij.lang.javascript.highlighting.dictionary;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.spellchecker.generator.SpellCheckerDictionaryGenerator;
import com.intellij.spellchecker.inspections.PlainTextSplitter;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class JSGenerateDictionaryAction extends AnAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      return;
    }
    // A project without a base path, or whose path does not resolve to a virtual file, yields a
    // null root and the action ends below.
    VirtualFile projectRoot = project.getBasePath() != null ?
      VirtualFileManager.getInstance().findFileByUrl(VfsUtilCore.pathToUrl(project.getBasePath()))
      : null;
    VirtualFile nodeModules = projectRoot != null ? projectRoot.findChild("node_modules") : null;
    // Without a node_modules folder directly under the base directory nothing is generated.
    if (nodeModules == null) {
      return;
    }
    ProjectFileIndex index = ProjectFileIndex.getInstance(project);
    SpellCheckerDictionaryGenerator generator = new SpellCheckerDictionaryGenerator(project, project.getBasePath() + "/dicts", "javascript") {
      @Override
      protected void processFile(PsiFile file, HashSet<String> seenNames) {
        // Excluded files are skipped before any parsing work, so excluded folders inside packages
        // add no words.
        if (index.isExcluded(file.getVirtualFile())) {
          return;
        }
        if (!(file instanceof JSFile)) {
          return;
        }
        file.accept(new JSRecursiveWalkingElementVisitor() {
          @Override
          public void visitElement(PsiElement element) {
            if (element instanceof JSNamedElement) {
              // Local variables are skipped so their names do not enter the dictionary, but the
              // walk still descends into every other named element.
              if (element instanceof JSVariable && ((JSVariable)element).isLocal()) {
                return;
              }
              processLeafsNames(element, seenNames);
            }
            // Recursion continues for all elements, including named ones, so nested declarations
            // are visited too.
            super.visitElement(element);
          }
        });
        // The package root's folder name is split into words, so a name made of several parts
        // contributes each part separately.
        VirtualFile root = NodeModuleUtil.findMainModuleRoot(project, file.getVirtualFile());
        if (root != null) {
          String name = root.getName();
          PlainTextSplitter.getInstance().split(name, new TextRange(0, name.length()), range -> {
            addSeenWord(seenNames, range.substring(name), JavascriptLanguage.INSTANCE);
          });
        }
      }

      @Override
      protected void addSeenWord(HashSet<String> seenNames, String word, Language language) {
        // Any word beginning with the character U+0275 is dropped before the base class sees it,
        // whether it came from an element name or a module name.
        if (word.startsWith("\u0275")) return;
        super.addSeenWord(seenNames, word, language);
      }
    };
    // The TypeScript external folder is registered under the name "javascript", alongside one
    // folder per package below.
    generator.addFolder("javascript", LocalFileSystem.getInstance().findFileByIoFile(TypeScriptUtil.getTypeScriptExternalFolderFile()));
    // Each direct child of node_modules is added under its own folder name, so every package is
    // processed separately.
    for (VirtualFile module : nodeModules.getChildren()) {
      generator.addFolder(module.getName(), module);
    }
    // generate runs only after every folder is registered.
    generator.generate();
  }
}
