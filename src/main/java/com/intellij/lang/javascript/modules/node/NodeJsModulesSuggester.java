/*
 * Turns unresolved references that Node.js modules could satisfy into ImportNodeJsModuleFix quick
 * fixes. It gets descriptors from the base class's find, keeps only those whose module type is
 * nodejs, and attaches them to the main node. For each tail reference it also attaches those same
 * fixes plus new ones whose descriptor carries the tail names collected so far.
 */
package com.intellij.lang.javascript.modules.node;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.JSModuleFixDescriptor;
import com.intellij.lang.javascript.modules.ModuleFixCreator;
import com.intellij.lang.javascript.modules.ModuleReferenceInfo;
import com.intellij.lang.javascript.modules.NodeJsModulesSuggesterBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SmartPointerManager;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NodeJsModulesSuggester extends NodeJsModulesSuggesterBase {

  public NodeJsModulesSuggester(@NotNull ModuleReferenceInfo moduleReferenceInfo, @NotNull PsiElement node) {
    super(moduleReferenceInfo, node);
  }

  @Override
  @NotNull
  public MultiMap<PsiElement, LocalQuickFix> findFixes(@NotNull ResolveResult[] resolveResults) {
    final List<JSModuleFixDescriptor> fixes = find(resolveResults, true);
    if (fixes.isEmpty()) {
      // Returns an empty map at once when no descriptor was found, so no fix objects are built.
      @SuppressWarnings("unchecked") final MultiMap<PsiElement, LocalQuickFix> result = MultiMap.empty();
      return result;
    }
    // A linked map keeps insertion order, so the main node's fixes come before those of the tail
    // references.
    MultiMap<PsiElement, LocalQuickFix> result = MultiMap.createLinked();

    // Read once from the main node's code style and shared by every fix created below.
    final String quote = JSCodeStyleSettings.getQuote(myNode);

    final List<LocalQuickFix> quickFixes = new ArrayList<>();

    for (final JSModuleFixDescriptor fixDescriptor : fixes) {
      if (ModuleFixCreator.ModuleType.nodejs.equals(fixDescriptor.getModuleType())) {
        quickFixes.add(new ImportNodeJsModuleFix(myNode, fixDescriptor, quote));
      }
    }
    result.putValues(myNode, quickFixes);

    List<JSReferenceExpression> tails = myModuleReferenceInfo.getTailRefs();
    if (!tails.isEmpty()) {
      final Project project = myNode.getProject();
      // Grows across iterations: with tail references named x and y, the first gets the tail ["x"]
      // and the second gets ["x","y"].
      List<String> tail = new ArrayList<>();
      for (final JSReferenceExpression aTailRef : tails) {
        // Each tail reference starts from a copy of the main node's fixes, so those fixes appear
        // in every entry.
        List<LocalQuickFix> tailFixes = new ArrayList<>(quickFixes);
        tail.add(aTailRef.getReferenceName());
        for (JSModuleFixDescriptor fixDescriptor : fixes) {
          if (ModuleFixCreator.ModuleType.nodejs.equals(fixDescriptor.getModuleType())) {
            // Copies the descriptor before adding the tail, so the descriptors in fixes and the
            // fixes already created keep no tail; a smart pointer tracks the tail reference as the
            // code changes.
            fixDescriptor = new JSModuleFixDescriptor(fixDescriptor)
              .withTail(SmartPointerManager.getInstance(project).createSmartPsiElementPointer(aTailRef), ArrayUtilRt.toStringArray(tail));
            tailFixes.add(new ImportNodeJsModuleFix(aTailRef, fixDescriptor, quote));
          }
        }
        result.putValues(aTailRef, tailFixes);
      }
    }

    return result;
  }
}
