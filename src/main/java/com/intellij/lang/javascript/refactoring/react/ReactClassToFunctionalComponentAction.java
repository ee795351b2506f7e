/*
 * Editor-only refactoring action that converts a React class component to a functional one,
 * handing the work to a handler created with the action. It is offered only for JSX, TypeScript
 * JSX or Flow files, and only when the caret lies in a class the handler accepts.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.actions.BaseRefactoringAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactClassToFunctionalComponentAction extends BaseRefactoringAction
{
	/**
	 * The same handler instance answers availability checks and also runs the refactoring.
	 */
	private final ReactClassToFunctionalComponentHandler myHandler = new ReactClassToFunctionalComponentHandler();

	public ReactClassToFunctionalComponentAction()
	{
		getTemplatePresentation().setText(ReactClassToFunctionalComponentHandler.REFACTORING_TITLE);
	}

	@Override
	protected boolean isAvailableInEditorOnly()
	{
		return true;
	}

	/**
	 * Always false, so selections made outside the editor, such as in a project tree, never enable
	 * the action.
	 */
	@Override
	protected boolean isEnabledOnElements(@NotNull final PsiElement[] elements)
	{
		return false;
	}

	@Nullable
	@Override
	protected RefactoringActionHandler getHandler(@NotNull final DataContext dataContext)
	{
		return myHandler;
	}

	@Override
	protected boolean isAvailableOnElementInEditorAndFile(@NotNull final PsiElement element,
	                                                      @NotNull final Editor editor,
	                                                      @NotNull final PsiFile file,
	                                                      @NotNull final DataContext context)
	{
		// The lookup is not strict, so a caret element that is itself a class counts; otherwise
		// the nearest enclosing class is checked, even when classes are nested.
		final JSClass clazz = PsiTreeUtil.getParentOfType(element, JSClass.class, false);
		return clazz != null && myHandler.isAvailable(clazz);
	}

	@Override
	protected boolean isAvailableForLanguage(final Language language)
	{
		return language == JavaScriptSupportLoader.JSX_HARMONY
				|| language == JavaScriptSupportLoader.TYPESCRIPT_JSX
				|| language == JavaScriptSupportLoader.FLOW_JS;
	}
}
