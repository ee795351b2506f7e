/*
 * Introduces the selected value at once through the handler, then lets the user settle the name in
 * the editor while the declaration stays in the file. createFieldToStartTemplateOn picks a
 * starting name and builds settings for it with getInplaceIntroduceSettings. It then calls the
 * handler's introduce and records the new variable and a range marker over it in the inherited
 * myLocalVariable and myLocalMarker. Later steps never keep the PSI element and always find it
 * again from that marker through restoreDeclarationFromMarker. Finishing reformats the
 * declaration, restarting rebuilds it and moves the marker, and cancelling puts the initializer
 * text back at every reference before deleting the declaration.
 */
package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.introduce.inplace.AbstractInplaceIntroducer;
import com.intellij.util.ArrayUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Introduces a variable, field or parameter right away and lets the user settle its name in the
 * editor. The value is introduced through the handler with the settings of
 * {@link #getInplaceIntroduceSettings(String)}; while the name is edited the declaration is found
 * again through a range marker, and it is rebuilt when an option (such as the keyword) changes.
 */
public abstract class JSBaseInplaceIntroducer<S extends BaseIntroduceSettings> extends AbstractInplaceIntroducer<JSVariable, PsiElement> {
  protected static final Logger LOG = Logger.getInstance(JSBaseInplaceIntroducer.class);

  /** The settings the introduction started with. */
  protected final S myInitialSettings;
  private final JSBaseIntroduceHandler<? extends JSElement, S, ? extends JSBaseIntroduceDialog> myHandler;
  private final JSBaseIntroduceHandler.BaseIntroduceContext<S> myContext;
  /**
   * The file of the expression, fixed at construction; markers are resolved and references
   * searched in this file only.
   */
  private final PsiFile myFile;

  public JSBaseInplaceIntroducer(Project project,
                                 Editor editor,
                                 JSExpression expr,
                                 JSExpression[] occurrences,
                                 FileType fileType,
                                 JSBaseIntroduceHandler<? extends JSElement, S, ? extends JSBaseIntroduceDialog> introduceHandler,
                                 JSBaseIntroduceHandler.BaseIntroduceContext<S> context) {
    // No variable exists yet, so null is passed; createFieldToStartTemplateOn makes it and sets
    // myLocalVariable.
    super(project, editor, expr, null, occurrences, introduceHandler.getRefactoringName(), fileType);
    myHandler = introduceHandler;
    myContext = context;
    myInitialSettings = context.settings;
    myFile = expr.getContainingFile();
  }

  /**
   * The settings to introduce with when the variable is called {@code name}.
   */
  protected abstract S getInplaceIntroduceSettings(String name);

  /**
   * The name the variable gets first; by default the first suggestion.
   */
  protected Expression createTemplateExpression(PsiElement selectedElement) {
    // The replace-all flag does not change the names, and the initial settings' name comes first
    // when it is not empty.
    String[] names = suggestNames(isReplaceAllOccurrences(), null);
    // Falls back to the initial settings' name only when there is no suggestion at all, which may
    // still be an empty string.
    return new TextExpression(names.length > 0 ? names[0] : myInitialSettings.getVariableName());
  }

  @Nullable
  @Override
  protected JSVariable createFieldToStartTemplateOn(boolean replaceAll, String @NotNull [] names) {
    // The name is the template's text if it is not empty, else the first given name, else the
    // initial one; with names ["count", "n"] and the default template it is "count".
    Result nameResult = createTemplateExpression(myExpr).calculateResult(null);
    String name = nameResult != null && !StringUtil.isEmpty(nameResult.toString()) ? nameResult.toString()
                  : names.length > 0 ? names[0] : myInitialSettings.getVariableName();
    JSBaseIntroduceHandler.BaseIntroduceContext<S> context =
      new JSBaseIntroduceHandler.BaseIntroduceContext<>(myContext.expressionDescriptor, myContext.occurrences, getInplaceIntroduceSettings(name));

    Ref<JSVariable> result = Ref.create();
    // The handler's introduce must run in a write command; unblocking the document afterwards
    // brings the text up to date with the PSI before the template edits it.
    WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, () -> {
      result.set(myHandler.introduce(context, myProject, myEditor));
      PsiDocumentManager.getInstance(myProject).doPostponedOperationsAndUnblockDocument(myEditor.getDocument());
    });
    JSVariable variable = result.get();
    // Null when the handler found no place for the declaration; nothing is then tracked and the
    // template gets null.
    if (variable != null) {
      myLocalVariable = variable;
      myLocalMarker = createMarker(variable);
    }
    return variable;
  }

  @Override
  protected String @NotNull [] suggestNames(boolean replaceAll, @Nullable JSVariable variable) {
    // A LinkedHashSet keeps suggestion order and drops repeats, e.g. initial "value" and candidate
    // " value " give "value" once.
    Set<String> names = new LinkedHashSet<>();
    String initialName = myInitialSettings.getVariableName();
    if (!StringUtil.isEmpty(initialName)) names.add(initialName);
    JSExpression expression = myContext.expressionDescriptor.first;
    // After the introduction the expression may have been replaced and become invalid; then only
    // the initial name is offered.
    if (expression.isValid()) {
      PsiElement scope = PsiTreeUtil.getParentOfType(expression, JSElement.class);
      for (String name : new BasicIntroducedEntityInfoProvider(expression, myContext.occurrences, scope).suggestCandidateNames()) {
        names.add(name.trim());
      }
    }
    return ArrayUtil.toStringArray(names);
  }

  @Override
  protected void performIntroduce() {
    // The declaration and the replaced occurrences already exist here, so finishing only has to
    // format.
    performPostIntroduceTasks();
  }

  /**
   * Runs when the name is settled: the declaration is formatted for its final name.
   */
  protected void performPostIntroduceTasks() {
    JSVariable variable = getVariable();
    // Null when the marker is gone or covers no variable; then nothing is formatted.
    if (variable == null) return;
    WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, () -> {
      PsiDocumentManager.getInstance(myProject).doPostponedOperationsAndUnblockDocument(myEditor.getDocument());
      JSBaseIntroduceHandler.fixFormat(variable instanceof JSParameter ? variable : variable.getStatement());
    });
  }

  /**
   * Builds the declaration again for the settings as they are now, e.g. after another keyword has
   * been chosen; the name typed so far is kept.
   */
  protected void restartInplaceIntroduceTemplate() {
    JSVariable variable = getVariable();
    JSVarStatement statement = variable != null ? variable.getStatement() : null;
    if (statement == null || variable instanceof JSParameter) return;
    // The variable's current name is used so the text typed so far survives the rebuild.
    S settings = getInplaceIntroduceSettings(variable.getName());
    JSBaseIntroduceHandler.BaseIntroduceContext<S> context =
      new JSBaseIntroduceHandler.BaseIntroduceContext<>(myContext.expressionDescriptor, myContext.occurrences, settings);
    WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, () -> {
      JSVarStatement newStatement = myHandler.recreateDeclaration(context, statement);
      JSVariable[] variables = newStatement != null ? newStatement.getVariables() : JSVariable.EMPTY_ARRAY;
      // When no statement or no variable comes back, the previous variable and marker are kept.
      if (variables.length > 0) {
        myLocalVariable = variables[0];
        myLocalMarker = createMarker(variables[0]);
      }
    });
  }

  @Nullable
  @Override
  protected JSVariable getVariable() {
    // Before the first introduction the marker is null, so this gives null.
    return restoreDeclarationFromMarker(myFile, myLocalMarker, JSVariable.class);
  }

  /**
   * The innermost element of the class that covers the marker, e.g. a declaration whose text was
   * edited since the marker was made.
   */
  @Nullable
  public static <T extends PsiElement> T restoreDeclarationFromMarker(@NotNull PsiFile file,
                                                                      @Nullable RangeMarker marker,
                                                                      @NotNull Class<? extends T> clazz) {
    if (marker == null || !marker.isValid()) return null;
    // findElementAt gives the leaf at the marker start; a non-strict search lets that leaf itself
    // match.
    PsiElement element = file.findElementAt(marker.getStartOffset());
    T declaration = PsiTreeUtil.getParentOfType(element, clazz, false);
    // Climbs while the match ends before the marker does, so the result covers the whole range: a
    // variable ending at 18 under a marker ending at 25 is passed over for the next enclosing one
    // of the class.
    while (declaration != null && declaration.getTextRange().getEndOffset() < marker.getEndOffset()) {
      declaration = PsiTreeUtil.getParentOfType(declaration, clazz, true);
    }
    return declaration;
  }

  @Override
  public PsiElement restoreExpression(@NotNull PsiFile containingFile,
                                      @NotNull JSVariable variable,
                                      @NotNull RangeMarker marker,
                                      @Nullable String exprText) {
    if (exprText == null || !marker.isValid()) return null;
    // The innermost expression at the marker start, the leaf itself counting, is taken as the
    // place of the reference.
    JSExpression reference = PsiTreeUtil.getParentOfType(containingFile.findElementAt(marker.getStartOffset()), JSExpression.class, false);
    if (reference == null) return null;
    // Returns the element that took its place, parsed from the text in the context of the old one.
    return reference.replace(JSPsiElementFactory.createJSExpression(exprText, reference));
  }

  /**
   * Undoes the introduction: the value goes back in place of the references and the declaration
   * is removed.
   */
  @Override
  protected void restoreState(@NotNull JSVariable psiField) {
    WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, () -> {
      // The initializer text is read before anything changes; without an initializer no reference
      // is rewritten.
      JSExpression initializer = psiField.getInitializer();
      if (initializer != null) {
        String text = initializer.getText();
        for (PsiReference reference : ReferencesSearch.search(psiField, new LocalSearchScope(myFile)).findAll()) {
          PsiElement element = reference.getElement();
          // References inside the declaration itself are skipped, since the declaration is deleted
          // right after.
          if (element instanceof JSExpression && !PsiTreeUtil.isAncestor(psiField, element, false)) {
            element.replace(JSPsiElementFactory.createJSExpression(text, element));
          }
        }
      }
      // Deleting comes after the search so the variable is still valid while its references are
      // looked up.
      deleteTemplateField(psiField);
    });
  }

  /**
   * Subclasses can override how the introduced declaration is removed on cancel.
   */
  protected void deleteTemplateField(JSVariable psiField) {
    psiField.delete();
  }

  @Override
  protected void saveSettings(@NotNull JSVariable variable) {
    // the options of the in-place editor are stored as they are changed
  }

  @Override
  public boolean isReplaceAllOccurrences() {
    // Fixed by the initial settings; editing the name does not change it.
    return myInitialSettings.isReplaceAllOccurrences();
  }

  @Override
  protected String getActionName() {
    return getCommandName();
  }
}
