/*
 * Inserts an assignment of a function parameter to a field at the start of that function's body,
 * as a live template so the user can still edit the field name when it is written with a
 * qualifier. The insertion point follows any leading super(...) call and any assignments of
 * earlier parameters. When the template ends and a wrapped action was given, a
 * CreateFieldFromParameterAction is run with the name the user settled on. That action declares
 * the field the new assignment writes to.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AssignParameterToFieldAction extends FixAndIntentionAction {

  /**
   * Optional wrapped action. When non-null it supplies the display name, and its pointer is shared
   * with the follow-up field-creation action.
   */
  private final FixAndIntentionAction myAction;
  private final String myFieldName;
  private final String myParameterName;
  private final String myClassName;

  public AssignParameterToFieldAction(FixAndIntentionAction action, String fieldName, String parameterName, String className) {
    myAction = action;
    myFieldName = fieldName;
    myParameterName = parameterName;
    myClassName = className;
  }

  @NotNull
  public String getName() {
    // The wrapped action's name takes priority; otherwise the bundle message is filled in with the
    // parameter name.
    final String name = myAction != null
                        ? myAction.getName()
                        : JSBundle.message("javascript.assign.parameter.to.field.intention.name", new Object[]{myParameterName});
    assert name != null;
    return name;
  }

  /**
   * Returning false runs applyFix outside a write action; the text is inserted by the started
   * template rather than written here.
   */
  public boolean startInWriteAction() {
    return false;
  }

  protected void applyFix(final Project project, final PsiElement psiElement, PsiFile file, final Editor editor) {
    // The file is needed later for the semicolon style and for the follow-up action, so it falls
    // back to the element's own file.
    if (file == null) {
      file = psiElement.getContainingFile();
    }
    final JSFunction fun = PsiTreeUtil.getParentOfType(psiElement, JSFunction.class);
    if (fun == null) return;

    final JSBlockStatement functionBlockStatement = fun.getBlock();
    if (functionBlockStatement == null) return;

    final boolean isES6ClassImpl = JSClassUtils.isES6ClassImplementation(fun);
    final TemplateManager templateManager = TemplateManager.getInstance(project);
    //there we don't know what name will we will be allowed to use for a field until we type it
    // (not empty line for reformatting)
    final Template template = templateManager.createTemplate("", "");

    // first of all look for incoming constructor chain
    PsiElement insertBefore = functionBlockStatement.getFirstChild();
    final List<JSParameter> parameters = Arrays.asList(fun.getParameterVariables());
    // psiElement is expected to sit directly under its JSParameter. If its parent is not one of
    // this function's parameters, indexOf gives -1, and then no "index < ourParameterIndex" test
    // can pass.
    final int ourParameterIndex = parameters.indexOf(psiElement.getParent());

    // The predicate returns TRUE for statements that belong before the new assignment: a
    // super(...) call, and an assignment whose right side resolves to an earlier parameter. For
    // parameters (a, b, c), with c chosen, "this.a = a;" and "this.b = b;" stay above it.
    insertBefore =
        JSChangeUtil.findInsertionPlaceStartingFrom(insertBefore, true, element -> {
            if (element instanceof JSExpressionStatement) {
              final JSExpression expression = ((JSExpressionStatement)element).getExpression();
              if (expression instanceof JSCallExpression) {
                final JSExpression referenceExpression = ((JSCallExpression)expression).getMethodExpression();
                if (referenceExpression instanceof JSSuperExpression) {
                  return Boolean.TRUE;
                }
              } else if (expression instanceof JSAssignmentExpression) {
                final JSExpression roperand = ((JSAssignmentExpression)expression).getROperand();
                if (roperand instanceof JSReferenceExpression) {
                  final PsiElement resolve = ((JSReferenceExpression)roperand).resolve();
                  if (resolve instanceof JSParameter) {
                    final int index = parameters.indexOf((JSParameter)resolve);
                    if (index != -1 && index < ourParameterIndex) {
                      return Boolean.TRUE;
                    }
                  }
                }
              }
            }
            return Boolean.FALSE;
        });

    // With no place found, the new text goes before the block's last child, its closing brace.
    if (insertBefore == null) insertBefore = functionBlockStatement.getLastChild();
    boolean staticContext = JSResolveUtil.calculateStaticFromContext(psiElement);

    // A leading newline is added only when the body already has statements.
    if (!ArrayUtil.isEmpty(functionBlockStatement.getStatementListItems())) {
      template.addTextSegment("\n");
    }
    // The qualified, editable form is used for ES6 class methods, in static context (where the
    // class name is the qualifier), and when the field and parameter share a name, since "size =
    // size" would only reassign the parameter. With field and parameter both "size", this yields
    // "this.size = size;".
    if (isES6ClassImpl || myFieldName.equals(myParameterName) || staticContext) {
      String res = staticContext ? myClassName + "." : "this.";
      template.addTextSegment(res);

      final Expression expression = new ConstantNode(myFieldName); // field should be in plain text
      // The same constant serves as expression and default value. The last flag makes the template
      // always stop on it, so the name can be retyped.
      template.addVariable(VAR_NAME, expression, expression, true);
    }
    else {
      template.addTextSegment(myFieldName);
    }
    template.addTextSegment(" = " + myParameterName + JSCodeStyleSettings.getSemicolon(file));

    template.addEndVariable();

    final PsiFile finalFile = file;
    // The template is inserted at the caret, so the caret is first moved to the chosen statement's
    // start.
    editor.getCaretModel().moveToOffset(insertBefore.getTextRange().getStartOffset());
    template.setToReformat(true);

    TemplateEditingAdapter templateEditingAdapter = new TemplateEditingAdapter() {
      // The name handed to the follow-up action. It keeps myFieldName unless a valid identifier
      // was typed into VAR_NAME.
      String newFieldName = myFieldName;

      @Override
      public void beforeTemplateFinished(@NotNull TemplateState state, final Template template) {
        final TextResult result = state.getVariableValue(VAR_NAME);
        // This is null when the template has no VAR_NAME variable, as in the unqualified branch,
        // so the default name is kept.
        if (result == null) {
          return;
        }
        String newFieldName = result.getText();
        // Text that is not an ECMAScript 4 identifier is ignored, and the earlier name stays.
        if (!LanguageNamesValidation.INSTANCE.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_L4).isIdentifier(newFieldName, project)) return;
        this.newFieldName = newFieldName;
      }

      @Override
      public void templateFinished(@NotNull Template template, boolean brokenOff) {
        // The field declaration is created only when a wrapped action exists. In a headless
        // environment it runs at once; otherwise it runs later and is dropped if the project is
        // disposed first.
        if (myAction != null) {
          Runnable action = () -> {
            final CreateFieldFromParameterAction createFieldFromParameterAction = new CreateFieldFromParameterAction(newFieldName);
            createFieldFromParameterAction.sharePointer(myAction);
            createFieldFromParameterAction.invoke(project, editor, finalFile);
          };
          if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
            action.run();
          }
          else {
            ApplicationManager.getApplication().invokeLater(action, project.getDisposed());
          }
        }
      }
    };
    templateManager.startTemplate(editor, template, templateEditingAdapter);
  }

  /**
   * The key that links the template variable to the lookup in beforeTemplateFinished.
   */
  public static final String VAR_NAME = "__var_name";
}
