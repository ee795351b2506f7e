// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates.editable;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * A condition on the expressions a user-defined postfix template applies to; it is stored by its id.
 */
public interface PostfixTemplateExpressionCondition<T extends PsiElement> extends Condition<T> {
  String ID_ATTR = "id";

  @NotNull
  String getPresentableName();

  @NotNull
  String getId();

  default void serializeTo(@NotNull Element element) {
    element.setAttribute(ID_ATTR, getId());
  }
}
