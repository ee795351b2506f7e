/*
 * Reports global JavaScript symbols that nothing uses, but only in batch runs; on-the-fly runs get
 * a visitor that does nothing and skip the final step. During the visit, a collector gathers
 * candidate elements into a set stored in the session under a private key. inspectionFinished
 * reads that set back, asks the unused-symbols pass which candidates are unused, and registers a
 * problem for each descriptor it builds. The class also offers a search-scope filter that drops
 * probable library files, and an options panel with two checkboxes.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.PairedUnfairLocalInspectionTool;
import com.intellij.codeInspection.ui.MultipleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.inspections.unusedsymbols.JSUnusedGlobalCandidatesCollector;
import com.intellij.lang.javascript.inspections.unusedsymbols.JSUnusedGlobalSymbolsPass;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;

import gnu.trove.THashSet;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class JSUnusedGlobalSymbolsInspection extends JSInspection implements PairedUnfairLocalInspectionTool {
  public static final String SHORT_NAME = calcShortNameFromClass(JSUnusedGlobalSymbolsInspection.class);
  
  /**
   * The options panel binds to this field and the next one by their name strings, so renaming
   * either field means updating the string in createOptionsPanel.
   */
  public boolean myReportUnusedDefinitions;
  public boolean myReportUnusedProperties;

  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("js.unused.global.symbol.inspection.name");
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    // Returning a no-op visitor here, together with the early return in inspectionFinished, means
    // on-the-fly runs produce no results from this inspection.
    if (myOnTheFly) {
      return JSElementVisitor.NOP_ELEMENT_VISITOR;
    } else {
      // The collector fills this set while the file is visited, and inspectionFinished reads it
      // back through the session key; being a set, it holds each element once.
      final Set<PsiElement> candidates = new THashSet<PsiElement>();
      session.putUserData(
        CANDIDATE_ELEMENTS_KEY,
        candidates
      );
      return new JSUnusedGlobalCandidatesCollector(
        candidates,
        JSUnusedGlobalSymbolsInspection.this
      );
    }
  }

  @NotNull
  @Override
  public String getInspectionForBatchShortName() {
    return getShortName();
  }

  @Override
  public void inspectionFinished(@NotNull final LocalInspectionToolSession session, @NotNull final ProblemsHolder problemsHolder) {
    // Matches the on-the-fly branch of createVisitor, which stores no candidate set.
    if (myOnTheFly ) return;
    // Filled by searchForUnusedSymbols with the candidates it finds unused.
    Queue<PsiElement> unusedSymbols = new ConcurrentLinkedQueue<PsiElement>();
    final Set<PsiElement> psiElements = session.getUserData(CANDIDATE_ELEMENTS_KEY);
    // Null when no candidate set was stored for this session; the method then reports nothing.
    if (psiElements == null) return;
    JSUnusedGlobalSymbolsPass.searchForUnusedSymbols(
      session.getFile(),
      psiElements,
      unusedSymbols
    );

    for (PsiElement candidate : unusedSymbols) {
      // A null descriptor means this candidate gets no problem.
      final JSUnusedGlobalSymbolsPass.JSUnusedSymbolProblemDescriptor descriptor = JSUnusedGlobalSymbolsPass.registerProblem(candidate);
      if (descriptor != null) {
        TextRange range = descriptor.myRange;
        if (range != null) {
          // The descriptor range is shifted by the identifier's start offset to make it relative
          // to the identifier; for example, 120..125 with the identifier starting at 120 becomes
          // 0..5. A null range is passed through unchanged.
          range = range.shiftLeft(descriptor.myIdentifier.getTextRange().getStartOffset());
        }
        problemsHolder.registerProblem(descriptor.myIdentifier, range, descriptor.myMessage, descriptor.myFixes);
      }

    }
  }


  /**
   * Shared by createVisitor, which stores the candidate set, and inspectionFinished, which reads
   * it.
   */
  private static final Key<Set<PsiElement>> CANDIDATE_ELEMENTS_KEY = Key.create("js.unused.global.symbols.candidates");
  
  @NotNull
  public static GlobalSearchScope skipLibraryFiles(@NotNull Project project, @NotNull GlobalSearchScope scope) {
    DelegatingGlobalSearchScope globalSearchScope = new DelegatingGlobalSearchScope(scope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // A file passes only if the wrapped scope contains it and it is not judged a probable
        // library file; the scope check runs first and can short-circuit the library check.
        if (!super.contains(file)) return false;
        return !JSLibraryUtil.isProbableLibraryFile(file, project);
      }
    };
    return globalSearchScope;
  }

  @Override
  public JComponent createOptionsPanel() {
    // Each checkbox toggles the boolean field named by its second argument on this inspection.
    MultipleCheckboxOptionsPanel panel = new MultipleCheckboxOptionsPanel(this);
    panel.addCheckbox(
      JSBundle.message("javascript.report.unused.properties"),
      "myReportUnusedProperties"
    );
    panel.addCheckbox(
      JSBundle.message("javascript.report.unused.definitions"),
      "myReportUnusedDefinitions"
    );
    return panel;
  }
}
