/*
 * Handles the extract-interface refactoring. When an editor is present, the editor-level invoke
 * first offers the action to each registered custom extension and stops at the first one that
 * reports itself available. If none does, it falls back to the base handler's invoke. The
 * element-array invoke needs exactly one element and resolves its class with getClass. It rejects
 * type aliases and enums with an error hint; otherwise it builds a dialog through the injected
 * factory and shows it.
 */
package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.lang.javascript.JSBundle;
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
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExtractInterfaceHandler extends BaseJSRefactoringHandler {
  public static final String REFACTORING_NAME = RefactoringBundle.message("extract.interface.title");

  private static final String CANNOT_REFACTOR_REASON = RefactoringBundle.message("error.wrong.caret.position.class");

  /**
   * The factory gets the resolved class and the original element (null when that element is not a
   * JSElement), so the caller decides which dialog appears.
   */
  private final BiFunction<? super JSClass, ? super JSElement, ? extends RefactoringDialog> myDialogFactory;

  public JSExtractInterfaceHandler(BiFunction<? super JSClass, ? super JSElement, ? extends RefactoringDialog> dialogFactory) {
    super(REFACTORING_NAME, CANNOT_REFACTOR_REASON);
    myDialogFactory = dialogFactory;
  }

  @Override
  public void invoke(final @NotNull Project project, final Editor editor, PsiFile file, DataContext dataContext) {
    // Without an editor the custom extensions are never consulted.
    if (editor != null) {
      // Extension order matters: the first handler that reports itself available takes over, and
      // later ones are skipped.
      for (JSCustomExtractInterfaceHandler customHandler : JSCustomExtractInterfaceHandler.EP_NAME.getExtensionList()) {
        if (customHandler.isAvailableOnEditorAndFile(editor, file)) {
          customHandler.invoke(editor, file);
          return;
        }
      }
    }
    super.invoke(project, editor, file, dataContext);
  }

  @Override
  public void invoke(@NotNull final Project project, PsiElement @NotNull [] elements, final DataContext dataContext) {
    // Zero or several elements end the call silently, with no hint shown.
    if (elements.length != 1) return;

    final PsiElement element = elements[0];

    final JSClass aClass = getClass(element);

    // instanceof is false for null, so these checks are safe to run before the null test below.
    if (aClass instanceof TypeScriptTypeAlias) {
      showErrorHint(project, dataContext, JSBundle.message("interface.cannot.be.extracted.from.type.alias"));
    }
    else if (aClass instanceof TypeScriptEnum) {
      showErrorHint(project, dataContext, JSBundle.message("interface.cannot.be.extracted.from.enum"));
    }
    else if (aClass != null) {
      JSElement selected = element instanceof JSElement ? (JSElement)element : null;
      final RefactoringDialog dialog = myDialogFactory.apply(aClass, selected);
      dialog.show();
    }
    else {
      // No class could be found for the element, so the generic cannot-refactor message is built
      // from the caret-position reason.
      showErrorHint(project, dataContext, RefactoringBundle.getCannotRefactorMessage(CANNOT_REFACTOR_REASON));
    }
  }

  private static void showErrorHint(@NotNull final Project project, @Nullable DataContext dataContext, final String message) {
    // The editor comes from the data context so the hint can be placed in it; a null context or a
    // missing editor gives a null editor.
    final Editor editor = dataContext != null? CommonDataKeys.EDITOR.getData(dataContext):null;
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, null);
  }
}
