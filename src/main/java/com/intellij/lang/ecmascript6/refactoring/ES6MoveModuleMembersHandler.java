/*
 * Connects the ES6 module member move to the platform's move refactoring. canMove and tryToMove
 * map each picked PSI element to a movable declaration and its enclosing ES6 or non-module file or
 * embedded module, rejecting read-only elements. doMove collects the qualified named elements and
 * either opens the move dialog or, in unit test mode, runs the processor at once. In that mode the
 * target and the visibility choice come from project user data keys.
 */
package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6MoveModuleMembersHandler extends MoveHandlerDelegate {
  // Used in tests to specify target module to move
  public static final Key<PsiElement> EXPLICIT_TARGET_MODULE_KEY = new Key<>("ES6MoveModuleMembersHandler.EXPLICIT_TARGET_FILE_KEY");
  // Used in tests to decide whether visibility is escalated
  public static final Key<Boolean> EXPLICIT_ESCALATE_VISIBILITY_KEY = new Key("ES6MoveModuleMembersHandler.EXPLICIT_ESCALATE_VISIBILITY_KEY");

  @Override
  public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
    // Module of the first element; each later element must be in an equivalent one.
    PsiElement firstModule = null;

    for (PsiElement element : elements) {
      PsiElement movableElement = getMovableElement(element);
      // checkReadOnlyStatus returns false when the element cannot be made writable, which vetoes
      // the whole move.
      if (movableElement != null && !CommonRefactoringUtil.checkReadOnlyStatus(element.getProject(), movableElement)) {
        return false;
      }

      // A null movable element gives a null module, so one unsupported element rejects the whole
      // set.
      PsiElement module = getModuleOrContainingFile(movableElement);
      if (module == null) {
        return false;
      }

      // all elements must come from the same module
      if (firstModule == null) {
        firstModule = module;
      }
      else if (!firstModule.isEquivalentTo(module)) {
        return false;
      }
    }

    // Also reached for an empty array, which counts as movable.
    return true;
  }

  @Nullable
  private static PsiElement getMovableElement(@Nullable PsiElement element) {
    // Nothing is movable in a dialect without import declarations.
    if (!DialectDetector.hasFeature(element, JSLanguageFeature.IMPORT_DECLARATIONS)) {
      return null;
    }

    // step back from whitespace to the preceding element
    if (element instanceof PsiWhiteSpace) {
      // Lets a caret placed just after a declaration still pick that declaration.
      element = element.getPrevSibling();
    }

    if (element instanceof JSQualifiedNamedElement || element instanceof ES6ExportDefaultAssignment) {
      return element;
    }

    // only var statements with a single variable are accepted
    if (element instanceof JSVarStatement) {
      // e.g. "const a = 1;" yields variable a, while "let a, b;" falls through to null.
      JSVariable[] variables = ((JSVarStatement)element).getVariables();
      if (variables.length == 1) {
        return variables[0];
      }
    }

    return null;
  }

  /**
   * @param element element that is or inside a qualified element, or null
   * @return module or file this element is in, or null if not in a module or file
   */
  @Nullable
  private static PsiElement getModuleOrContainingFile(@Nullable PsiElement element) {
    // Nearest enclosing JS file or embedded content, found by following the element's context
    // chain.
    PsiElement module = PsiTreeUtil.getContextOfType(element, JSFile.class, JSEmbeddedContent.class);
    return (module != null && isAcceptableFileOrModule(module)) ? module : null;
  }

  /**
   * @param element file or module
   * @return module or file is acceptable for the move refactoring
   */
  private static boolean isAcceptableFileOrModule(@Nullable PsiElement element) {
    if (element instanceof JSFile) {
      JSFile.ModuleStatus moduleStatus = ((JSFile)element).getModuleStatus();
      // Only ES6 modules and files with no module status qualify; other module kinds are rejected.
      return moduleStatus == JSFile.ModuleStatus.ES6 || moduleStatus == JSFile.ModuleStatus.NONE;
    }

    // Embedded content qualifies only when it is an embedded module.
    return ES6PsiUtil.isEmbeddedModule(element);
  }

  @Override
  public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
    super.doMove(project, elements, targetContainer, callback);
    if (elements.length == 0)
      return;

    // The source is taken from the first element alone.
    PsiElement sourceModuleOrFile = getModuleOrContainingFile(elements[0]);
    if (sourceModuleOrFile == null) {
      return;
    }
    final VirtualFile file = PsiUtilCore.getVirtualFile(sourceModuleOrFile);

    if (file == null) {
      return;
    }

    final String initialPath = StringUtil.notNullize(file.getPresentableUrl());
    // Elements that are not JSQualifiedNamedElement are left out of the preselection.
    List<JSQualifiedNamedElement> selectedElements = Arrays.stream(elements)
      .filter(el -> el instanceof JSQualifiedNamedElement)
      .map(el -> (JSQualifiedNamedElement)el)
      .collect(Collectors.toList());

    if (ApplicationManager.getApplication().isUnitTestMode()) {
      PsiElement targetModule = project.getUserData(EXPLICIT_TARGET_MODULE_KEY);
      // In tests the target key must be set, while escalation defaults to false when its key is
      // absent.
      Boolean escalateVisibility = ObjectUtils.notNull(project.getUserData(EXPLICIT_ESCALATE_VISIBILITY_KEY), Boolean.FALSE);
      assert targetModule != null;
      new ES6MoveModuleMembersProcessor(selectedElements, targetModule, sourceModuleOrFile, escalateVisibility, null).run();
    }
    else {
      ES6MoveModuleMembersDialog dialog =
        new ES6MoveModuleMembersDialog(project, initialPath, initialPath, selectedElements, sourceModuleOrFile, callback);
      dialog.show();
    }
  }

  @Override
  public boolean tryToMove(PsiElement element,
                           Project project,
                           DataContext dataContext,
                           @Nullable PsiReference reference,
                           Editor editor) {

    PsiElement movableElement = getMovableElement(element);
    PsiElement module = getModuleOrContainingFile(movableElement);

    // Same read-only veto as canMove, applied before the module is considered.
    if (movableElement != null && !CommonRefactoringUtil.checkReadOnlyStatus(project, movableElement)) {
      return false;
    }

    if (module != null) {
      // No callback is passed, so the completion step only opens the editor when that option is
      // set.
      doMove(project, new PsiElement[]{movableElement}, null, null);
      return true;
    }

    return false;
  }

  @Override
  public boolean supportsLanguage(@NotNull Language language) {
    // Accepts JavaScript and any language that is a kind of it.
    return language.isKindOf(JavascriptLanguage.INSTANCE);
  }
}
