/*
 * Intention version of the functional-to-class React conversion. The JSX dialect is checked on the
 * caret element before any declaration search. Availability and invocation both derive the
 * declaration through the same lookup. It does not start inside a write action and asks for the
 * current file to be made writable.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactFunctionalToClassComponentIntention extends JavaScriptIntention
{
	private final ReactFunctionalToClassComponentHandler myHandler = new ReactFunctionalToClassComponentHandler();

	@Override
	public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element)
	{
		if (!super.isAvailable(project, editor, element) || !DialectDetector.isJSX(element))
		{
			return false;
		}

		final JSNamedElement declaration = findDeclaration(element);
		// False is passed as the second argument here, where the menu action passes true.
		return declaration != null && myHandler.isAvailable(declaration, false);
	}

	@Nullable
	private static JSNamedElement findDeclaration(final PsiElement element) {
		final JSFunction function = findParentNamedElement(element, JSFunction.class);
		if (function != null) {
			if (function instanceof JSFunctionExpression) {
				final JSQualifiedNamedElement qualifiedNamedElement = ((JSFunctionExpression) function).getElementAssignedTo();
				if (qualifiedNamedElement != null) {
					return qualifiedNamedElement;
				}
			}

			return function;
		} else {
			return findParentVariable(element, JSFieldVariable.class);
		}
	}

	@Override
	public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element)
			throws IncorrectOperationException
	{
		// The declaration is looked up again from the element rather than kept from the
		// availability check. Both calls run the same lookup, so the results agree while the tree
		// is unchanged.
		myHandler.invoke(project, editor, findDeclaration(element));
	}

	@Override
	public boolean startInWriteAction()
	{
		return false;
	}

	@Nullable
	@Override
	public PsiElement getElementToMakeWritable(@NotNull final PsiFile currentFile)
	{
		return currentFile;
	}

	@Override
	@Nls(capitalization = Nls.Capitalization.Sentence)
	@NotNull
	public String getFamilyName()
	{
		return JSBundle.message("refactoring.react.function.to.class.intention.title");
	}

	@Override
	@NotNull
	public String getText()
	{
		return getFamilyName();
	}
}
