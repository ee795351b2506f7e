/*
 * Represents a TypeScript variable declaration and works out its type, name, scope and access.
 * calculateType first asks calculateDeclarationTypeStubSafe, which uses only data that can come
 * from a stub: the type annotation, an object-literal initializer or a destructuring context. If
 * that yields nothing, calculateType reads the full initializer. Literal constants keep their own
 * type for const and get their apparent type otherwise, and any other initializer is typed by its
 * widened typeof. Name and namespace queries read the green stub when one exists and otherwise
 * walk the tree.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptVariableImpl extends JSVariableImpl<JSVariableStub<JSVariable>, JSVariable> implements TypeScriptVariable
{

	public TypeScriptVariableImpl(ASTNode node)
	{
		super(node);
	}

	public TypeScriptVariableImpl(JSVariableStub<JSVariable> stub, JSStubElementType<JSVariableStub<JSVariable>, JSVariable> signature)
	{
		super(stub, signature);
	}

	@Override
	public JSType calculateDeclarationTypeStubSafe()
	{
		// An explicit type annotation wins outright; only when it is absent is the initializer or
		// context consulted.
		JSType result = TypeScriptPsiUtil.getTypeFromDeclaration(this);
		if(result != null)
		{
			return result;
		}
		final JSExpression initializer = getInitializerOrStub();
		// getInitializerOrStub lets an object literal be typed without loading the tree, as the
		// widened typeof of that literal.
		if(initializer instanceof JSObjectLiteralExpression)
		{
			return new JSWidenType(new JSPsiBasedTypeOfType(JSTypeSourceFactory.createTypeSource(this, true), initializer, false));
		}
		final PsiElement parent = getContext();
		// Inside a destructuring pattern the type is derived from the pattern itself rather than
		// from an initializer.
		if(JSDestructuringUtil.isDestructuring(parent))
		{
			return new JSDestructuringTypeImpl(this);
		}
		// Returning null here hands the decision to calculateType, which may then load the full
		// initializer.
		return null;
	}

	@Nullable
	@Override
	public final JSType calculateType()
	{
		JSType type = calculateDeclarationTypeStubSafe();
		if(type != null)
		{
			return type;
		}
		if(hasInitializer())
		{
			JSExpression initializer = getInitializer();
			// hasInitializer can report an initializer that getInitializer cannot return, and in
			// that case no type is produced.
			if(initializer == null)
			{
				return null;
			}
			if(initializer instanceof JSLiteralExpression)
			{
				JSType typeFromConstant = JSTypeEvaluator.getTypeFromConstant(initializer);
				if(typeFromConstant != null)
				{
					// A const keeps the literal's constant type, while let or var declared as `x =
					// 1` gets the apparent type of that constant type, so later assignments of
					// other values still fit.
					return isConst() ? typeFromConstant : JSTypeUtils.getApparentType(typeFromConstant);
				}
			}
			// Any non-literal initializer, or a literal with no constant type, is typed as the
			// widened typeof of the expression.
			return JSTypeofTypeImpl.typeOfTypeWithWidening(initializer, JSTypeSourceFactory.createTypeSource(this, true));
		}
		return null;
	}

	@Override
	public boolean isLocal()
	{
		// Local means nested in a function, found through stub or PSI parents, or block-scoped and
		// lying within a block statement.
		return PsiTreeUtil.getStubOrPsiParentOfType(this, JSFunction.class) != null ||
				(hasBlockScope() && PsiTreeUtil.getContextOfType(this, JSBlockStatement.class) != null);
	}

	@Override
	public TypeScriptType getTypeElement()
	{
		return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
	}

	@Nullable
	@Override
	protected String doGetName()
	{
		// The green stub's name avoids parsing the tree when the element was loaded from the
		// index.
		final JSVariableStub stub = (JSVariableStub) getGreenStub();
		if(stub != null)
		{
			return stub.getName();
		}
		String name = TypeScriptPsiUtil.getNameFromIdentifier(findNameIdentifier());
		if(name != null)
		{
			return name;
		}
		ASTNode nameNode = JSPsiImplUtils.getComputedNameOfVariable(getNode(), false);
		// The computed-name flag is passed on so the final name is built differently for a
		// computed name than for a plain fallback identifier.
		final boolean computedName = nameNode != null;
		if(nameNode == null)
		{
			nameNode = JSPsiImplUtils.findFallbackNameIdentifierOfVariable(getNode().getFirstChildNode());
		}
		return getResultNameFromNameNode(nameNode, computedName);
	}

	@Override
	protected boolean useLocalSearchScope(@Nullable PsiElement declarationScope)
	{
		// A declaration scoped by a TypeScript module is searched beyond a local scope, even when
		// the base class would restrict it.
		return super.useLocalSearchScope(declarationScope) &&
				!(declarationScope instanceof TypeScriptModule);
	}

	@NotNull
	@Override
	protected  JSAttributeList.AccessType calcAccessType() {
		JSAttributeList list = getAttributeList();
		// Without an attribute list the variable is treated as PACKAGE_LOCAL.
		return list != null ? list.getAccessType() : JSAttributeList.AccessType.PACKAGE_LOCAL;
	}

	@Override
	public boolean isNamespaceExplicitlyDeclared()
	{
		final JSVariableStub stub = (JSVariableStub) getGreenStub();
		if(stub != null)
		{
			return stub.isNamespaceExplicitlyDeclared();
		}
		// Members of a top-level container count as having an explicit namespace, in addition to
		// whatever the base class reports.
		return TypeScriptPsiUtil.isTopLevelContainerMember(this) || super.isNamespaceExplicitlyDeclared();
	}

	@Nullable
	@Override
	@Deprecated
	public String getTypeString()
	{
		JSType type = getJSType();
		return JSTypeUtils.serializeType(type);
	}

	@Override
	public boolean useTypesFromJSDoc()
	{
		// TypeScript variables take their types only from the language itself, never from JSDoc.
		return false;
	}
}
