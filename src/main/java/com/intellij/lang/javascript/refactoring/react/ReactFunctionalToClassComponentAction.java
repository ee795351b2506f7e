/*
 * Editor-only refactoring action that converts a React functional component into a class
 * component, for JSX, TypeScript JSX or Flow files. At the caret it finds the declaration that
 * names the component and lets its handler decide whether the refactoring applies. The handler
 * created with the action also runs the refactoring.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.actions.BaseRefactoringAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactFunctionalToClassComponentAction extends BaseRefactoringAction
{
	private final ReactFunctionalToClassComponentHandler myHandler = new ReactFunctionalToClassComponentHandler();

	public ReactFunctionalToClassComponentAction()
	{
		getTemplatePresentation().setText(ReactFunctionalToClassComponentHandler.REFACTORING_TITLE);
	}

	@Override
	protected boolean isAvailableInEditorOnly()
	{
		return true;
	}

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
		final JSNamedElement named = getParentDeclaration(element);
		// The action passes true as the second argument, whereas the intention passes false for
		// the same check.
		return named != null && myHandler.isAvailable(named, true);
	}

	@Nullable
	static JSNamedElement getParentDeclaration(@Nullable PsiElement element) {
		final JSFunction function = PsiTreeUtil.getParentOfType(element, JSFunction.class, false);
		if (function != null) {
			if (function instanceof JSFunctionExpression) {
				final JSQualifiedNamedElement qualifiedNamedElement = ((JSFunctionExpression) function).getElementAssignedTo();
				if (qualifiedNamedElement != null) {
					return qualifiedNamedElement;
				}
			}

			return function;
		} else {
			return PsiTreeUtil.getParentOfType(element, JSNamedElement.class, false);
		}

	}

	@Override
	protected boolean isAvailableForLanguage(final Language language)
	{
		return language == JavaScriptSupportLoader.JSX_HARMONY
				|| language == JavaScriptSupportLoader.TYPESCRIPT_JSX
				|| language == JavaScriptSupportLoader.FLOW_JS;
	}
}
