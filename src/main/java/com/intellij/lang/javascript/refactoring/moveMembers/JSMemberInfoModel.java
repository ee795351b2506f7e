/*
 * Decides which members of a JavaScript class may be picked for moving and how severe each
 * dependency problem is, extending the platform's uses-dependency model. A caller sets the target
 * class by qualified name first, and each later enablement check reads that stored class.
 */
package com.intellij.lang.javascript.refactoring.moveMembers;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.classMembers.AbstractUsesDependencyMemberInfoModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMemberInfoModel extends AbstractUsesDependencyMemberInfoModel<JSAttributeListOwner, JSClass, JSMemberInfo>
{
	/**
	 * Stays null until setTargetClassName resolves a JSClass, and goes back to null when a later
	 * name fails to resolve to one.
	 */
	@Nullable
	private JSClass myTargetClass;

	public JSMemberInfoModel(final JSClass aClass, final JSClass superClass, final boolean recursive)
	{
		super(aClass, superClass, recursive);
	}

	/**
	 * Resolves the name in project scope only, using the class resolver for the source class's
	 * dialect; myClass is cast to JSClass, so the model must be built with one.
	 */
	public void setTargetClassName(final String fqn)
	{
		final JSClassResolver resolver = JSDialectSpecificHandlersFactory.forElement((JSClass) myClass).getClassResolver();
		final PsiElement clazz = resolver.findClassByQName(fqn, GlobalSearchScope.projectScope(((JSClass) myClass).getProject()));

		myTargetClass = clazz instanceof JSClass ? ((JSClass) clazz) : null;
	}

	@Override
	public boolean isMemberEnabled(final JSMemberInfo member)
	{
		// While the target is an interface, every member is disabled; with no target, the base
		// model decides.
		if (myTargetClass != null && myTargetClass.isInterface())
		{
			return false;
		}

		return super.isMemberEnabled(member);
	}

	@Override
	protected int doCheck(@NotNull final JSMemberInfo memberInfo, final int problem)
	{
		final JSAttributeListOwner member = memberInfo.getMember();
		// static members downgrade an error (2) to a warning (1)
		if (problem == 2 && JSPsiImplUtils.hasModifier(member, JSAttributeList.ModifierType.STATIC))
		{
			return 1;
		}

		// Any problem level other than 2 on a static member passes through unchanged.
		return problem;
	}
}
