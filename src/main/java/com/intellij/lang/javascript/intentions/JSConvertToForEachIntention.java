/*
 * Rewrites a plain for-in loop into a collection.forEach(function(element) ...) call, provided the
 * loop variable is only used to index that same collection. isAvailable checks the loop and stores
 * the loop variable's name in an instance field, which invoke then reads, so invoke depends on
 * isAvailable having run first on the same loop. invoke builds the replacement text directly from
 * the body and swaps it in for the loop. It then starts an inline template so that the new
 * parameter and all its uses can be renamed together.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import gnu.trove.TIntArrayList;

import org.jetbrains.annotations.NotNull;

public class JSConvertToForEachIntention extends JavaScriptIntention {
  /**
   * Default name of the callback parameter; also the name of the template variable that every
   * replaced use mirrors.
   */
  private static final String ELEMENT_NAME = "element";
  /**
   * Template variable name given to the dependent copies of ELEMENT_NAME in the body.
   */
  private static final String OTHER_VARIABLE_NAME = "OtherVariable";

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // Whichever of a for-in or a block statement is nearest wins, so a caret inside a braced loop
    // body finds the block first and the intention is not offered there.
    JSStatement statement = PsiTreeUtil.getParentOfType(element, JSForInStatement.class, JSBlockStatement.class);
    if (!(statement instanceof JSForInStatement)) {
      return false;
    }
    JSForInStatement forInStatement = (JSForInStatement)statement;
    // Loops already marked as for-each are not converted again.
    if (forInStatement.isForEach()) {
      return false;
    }
    Pair<String, PsiElement> p = getForInVarName(forInStatement);
    // Stored for invoke, which does not recompute the name.
    varName = p.first;
    if (varName == null) {
      return false;
    }
    final JSExpression collectionExpression = forInStatement.getCollectionExpression();
    if (collectionExpression == null) {
      return false;
    }
    // Any reference to the loop variable that is not exactly collection[name], compared by text,
    // disproves this. For example, for (k in arr) sum += arr[k] qualifies, while console.log(k) or
    // other[k] does not.
    final Ref<Boolean> allUsagesArePropertyAccess = Ref.create(Boolean.TRUE); // assume property, disprove if another usage found
    final JSStatement body = forInStatement.getBody();
    if (body == null) {
      return false;
    }
    new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        if (node.getQualifier() != null || !varName.equals(node.getReferenceName())) {
          return;
        }
        PsiElement parent = node.getParent();
        if (!(parent instanceof JSIndexedPropertyAccessExpression)) {
          allUsagesArePropertyAccess.set(Boolean.FALSE);
          return;
        }
        final JSExpression qualifier = ((JSIndexedPropertyAccessExpression)parent).getQualifier();
        if (qualifier == null || !collectionExpression.getText().equals(qualifier.getText())) {
          allUsagesArePropertyAccess.set(Boolean.FALSE);
          return;
        }
      }

      // References inside nested function declarations are not examined, and invoke skips the same
      // declarations, so both passes agree on which uses get rewritten.
      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
      }
    }.visitElement(body);

    return allUsagesArePropertyAccess.get();
  }

  /**
   * Returned when no loop variable can be identified; isAvailable tests its null first element.
   */
  public static final Pair<String, PsiElement> NULL_PAIR = Pair.create(null, null);

  /**
   * Set by isAvailable and read by both visitors; because it lives on the instance, invoke uses
   * whatever name the last availability check stored.
   */
  private String varName;

  @NotNull
  public static Pair<String, PsiElement> getForInVarName(@NotNull JSForInStatement forInStatement) {
    final JSVarStatement jsVarStatement = forInStatement.getDeclarationStatement();
    if (jsVarStatement != null &&
        jsVarStatement.getVariables().length == 1 &&
        jsVarStatement.equals(jsVarStatement.getVariables()[0].getParent())) {
      return Pair.create(jsVarStatement.getVariables()[0].getName(), jsVarStatement.getVariables()[0]);
    }
    JSExpression expression = forInStatement.getVariableExpression();
    if (expression instanceof JSDefinitionExpression) {
      expression = ((JSDefinitionExpression)expression).getExpression();
      if (!(expression instanceof JSReferenceExpression)) {
        return NULL_PAIR;
      }
      return Pair.create(expression.getText(), expression);
    }
    if (expression instanceof JSReferenceExpression && ((JSReferenceExpression)expression).getQualifier() == null) {
      return Pair.create(expression.getText(), expression);
    }
    return NULL_PAIR;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // Assumes isAvailable accepted this loop: the collection expression and body are used without
    // null checks, and every matching reference is expected to sit inside an index expression.
    JSStatement statement = PsiTreeUtil.getParentOfType(element, JSForInStatement.class, JSBlockStatement.class);
    if (!(statement instanceof JSForInStatement)) {
      return;
    }
    JSForInStatement forInStatement = (JSForInStatement)statement;

    final TIntArrayList occurrences = new TIntArrayList();
    final StringBuilder stringBuilder = new StringBuilder(forInStatement.getCollectionExpression().getText());
    stringBuilder.append(".forEach(function(");
    // Each recorded offset is two characters past the start of an inserted element, so it lands
    // inside the identifier. With collection arr, the prefix arr.forEach(function( is 21
    // characters long, and offset 23 points at the third letter of element.
    occurrences.add(stringBuilder.length() + 2);
    stringBuilder.append(ELEMENT_NAME).append(") ");
    final JSStatement body = forInStatement.getBody();
    // Offset within bodyText up to which text has already been copied into the builder.
    final Ref<Integer> processedBody = Ref.create(0);
    final String bodyText = body.getText();
    new JSRecursiveElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        if (node.getQualifier() != null || !varName.equals(node.getReferenceName())) {
          return;
        }
        PsiElement parent = node.getParent();
        assert parent instanceof JSIndexedPropertyAccessExpression;
        // Copies the body text between the previous replacement and this arr[k] expression, writes
        // element in place of the whole index expression, then moves the copy position past it.
        stringBuilder.append(bodyText, processedBody.get(), parent.getTextRange().getStartOffset() - body.getTextRange().getStartOffset());
        occurrences.add(stringBuilder.length() + 2);
        stringBuilder.append(ELEMENT_NAME);
        processedBody.set(parent.getTextRange().getEndOffset() - body.getTextRange().getStartOffset());
      }

      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
      }
    }.visitElement(body);

    // Appends whatever follows the last replacement, including the closing brace when the body is
    // a block.
    stringBuilder.append(bodyText.substring(processedBody.get()));
    stringBuilder.append(");\n");

    // The recorded offsets are relative to this generated text, which is why findElementAt on the
    // new statement can use them.
    PsiElement forEach = JSPsiElementFactory.createJSStatement(stringBuilder.toString(), element);
    forEach = forInStatement.replace(forEach);

    // The PSI replacement leaves the document blocked by postponed operations, and these must be
    // flushed before the caret and template can work on the text.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
    editor.getCaretModel().moveToOffset(forEach.getTextOffset());
    TemplateBuilderImpl builder = new TemplateBuilderImpl(forEach);
    final PsiElement first = forEach.findElementAt(occurrences.get(0));
    // The first occurrence, the callback parameter, becomes the editable template variable, with
    // element as its fixed default.
    builder.replaceElement(first, ELEMENT_NAME, new ConstantNode(ELEMENT_NAME), true);
    for (int i = 1; i < occurrences.size(); i++) {
      // Each later use becomes a dependent variable that copies ELEMENT_NAME and is not a stop of
      // its own, so editing the parameter renames every use. The extra +1 still lands inside the
      // identifier.
      final PsiElement expr2Replace = forEach.findElementAt(occurrences.get(i) + 1);
      builder.replaceElement(expr2Replace, OTHER_VARIABLE_NAME, ELEMENT_NAME, false);
    }
    Template template = builder.buildInlineTemplate();
    TemplateManager.getInstance(project).startTemplate(editor, template);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.convert.to.foreach.intention.name");
  }

  @NotNull
  @Override
  public String getText() {
    // Same bundle text as the family name, so the menu entry does not change with the loop.
    return JSBundle.message("js.convert.to.foreach.intention.name");
  }
}
