/*
 * Turns the resolve results for a reference node into ES6 import quick fixes, keyed by the PSI
 * element each fix should be offered on. findFixes gets candidate module descriptors from the base
 * class and drops candidates that sit in test or example folders inside node_modules. It wraps
 * each remaining candidate in an ImportES6ModuleFix that uses the file's configured quote style.
 * When the reference has a parent reference, a second set of fixes is registered on that parent,
 * each importing the parent name as a tail of the same module.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SmartPointerManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ES6ModulesSuggester extends NodeJsModulesSuggesterBase {
  public ES6ModulesSuggester(@NotNull ModuleReferenceInfo moduleReferenceInfo, @NotNull PsiElement node) {
    super(moduleReferenceInfo, node);
  }

  @Override
  @NotNull
  public MultiMap<PsiElement, LocalQuickFix> findFixes(@NotNull ResolveResult[] resolveResults) {
    List<JSModuleFixDescriptor> fixDescriptors = find(resolveResults, false);
    if (fixDescriptors.isEmpty()) return MultiMap.empty();

    // A candidate is kept unless its path has node_modules followed later by test or examples,
    // because the search starts at the node_modules index; e.g. /app/node_modules/lib/test/x.js is
    // dropped, while /app/src/test/x.js is kept.
    fixDescriptors = ContainerUtil.filter(fixDescriptors, descriptor -> {
      String fromPath = descriptor.getFromPath();
      int idx = fromPath.indexOf("node_modules");
      return idx < 0 || (fromPath.indexOf("test", idx) <= 0 &&
                         fromPath.indexOf("examples", idx) <= 0);
    });

    String quoteString = JSCodeStyleSettings.getQuote(myNode);
    List<LocalQuickFix> localQuickFixes = new ArrayList<>();
    MultiMap<PsiElement, LocalQuickFix> result = MultiMap.createLinked();
    int size = fixDescriptors.size();
    for (JSModuleFixDescriptor descriptor : fixDescriptors) {
      // Only a lone surviving candidate may show the auto-import hint, and only when the reference
      // info asks for one.
      boolean hint = size == 1 && myModuleReferenceInfo.needHint();
      localQuickFixes.add(new ImportES6ModuleFix(myNode, descriptor, quoteString, hint));
    }

    result.putValues(myNode, localQuickFixes);

    PsiElement parent = myModuleReferenceInfo.getParentRef();
    if (parent != null) {
      Project project = myNode.getProject();
      // The parent's list repeats the node's own fixes first, then adds variants anchored to the
      // parent whose tail is the parent name; these variants never show a hint.
      List<LocalQuickFix> secondWordList = new ArrayList<>(localQuickFixes);
      for (JSModuleFixDescriptor descriptor : fixDescriptors) {
        JSModuleFixDescriptor fixDescriptor =
          new JSModuleFixDescriptor(descriptor)
          .withTail(SmartPointerManager.getInstance(project).createSmartPsiElementPointer(parent), myModuleReferenceInfo.getParentName());
        secondWordList.add(new ImportES6ModuleFix(parent, fixDescriptor, quoteString, false));
      }
      result.putValues(parent, secondWordList);
    }
    return result;
  }
}
