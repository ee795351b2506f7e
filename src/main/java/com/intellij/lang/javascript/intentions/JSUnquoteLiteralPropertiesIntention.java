/*
 * Offers to turn quoted object property names into plain identifiers. canPerformAction answers
 * true when at least one collected property has a string-literal name that is a valid identifier
 * for the project. invoke repeats the same test for each property from the base class's
 * collectProperties and replaces only those name tokens, so properties that fail the test stay
 * quoted.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JSUnquoteLiteralPropertiesIntention extends JSQuoteUnquotePropertiesIntentionBase {

  @Override
  protected String getActionName() {
    return JSBundle.message("js.quote.unquote.intention.unquote");
  }

  @Override
  protected boolean canPerformAction(Collection<JSProperty> properties, Project project) {
    // With no properties in reach, the intention is not offered.
    if (properties.isEmpty()) {
      return false;
    }
    for (JSProperty property : properties) {
      if (PsiUtilCore.getElementType(property.getNameIdentifier()) == JSTokenTypes.STRING_LITERAL) {
        String name = property.getName();
        if (name != null && JSRefactoringUtil.isValidIdentifier(name, project)) {
          return true;
        }
      }
    }
    return false;
  }

  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    for (JSProperty property : collectProperties(element, editor)) {
      PsiElement identifier = property.getNameIdentifier();
      if (PsiUtilCore.getElementType(identifier) == JSTokenTypes.STRING_LITERAL) {
        String name = property.getName();
        if (name != null && JSRefactoringUtil.isValidIdentifier(name, project)) {
          // The string-literal token is swapped for a new identifier token built from the
          // property's name, in the context of the property.
          identifier.replace(JSChangeUtil.createTokenElement(property, JSTokenTypes.IDENTIFIER, name));
        }
      }
    }
  }

}
