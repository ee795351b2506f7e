/*
 * Represents one destructuring declaration, pairing a pattern (an array or object container) with
 * an optional initializer and type annotation. Name resolution is handed to the contained pattern.
 * Initializer queries use stub data when a stub is present and the AST otherwise. getJSType
 * prefers an explicit annotation and falls back to a typeof of the initializer only in TypeScript.
 * Deletion first lets the enclosing variable statement deal with it, and otherwise trims the
 * surrounding destructuring pattern.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringElementStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringElementImpl<StubT extends JSDestructuringElementStubImpl<?>> extends JSStubElementImpl<StubT> implements JSDestructuringElement, StubBasedPsiElement<StubT>
{
	public JSDestructuringElementImpl(ASTNode node)
	{
		super(node);
	}

	public JSDestructuringElementImpl(StubT stub, IStubElementType elementType)
	{
		super(stub, elementType);
	}

	@Override
	public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place)
	{
		// Only the first destructuring container child is consulted; when there is none, returning
		// true tells the processor to keep searching outer scopes.
		final JSDestructuringContainer destructuringContainer = PsiTreeUtil.getChildOfType(this, JSDestructuringContainer.class);
		if(destructuringContainer != null)
		{
			return destructuringContainer.processDeclarations(processor, state, lastParent, place);
		}

		return true;
	}

	@Override
	public void accept(@NotNull PsiElementVisitor visitor)
	{
		if(visitor instanceof JSElementVisitor)
		{
			((JSElementVisitor) visitor).visitJSDestructuringElement(this);
		}
		else
		{
			visitor.visitElement(this);
		}
	}

	@Override
	public JSDestructuringContainer getTarget()
	{
		// Matching by the DESTRUCTURING_CONTAINERS element types also works on stubs; a matching
		// child that is not a container yields null.
		final PsiElement child = JSStubBasedPsiTreeUtil.getStubOrPsiChild(this, JSElementTypes.DESTRUCTURING_CONTAINERS);
		return child instanceof JSDestructuringContainer ? (JSDestructuringContainer) child : null;
	}
	
	@Override
	public JSExpression getInitializer()
	{
		// Always reads the AST node, so it forces the tree to load even when a stub exists.
		return JSPsiImplUtils.getInitializer(getNode());
	}

	@Override
	@Nullable
	public JSExpression getInitializerOrStub()
	{
		// With a stub present, the initializer is found among the child stubs by expression
		// element type, and its PSI is obtained from that stub instead of from the AST.
		final StubT stub = getStub();
		if(stub != null)
		{
			// A stub that records no initializer short-circuits to null without searching the
			// child stubs.
			if(stub.hasOwnInitializer() != true)
				return null;

			final StubElement initializerStub = StubTreeUtil.findChildStubByType(stub, JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
			return initializerStub != null ? (JSExpression) initializerStub.getPsi() : null;
		}
		return getInitializer();
	}

	@Override
	public boolean hasOwnInitializer()
	{
		// Uses the flag stored in the stub when one is available, so the AST is not consulted;
		// otherwise it tests the parsed initializer.
		final StubT stub = getGreenStub();
		if(stub != null)
		{
			return stub.hasOwnInitializer();
		}
		return getInitializer() != null;
	}

	@Override
	@Nullable
	public JSType getJSType()
	{
		// An explicit annotation wins over inference: for const [a, b]: [number, string] = pair,
		// the annotated tuple type is returned and pair is never inspected.
		final JSTypeDeclaration element = getTypeElement();
		if(element != null)
		{
			return element.getJSType();
		}

		final JSType jsType = buildTypeFromInitializer();
		if(jsType != null)
		{
			return jsType;
		}

		return null;
	}

	@Nullable
	protected JSType buildTypeFromInitializer()
	{
		// Only TypeScript infers a type from the initializer, so in other dialects getJSType
		// returns null when there is no annotation.
		if(DialectDetector.isTypeScript(this))
		{
			// The inferred type wraps the initializer expression in a typeof type, with this
			// element recorded as the type source.
			final JSExpression initializer = hasInitializer() ? getInitializer() : null;
			if(initializer != null)
				return new JSTypeofTypeImpl(initializer, JSTypeSourceFactory.createTypeSource(this, true));
		}
		return null;
	}

	@Nullable
	@Override
	public JSTypeDeclaration getTypeElement()
	{
		return JSPsiImplUtils.getTypeElementFromDeclaration(this);
	}

	@Override
	public void delete() throws IncorrectOperationException
	{
		// When the enclosing variable statement takes care of removing this child, nothing more is
		// done here.
		if(JSVarStatementBase.handleChildDeletion(this))
			return;

		final PsiElement parent = getParent();
		// Inside an array pattern only this item is removed and the other entries stay; any other
		// destructuring parent is deleted as a whole; with a non-destructuring parent nothing
		// happens.
		if(JSDestructuringUtil.isDestructuring(parent))
		{
			if(parent instanceof JSDestructuringArray)
			{
				JSVariableBaseImpl.removeDestructuringArrayItem((JSDestructuringArray) parent, this);
			}
			else
			{
				parent.delete();
			}
		}
	}
}
