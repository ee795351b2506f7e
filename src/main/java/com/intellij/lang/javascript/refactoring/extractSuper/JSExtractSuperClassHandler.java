/*
 * Handles the extract-superclass refactoring for a single selected element. It resolves the
 * element's class with the base handler's getClass. Interfaces, TypeScript type aliases, enums and
 * XML-backed classes are rejected, each with its own error hint. Any other class gets a dialog
 * from the injected factory, which is then shown. Unlike extract interface, there is no
 * editor-level override that hands the action to extensions.
 */
package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.flex.XmlBackedJSClassImpl;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.BaseJSRefactoringHandler;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExtractSuperClassHandler extends BaseJSRefactoringHandler {
  public static final String REFACTORING_NAME = RefactoringBundle.message("extract.superclass.title");

  private static final String CANNOT_REFACTOR_REASON = RefactoringBundle.message("error.wrong.caret.position.class");

  /**
   * Gets the resolved class and the original element when it is a JSElement, otherwise null, and
   * returns the dialog to show.
   */
  private final BiFunction<? super JSClass, ? super JSElement, ? extends RefactoringDialog> myDialogFactory;

  public JSExtractSuperClassHandler(BiFunction<? super JSClass, ? super JSElement, ? extends RefactoringDialog> dialogFactory) {
    super(REFACTORING_NAME, CANNOT_REFACTOR_REASON);
    myDialogFactory = dialogFactory;
  }

  @Override
  public void invoke(@NotNull final Project project, PsiElement @NotNull [] elements, final DataContext dataContext) {
    // Any element count other than one ends the call silently.
    if (elements.length != 1) return;

    final PsiElement element = elements[0];
    final JSClass aClass = getClass(element);
    if (aClass != null) {
      // The checks run in order, and the first one that matches picks the message shown.
      if (aClass.isInterface()) {
        showErrorHint(project, dataContext, RefactoringBundle.message("superclass.cannot.be.extracted.from.an.interface"));
      }
      else if (aClass instanceof TypeScriptTypeAlias) {
        showErrorHint(project, dataContext, JSBundle.message("superclass.cannot.be.extracted.from.type.alias"));
      }
      else if (aClass instanceof TypeScriptEnum) {
        showErrorHint(project, dataContext, JSBundle.message("superclass.cannot.be.extracted.from.enum"));
      }
      else if (aClass instanceof XmlBackedJSClassImpl) {
        showErrorHint(project, dataContext, JSBundle.message("superclass.cannot.be.extracted.from.mxml.component"));
      }
      else {
        JSElement selected = element instanceof JSElement ? (JSElement)element : null;
        final RefactoringDialog dialog = myDialogFactory.apply(aClass, selected);
        dialog.show();
      }
    }
    else {
      // When no class is resolved, the interface message is reused, and a null data context is
      // passed, so no editor is handed to the hint.
      showErrorHint(project, null, RefactoringBundle.message("superclass.cannot.be.extracted.from.an.interface"));
    }
  }

  private static void showErrorHint(@NotNull final Project project, @Nullable DataContext dataContext, final String message) {
    // A null data context or a missing editor key yields a null editor for the hint.
    final Editor editor = dataContext != null? CommonDataKeys.EDITOR.getData(dataContext):null;
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, null);
  }
}
