/*
 * Reports a TypeScript declaration as not accessible when its export scope is a TypeScript module,
 * it is neither public nor exported, and the place refers to it from outside that module or
 * through a qualifier. checkImpl exits with null for a null place, for elements that cannot be
 * exported or are implicit modules, and for export scopes that are not modules. It also returns
 * null for public or exported declarations and for variables or functions that are class members.
 * Only then does it test whether the place is contained in the module.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleAccessibilityChecker extends JSAccessibilityChecker
{

	public static final TypeScriptModuleAccessibilityChecker INSTANCE = new TypeScriptModuleAccessibilityChecker();

	@SuppressWarnings("unchecked")
	private final Class[] myClasses = new Class[]{
			JSVariable.class,
			JSFunction.class,
			TypeScriptImportStatement.class,
			TypeScriptClass.class,
			TypeScriptInterface.class,
			TypeScriptEnum.class,
			TypeScriptTypeAlias.class,
			TypeScriptModule.class
	};

	@Override
	@NotNull
	protected Class<? extends JSElement> [] getSuitableClasses()
	{
		return myClasses;
	}

	@Override
	@Nullable
	protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element)
	{
		if(place == null)
		{
			return null;
		}
		// Implicit modules are excluded as elements, so only other exportable declarations go on.
		if(ES6PsiUtil.isElementCanBeExported(element) && !(element instanceof TypeScriptImplicitModule))
		{
			PsiElement parent = ES6PsiUtil.getExportScope(element);
			if(!(parent instanceof TypeScriptModule))
			{
				return null;
			}
			JSAttributeListOwner owner = (JSAttributeListOwner) element;
			JSAttributeList attributeList = owner.getAttributeList();
			// A declaration with no attribute list, a public one, or one exported by name, default
			// or assignment is visible outside its module.
			if(attributeList == null || attributeList.getAccessType() == JSAttributeList.AccessType.PUBLIC ||
					ES6ImportHandler.isExportedWithNameOrDefaultOrAssignment(owner))
			{
				return null;
			}
			// For variables and functions, the context is checked, or the context of the enclosing
			// var statement when there is one. A member of a class is not judged by module export
			// rules.
			if(element instanceof JSVariable || element instanceof JSFunction)
			{
				PsiElement elementParent = element.getContext();
				if(elementParent instanceof JSVarStatement)
				{
					elementParent = elementParent.getContext();
				}
				if(elementParent instanceof JSClass)
				{
					return null;
				}
			}

			TypeScriptModule module = (TypeScriptModule) parent;
			// A module whose export scope is an implicit module is not reported.
			if(element instanceof TypeScriptModule && module instanceof TypeScriptImplicitModule)
			{
				return null;
			}

			// Unqualified references from within the module's context tree, the module itself
			// included, see its unexported members. For example, a bare x inside namespace N gets
			// null, while N.x from the same place, or x from outside N, gets the message key.
			if(PsiTreeUtil.isContextAncestor(module, place, false) && (!(place instanceof JSReferenceExpression) ||
					((JSReferenceExpression) place).getQualifier() == null))
			{
				return null;
			}
			return "javascript.element.is.not.accessible.message";
		}
		return null;
	}

	@Override
	public boolean isAvailable(final AccessibilityProcessingHandler handler, final SinkResolveProcessor resolveProcessor)
	{
		// This check should be available only for typescript
		return resolveProcessor.getResultSink().isTypeScript();
	}
}
