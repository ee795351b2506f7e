/*
 * Offers an intention on an ES6 import's from clause that switches it to another module path
 * supplying the same imported symbols. isAvailable checks that the clause resolves to a single JS
 * file, gathers the symbols the import resolves to, and asks getModuleInfos for at most two
 * candidates so it can show a specific or a generic title. invoke recomputes the full candidate
 * list and either rewrites the clause at once or lets the user pick from a popup. In both cases
 * the rewrite runs through ES6ReplaceImportFromClauseFix inside a write action.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.lang.ecmascript6.intentions.ES6ReplaceImportFromClauseFix;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfigurationImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.components.JBList;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JList;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ES6ChangeImportIntention extends JavaScriptIntention {

  /**
   * The first element is handed to the path builder, which lists module names for its file. Each
   * name passes through the processor below, which rejects invalid names and the current path. It
   * keeps a name only if its resolved file also provides every other element. Results are cached
   * per resolved file in checkedFiles, so each file is scanned once however many names map to it.
   * An empty collection returns an empty list at once.
   */
  @NotNull
  public static List<JSModuleNameInfo> getModuleInfos(@NotNull ES6ImportDeclaration declaration,
                                                      @NotNull ES6FromClause clause,
                                                      Collection<? extends JSQualifiedNamedElement> elements,
                                                      boolean stopIfMoreThanOne) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSQualifiedNamedElement firstItem = ContainerUtil.getFirstItem(elements);
    if (firstItem == null) return ContainerUtil.emptyList();
    List<JSModuleNameInfo> infos = new ArrayList<>();
    Map<VirtualFile, Boolean> checkedFiles = new HashMap<>();
    // The clause text may be null or quoted, so it is made non-null and unquoted before being
    // compared with the builder's bare module names.
    String importText = JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(clause.getReferenceText()));
    // Keeps only alternative module names whose resolved file provides every imported symbol
    Processor<JSModuleNameInfo> processor = info -> {
      if (!info.isValid()) return true;
      if (StringUtil.equals(importText, info.getModuleName())) return true;

      boolean allIncluded = true;
      VirtualFile resolvedFile = info.getResolvedFile();
      Boolean value = checkedFiles.get(resolvedFile);
      if (value == null) {
        for (JSQualifiedNamedElement element: elements) {
          // The builder is configured from the first item, so only the remaining elements are
          // checked against the candidate file.
          if (element != firstItem) {
            if (!ES6CreateImportUtil.checkSymbolInFile(element.getProject(), resolvedFile, element, declaration.getContainingFile())) {
              allIncluded = false;
            }
          }
        }
        checkedFiles.put(resolvedFile, allIncluded);
      }
      else if (Boolean.FALSE.equals(value)) {
        return true;
      }

      if (allIncluded) {
        infos.add(info);
      }

      // Returning false stops the builder; with stopIfMoreThanOne the second accepted name makes
      // the size 2 and ends the search, which is enough to tell none, one or many apart.
      return !stopIfMoreThanOne || infos.size() <= 1;
    };

    VirtualFile originalFile = PsiUtilCore.getVirtualFile(firstItem);
    // Without a virtual file for the first item no builder can be made, and the still-empty list
    // is returned.
    if (originalFile == null) return infos;
    JSImportPathBuilder
      .createBuilder(new JSImportPathConfigurationImpl(declaration, firstItem, originalFile, true))
      .processModuleNames(processor);
    return infos;
  }

  /**
   * Gathers every valid target of the named specifiers plus the qualified elements each imported
   * binding refers to. The HashSet drops duplicates when several entries resolve to the same
   * element.
   */
  private static Collection<JSQualifiedNamedElement> getResolvedElements(@NotNull ES6ImportDeclaration declaration) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Collection<JSQualifiedNamedElement> resolvedElements = new HashSet<>();
    for (ES6ImportSpecifier specifier: declaration.getImportSpecifiers()) {
      for (ResolveResult result: specifier.multiResolve(false)) {
        if (result.isValidResult()) {
          PsiElement element = result.getElement();
          if (element instanceof JSQualifiedNamedElement) {
            resolvedElements.add((JSQualifiedNamedElement)element);
          }
        }
      }
    }
    for (ES6ImportedBinding binding: declaration.getImportedBindings()) {
      Collection<JSQualifiedNamedElement> elements = binding.findReferencedElements().stream()
        .filter(el -> el instanceof JSQualifiedNamedElement)
        .map(el -> (JSQualifiedNamedElement)el)
        .collect(Collectors.toList());
      resolvedElements.addAll(elements);
    }
    return resolvedElements;
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("ts.change.import.action.family.name");
  }

  @Override
  public void invoke(@NotNull final Project project, Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    ES6ImportDeclaration importDeclaration = PsiTreeUtil.getParentOfType(element, ES6ImportDeclaration.class);
    if (importDeclaration == null) {
      return;
    }
    ES6FromClause clause = importDeclaration.getFromClause();
    if (clause == null) {
      return;
    }
    // Nothing computed in isAvailable is kept, so the symbols and candidates are resolved again
    // here, this time without the limit of two.
    Collection<JSQualifiedNamedElement> elements = getResolvedElements(importDeclaration);
    final List<JSModuleNameInfo> infos = getModuleInfos(importDeclaration, clause, elements, false);
    if (infos.isEmpty()) {
      return;
    }

    // In unit-test mode the first candidate is applied directly, so no popup is shown.
    if (infos.size() == 1 || ApplicationManager.getApplication().isUnitTestMode()) {
      JSModuleNameInfo info = infos.get(0);
      WriteAction.run(() -> {
        ES6ReplaceImportFromClauseFix.changeImportFromText(clause, info.getModuleName());
      });
    }
    else {
      final JList<JSModuleNameInfo> list = new JBList(infos);
      list.setFont(EditorUtil.getEditorFont());
      PopupChooserBuilder builder = new PopupChooserBuilder(list);
      builder.setTitle(JSBundle.message("ts.change.import.action.dialog.title"));
      JBPopup popup = builder
        .setItemChoosenCallback(
          () -> {
            // The callback runs after the popup closes, by which time the project may be disposed
            // or the element invalidated.
            if (project.isDisposed() || !element.isValid()) return;
            final JSModuleNameInfo info = list.getSelectedValue();
            if (info == null) return;

            Runnable toRun = () -> WriteAction.run(() -> {
              ES6ReplaceImportFromClauseFix.changeImportFromText(clause, info.getModuleName());
            });
            // Wrapping the write in a named command makes the change one undoable step.
            CommandProcessor.getInstance().executeCommand(project, toRun, JSBundle.message("ts.change.import.action.command"), null);
          })
        .createPopup();

      builder.getScrollPane().setBorder(null);
      builder.getScrollPane().setViewportBorder(null);

      // The popup is closed if indexing starts, since the listed names came from resolution that
      // may no longer hold.
      NavigationUtil.hidePopupIfDumbModeStarts(popup, project);
      popup.showInBestPositionFor(editor);
    }
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, Editor editor, @NotNull PsiElement element) {
    // The caret element is usually a leaf token inside the clause, so its parent is tested as the
    // from clause.
    if (element instanceof LeafPsiElement)  {
      element = element.getParent();
    }
    if (element instanceof ES6FromClause
      && super.isAvailable(project, editor, element)
      && DialectDetector.hasFeature(element, JSLanguageFeature.IMPORT_DECLARATIONS)) {
      // The generic title is set first and replaced below only when exactly one candidate exists.
      setText(JSBundle.message("ts.change.import.action.many.title"));
      ES6ImportDeclaration importDeclaration = PsiTreeUtil.getParentOfType(element, ES6ImportDeclaration.class);
      if (importDeclaration == null) return false;
      ES6FromClause clause = importDeclaration.getFromClause();
      if (clause == null) return false;
      Collection<PsiElement> psiElements = clause.resolveReferencedElements();
      // Only a clause that resolves to exactly one JS file is handled.
      if (psiElements.size() == 1 && ContainerUtil.getFirstItem(psiElements) instanceof JSFile) {
        Collection<JSQualifiedNamedElement> elements = getResolvedElements(importDeclaration);
        // Passing true caps the search at two accepted names. Zero hides the intention, one puts
        // that name in the title, and two keeps the generic title.
        final List<JSModuleNameInfo> infos = getModuleInfos(importDeclaration, clause, elements, true);
        if (infos.size() == 0) return false;
        if (infos.size() == 1) {
          setText(JSBundle.message("ts.change.import.action.one.title", infos.get(0).toString()));
        }
        return true;
      }
    }
    return false;
  }

  /**
   * The intention starts outside a write action so that invoke can show a popup, and each edit
   * wraps itself in WriteAction.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
