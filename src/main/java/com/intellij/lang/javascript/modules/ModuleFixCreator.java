/*
 * Collects module-import fix descriptors for one unresolved reference, filtering and
 * de-duplicating them as they are added. A caller feeds candidates through addFix, may add
 * package-name variants through addShortModulesFor, and then reads the result from
 * getFixDescriptors or isEmpty. A candidate coming from a predefined file clears the list and sets
 * a flag that makes every later addFix call return at once; isNoFixesShouldBeSuggested reports
 * that flag.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ModuleFixCreator {

  @NotNull
  private final List<JSModuleFixDescriptor> myFixDescriptors;
  @NotNull
  private final Set<VirtualFile> myPredefinedFiles;
  @NotNull
  private final ModuleReferenceInfo myModuleReferenceInfo;

  /**
   * Once addFix sets this it is never reset, so the instance accepts no more candidates through
   * addFix.
   */
  private boolean myNoFixesShouldBeSuggested;
  @NotNull
  private final GlobalSearchScope myScope;

  public ModuleFixCreator(@NotNull Project project,
                          @NotNull Set<VirtualFile> predefinedFiles,
                          @NotNull ModuleReferenceInfo moduleReferenceInfo) {
    myPredefinedFiles = predefinedFiles;
    myModuleReferenceInfo = moduleReferenceInfo;
    myFixDescriptors = new ArrayList<>();
    // The all-scope covers project and library files; addFix keeps only files inside it or files
    // of the Node.js core module library.
    myScope = GlobalSearchScope.allScope(project);
  }

  public void addFix(@NotNull JSModuleFixDescriptor fixDescriptor) {
    if (myNoFixesShouldBeSuggested) return;
    VirtualFile file = fixDescriptor.getFromFile();

    // A single candidate from a predefined file throws away everything collected so far, not just
    // itself.
    if (myPredefinedFiles.contains(file)) {
      myNoFixesShouldBeSuggested = true;
      myFixDescriptors.clear();
      return;
    }

    // Duplicates are found by JSModuleFixDescriptor equality through a linear search of the list.
    if (myFixDescriptors.contains(fixDescriptor)) return;
    // The scope is built from a project in the constructor, so a project is expected here for the
    // core-library lookup.
    assert myScope.getProject() != null;
    if (!(myScope.contains(file) ||
          NodeCoreLibraryManager.getInstance(myScope.getProject()).isCoreModuleLibraryFile(file))) return;
    myFixDescriptors.add(fixDescriptor);
  }

  /**
   * True only when the element sits in a valid file that is one of the predefined files, is a
   * JSQualifiedNamedElement, and has a null namespace.
   */
  public boolean isGlobalPredefinedElement(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file != null &&
           file.isValid() &&
           myPredefinedFiles.contains(file.getVirtualFile()) &&
           element instanceof JSQualifiedNamedElement && ((JSQualifiedNamedElement)element).getNamespace() == null;
  }

  public boolean isNoFixesShouldBeSuggested() {
    return myNoFixesShouldBeSuggested;
  }

  /**
   * add short module names (the package name) for the found library modules
   *
   * @param fixDescriptors found modules
   */
  public void addShortModulesFor(@NotNull List<JSModuleFixDescriptor> fixDescriptors) {
    if (fixDescriptors.isEmpty()) return;
    // The input is copied, and the name set starts with every input path, so a short name equal to
    // an already listed path is never added again.
    List<JSModuleFixDescriptor> currentFixDescriptors = new ArrayList<>(fixDescriptors);
    Set<String> currentModuleNames = currentFixDescriptors.stream().map(JSModuleFixDescriptor::getFromPath).collect(Collectors.toSet());
    nextDescriptor:
    for (JSModuleFixDescriptor descriptor : currentFixDescriptors) {
      // AMD descriptors never get a short-name variant.
      if (descriptor.getModuleType().equals(ModuleType.amd)) continue;
      String fromPath = descriptor.getFromPath();
      // Only bare specifiers qualify; relative, root and absolute paths are skipped. For
      // "lodash/fp/map" the first slash is at index 6, giving the short name "lodash".
      if (!(fromPath.startsWith(".") || fromPath.startsWith("/") || FileUtil.isAbsolute(fromPath))) {
        int slash = fromPath.indexOf('/');
        String shortName = slash > 0 ? fromPath.substring(0, slash) : fromPath;
        // The short name is skipped if already present, empty, or equal to "react" in any letter
        // case.
        if (currentModuleNames.contains(shortName) || shortName.isEmpty() ||
            "react".equalsIgnoreCase(shortName)) {
          continue nextDescriptor;
        }
        VirtualFile vFile = descriptor.getFromFile();

        // A file outside any node_modules package folder has no package entry point, so it gets no
        // variant.
        VirtualFile libModuleRoot = JSLibraryUtil.getLibraryFolder(vFile, "node_modules");
        if (libModuleRoot == null) continue;
        Pair<Boolean, NodeModuleSearchUtil.ModuleMainFiles> res = NodeModuleSearchUtil.findMainModuleInPackage(libModuleRoot);
        final NodeModuleSearchUtil.ModuleMainFiles mainFiles = res.getSecond();
        VirtualFile selectedMainFile = mainFiles.getMain();
        // The package main file is kept when it is the descriptor's own file; otherwise the jsnext
        // main entry is preferred when the package declares one.
        if (!vFile.equals(selectedMainFile) && mainFiles.getJsNextMain() != null) {
          selectedMainFile = mainFiles.getJsNextMain();
        }
        if (selectedMainFile == null) continue;

        // Recording the name here stops later descriptors from the same package from adding a
        // second variant.
        currentModuleNames.add(shortName);
        final JSModuleFixDescriptor fix;
        // Without a parent name the import name falls back in turn to the first exports word, then
        // the first tail element, then the first word in the file; with a parent name it stays
        // null.
        if (myModuleReferenceInfo.getParentName() == null) {
          String name = descriptor.getFirstWordInExportsName();
          if (name == null) {
            name = (descriptor.getTail() != null && descriptor.getTail().length > 0) ? descriptor.getTail()[0] : null;
          }
          if (name == null) {
            name = descriptor.getFirstWordInFile();
          }
          fix = new JSModuleFixDescriptor(descriptor.getModuleType(), shortName, selectedMainFile, descriptor.getFirstWordInFile(), name);
        }
        else {
          fix = new JSModuleFixDescriptor(descriptor.getModuleType(), shortName, selectedMainFile, descriptor.getFirstWordInFile(), null);
        }

        // Added straight to the list, so the predefined-file and scope checks of addFix do not
        // apply to these variants.
        myFixDescriptors.add(fix);
      }
    }
  }

  @NotNull
  public List<JSModuleFixDescriptor> getFixDescriptors() {
    // The live internal list is returned, so changes by the caller affect this creator.
    return myFixDescriptors;
  }

  public boolean isEmpty() {
    return myFixDescriptors.isEmpty();
  }

  public enum ModuleType {
    nodejs, es6, amd
  }
}
