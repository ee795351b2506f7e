/*
 * Converts a TypeScript constructor parameter property, one marked readonly or with an explicit
 * access modifier, into a class field plus an assignment in the constructor body. isAvailable
 * checks that the caret sits in such a parameter of a constructor with a body. invoke copies the
 * parameter text as a new member before the constructor, inserts the assignment after a super call
 * or at the top of the body, and finally strips the modifiers from the parameter. The order
 * matters: the parameter must still carry its modifiers when its text is copied into the field.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class TypeScriptParameterPropertyToFieldIntention extends JavaScriptIntention implements LowPriorityAction {

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    // These asserts rely on isAvailable having confirmed the parameter, its constructor and the
    // enclosing class.
    final JSParameter param = PsiTreeUtil.getParentOfType(element, JSParameter.class);
    assert param != null;
    final String semicolon = JSCodeStyleSettings.getSemicolon(param);
    // The whole parameter text, modifiers and type included, plus the code style's semicolon, is
    // parsed as a class member; e.g. private readonly x: number yields the field private readonly
    // x: number;.
    final ASTNode newMember =
      JSChangeUtil.createClassMemberFromText(project, param.getText() + semicolon, DialectDetector.languageDialectOfElement(element));
    final JSFunction constructor = PsiTreeUtil.getParentOfType(param, JSFunction.class);
    assert constructor != null;
    JSClass clazz = PsiTreeUtil.getParentOfType(param, JSClass.class);
    assert clazz != null;
    // The new field is placed directly before the constructor.
    clazz.addBefore(newMember.getPsi(), constructor);
    final JSBlockStatement constructorBody = constructor.getBlock();
    assert constructorBody != null;
    final JSSourceElement[] statements = constructorBody.getStatementListItems();
    // Built from the parameter name: for parameter x the statement reads this.x = x followed by
    // the style's semicolon.
    final PsiElement assignment = JSPsiElementFactory.createJSStatement(
      "this." + param.getName() + " = " + param.getName() + semicolon,
      constructor
    );
    PsiElement newElement = null;
    // In an empty body the statement goes after the block's first child, the opening brace.
    if (statements.length == 0) {
      newElement = constructorBody.addAfter(assignment, constructorBody.getFirstChild());
    } else {
      boolean superFound = false;
      // The assignment must follow a super(...) call, since a derived constructor cannot use this
      // before it; only super calls that stand as whole expression statements are recognised.
      for (JSSourceElement statement: statements) {
        if (statement instanceof JSExpressionStatement) {
          final JSExpression expression = ((JSExpressionStatement) statement).getExpression();
          if (expression instanceof JSCallExpression) {
            final JSExpression methodExpression = ((JSCallExpression)expression).getMethodExpression();
            if (methodExpression instanceof JSSuperExpression) {
              superFound = true;
              newElement = constructorBody.addAfter(assignment, statement);
            }
          }
        }
      }
      // With no super call the assignment goes at the start of the body.
      if (!superFound) {
        newElement = constructorBody.addAfter(assignment, constructorBody.getFirstChild());
      }
    }
    assert newElement != null;
    // Only the inserted statement is reformatted, leaving the rest of the constructor as it was.
    FormatFixer.create(newElement, FormatFixer.Mode.Reformat).fixFormat();
    // apply modifiers
    final JSAttributeListWrapper wrapperForParam = new JSAttributeListWrapper(param);
    wrapperForParam.removeAccessModifier();
    wrapperForParam.removeOriginalAttributes();
    wrapperForParam.overrideModifier(JSAttributeList.ModifierType.READONLY, false);
    wrapperForParam.applyTo(param);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;
    final JSParameter param = PsiTreeUtil.getParentOfType(element, JSParameter.class);
    if (param == null || !DialectDetector.isTypeScript(param)) return false;
    final PsiElement parameterList = param.getParent();
    if (!(parameterList instanceof JSParameterList)) return false;
    final PsiElement function = parameterList.getParent();
    if (!(function instanceof JSFunction)) return false;
    // A constructor without a block has no body in which to place the assignment.
    if (!((JSFunction)function).isConstructor() ||  ((JSFunction)function).getBlock() == null) return false;
    final JSAttributeList attributeList = param.getAttributeList();
    return attributeList != null && (attributeList.hasModifier(JSAttributeList.ModifierType.READONLY) || attributeList.getExplicitAccessType() != null);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    // Family name and text share one message.
    return JSBundle.message("ts.convert.parameter.property.to.field");
  }

  @NotNull
  @Override
  public String getText() {
    return JSBundle.message("ts.convert.parameter.property.to.field");
  }
}
