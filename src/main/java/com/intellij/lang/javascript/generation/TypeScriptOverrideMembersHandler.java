/*
 * Drives the override-members chooser for TypeScript classes. Candidates are the functions
 * JSInheritanceUtil reports as overridable, plus fields of each superclass that are neither static
 * nor private. isValidForTarget limits use to TypeScript classes with members to generate. The
 * resulting OverrideMethodsFix receives the class.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.psi.PsiElement;

import java.util.Collection;

public class TypeScriptOverrideMembersHandler extends BaseJSGenerateHandler
{

  @Override
  protected String getTitleKey()
  {
    return "members.to.override.chooser.title";
  }

  @Override
  protected String getNoCandidatesMessage()
  {
    return JSBundle.message("no.members.to.override");
  }

  @Override
  protected BaseCreateMembersFix createFix(PsiElement clazz)
  {
    return new OverrideMethodsFix((JSClass) clazz);
  }

  @Override
  protected void collectCandidates(PsiElement clazz, Collection<JSChooserElementNode> candidates)
  {
    // The cast relies on the target being a JSClass, as isValidForTarget is meant to ensure.
    final JSClass jsClass = (JSClass) clazz;
    for (final JSFunction function : JSInheritanceUtil.collectFunctionsToOverride(jsClass))
    {
      candidates.add(new JSNamedElementNode(function));
    }

    for (final JSClass aClass : jsClass.getSuperClasses())
    {
      for (final JSField field : aClass.getFields())
      {
        final JSAttributeList attributeList = field.getAttributeList();
        // A field with no attribute list has no modifiers to check, so it is offered like any
        // non-static, non-private field.
        if (attributeList != null && isStaticOrPrivate(attributeList))
        {
          continue;
        }
        candidates.add(new JSNamedElementNode(field));
      }
    }
  }

  private static boolean isStaticOrPrivate(JSAttributeList attributeList)
  {
    return attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)
           || attributeList.getAccessType() == JSAttributeList.AccessType.PRIVATE;
  }

  @Override
  protected boolean isValidForTarget(PsiElement jsClass)
  {
    return BaseJSGenerateAction.isClassWithMembersToGenerate(jsClass) && DialectDetector.isTypeScript(jsClass);
  }

  @Override
  protected String getProductivityFeatureId()
  {
    return "codeassists.overrideimplement";
  }
}
