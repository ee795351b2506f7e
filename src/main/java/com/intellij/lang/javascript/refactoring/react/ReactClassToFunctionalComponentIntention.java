/*
 * Intention version of the class-to-functional React conversion, using its own instance of the
 * handler the menu action uses. It is offered when the caret is in a named class that is in a JSX
 * dialect and that the handler accepts. It does not start inside a write action and asks for the
 * current file to be made writable.
 */
package com.intellij.lang.javascript.refactoring.react;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactClassToFunctionalComponentIntention extends JavaScriptIntention
{
	private final ReactClassToFunctionalComponentHandler myHandler = new ReactClassToFunctionalComponentHandler();

	@Override
	public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element)
	{
		if (!super.isAvailable(project, editor, element))
		{
			return false;
		}

		final JSClass clazz = findParentNamedElement(element, JSClass.class);
		// Unlike the menu action, the JSX check is made on the class itself rather than on the
		// file language.
		return clazz != null && DialectDetector.isJSX(clazz) && myHandler.isAvailable(clazz);
	}

	@Override
	public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element)
			throws IncorrectOperationException
	{
		// Only the containing file is passed on; the class found during the availability check is
		// not reused here.
		myHandler.invoke(project, editor, element.getContainingFile());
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
		return JSBundle.message("refactoring.react.class.to.functional.intention.title");
	}

	@Override
	@NotNull
	public String getText()
	{
		return getFamilyName();
	}
}
