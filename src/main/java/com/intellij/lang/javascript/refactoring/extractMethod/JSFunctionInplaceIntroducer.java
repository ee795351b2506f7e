/*
 * Drives the in-place part of extracting JavaScript code into a new function.
 * createFieldToStartTemplateOn saves the document text and selection, runs the handler's
 * refactoring in a write action, and puts range markers on the new declaration and on the name in
 * its call. The name template then edits both. When the typed name is not a valid identifier, or
 * clashes in the chosen scope, a confirmation popup offers two paths. One restarts a fresh
 * introducer on a rebuilt context with the same scope; the other writes the saved text back. The
 * scope is held by a smart pointer, so it can be matched again after the document changes.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureDialog;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseInplaceIntroducer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.introduce.inplace.AbstractInplaceIntroducer;
import com.intellij.refactoring.rename.RenameUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.DocumentUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSFunctionInplaceIntroducer extends AbstractInplaceIntroducer<JSNamedElement, PsiElement> {
  private final JSExtractFunctionHandler myHandler;
  private final DefaultJSExtractFunctionSettings mySettings;
  private final JSExtractFunctionHandler.ContextInfo myContextInfo;
  /**
   * Smart pointer to the chosen scope's parent element, so it can still be resolved after the
   * refactoring edits the PSI; restoreUsedScope compares the resolved element by identity.
   */
  private final SmartPsiElementPointer<PsiElement> scopePointer;
  private PsiFile myFile;
  /**
   * Whole document text captured before the refactoring runs; revertStateOnFailure writes it back
   * when it is non-null.
   */
  @Nullable private String myOriginalDocumentText;
  @Nullable private TextRange myOriginalSelection;

  JSFunctionInplaceIntroducer(@NotNull JSExtractFunctionHandler extractFunctionHandler,
                              @NotNull DefaultJSExtractFunctionSettings settings,
                              @NotNull JSExtractFunctionHandler.ContextInfo contextInfo,
                              @NotNull JSExtractFunctionHandler.IntroductionScope introductionScope) {
    super(contextInfo.project, contextInfo.editor, null, null, JSElement.EMPTY_ARRAY,
          JSExtractFunctionHandler.REFACTORING_NAME,
          JSChangeSignatureDialog.getFileTypeFromContext(contextInfo.getContextElement()));
    // The preview component goes into the panel so that updateTitle's setPreviewText has a place
    // to show the renamed statement.
    myWholePanel.add(getPreviewComponent());
    myHandler = extractFunctionHandler;
    mySettings = settings;
    myContextInfo = contextInfo;
    scopePointer = SmartPointerManager.getInstance(contextInfo.project).createSmartPsiElementPointer(introductionScope.parent);
  }

  @Nullable
  public JSExtractFunctionHandler.IntroductionScope restoreUsedScope(@NotNull List<JSExtractFunctionHandler.IntroductionScope> scopes) {
    PsiElement scopeParent = getScopeElement();
    return ContainerUtil.find(scopes, (scope) -> scope.parent == scopeParent);
  }

  @Nullable
  private PsiElement getScopeElement() {
    return scopePointer.getElement();
  }

  protected String getActionName() {
    return "ExtractMethod";
  }

  @Nullable
  @Override
  protected JSNamedElement createFieldToStartTemplateOn(boolean replaceAll, @NotNull String[] names) {
    // Snapshot taken before doRefactoring changes anything, so that cancelling can restore the
    // exact prior text and selection.
    myOriginalDocumentText = myEditor.getDocument().getText();
    myOriginalSelection = new TextRange(myEditor.getSelectionModel().getSelectionStart(), myEditor.getSelectionModel().getSelectionEnd());

    // A name already held in the settings wins over the first suggestion. This keeps the user's
    // name when a restart reuses the same settings object.
    mySettings.setMethodName(ObjectUtils.coalesce(mySettings.getMethodName(), ArrayUtil.getFirstElement(names)));
    // doRefactoring changes the PSI, so it needs a write action; a null result means nothing was
    // extracted and no template is started.
    JSExtractFunctionHandler.Result result = WriteAction.compute(() -> myHandler.doRefactoring(myContextInfo, mySettings));
    if (result == null) return null;

    final JSNamedElement declaration = result.getDeclaration();
    final JSReferenceExpression reference = result.getReference();

    assert declaration != null : "expected declaration to be valid";
    assert reference != null : "expected reference to be valid";

    // The new declaration becomes the template variable. Markers on it and on the call's name
    // element let getVariable and moveOffsetAfter find them again after template edits invalidate
    // the PSI.
    myLocalVariable = declaration;
    myFile = myLocalVariable.getContainingFile();
    myLocalMarker = createMarker(myLocalVariable);
    myExpr = reference.getReferenceNameElement();
    myExprMarker = createMarker(myExpr);
    return (JSNamedElement)myLocalVariable;
  }

  /**
   * Adds the expression itself, if it is a reference, and its parent reference, if there is one.
   * Renaming the declaration then also rewrites the call site.
   */
  protected void addReferenceAtCaret(Collection<PsiReference> refs) {
    PsiElement expr = getExpr();
    if (expr == null) {
      return;
    }
    if (expr instanceof JSReferenceExpression) {
      refs.add((JSReferenceExpression)expr);
    }
    JSReferenceExpression expression = ObjectUtils.tryCast(expr.getParent(), JSReferenceExpression.class);
    if (expression != null) {
      refs.add(expression);
    }
  }

  @Override
  @NotNull
  protected String[] suggestNames(boolean replaceAll, @Nullable JSNamedElement variable) {
    return JSExtractFunctionHandler.suggestNames(myContextInfo.myCodeFragment);
  }

  protected boolean ensureValid() {
    return true;
  }

  protected void performIntroduce() {
    final JSNamedElement declaration = (JSNamedElement)getLocalVariable();

    final String name = getInputName();

    // Since && binds tighter than ||, the identifier check runs even when the declaration is null.
    // The rename check runs only for a non-null declaration.
    if (declaration != null && !RenameUtil.isValidName(myProject, declaration, name) || !JSNamesValidation.isIdentifierName(name)) {
      performOnInvalidName("Inserted identifier is not valid");
    }

    if (declaration == null) {
      return;
    }

    // Looks the name up in the remembered scope, taking the static setting into account and
    // passing the declaration along.
    final PsiElement conflict = JSExtractFunctionHandler.findConflictingElementInScope(name, getScopeElement(), mySettings.makeStatic(), declaration);
    if (conflict != null) {
      performOnInvalidName(name + " already exists in this scope");
    }
  }

  protected void performOnInvalidName(@NotNull String message) {
    // In unit-test mode the problem surfaces as a conflicts exception instead of a popup that a
    // test could not answer.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      throw new BaseRefactoringProcessor.ConflictsInTestsException(Collections.singletonList(message));
    }

    // Continue builds a new introducer inside a command and restarts the template on it; Cancel
    // restores the saved document in an undo-transparent write.
    final Runnable onContinue = () -> CommandProcessor.getInstance().executeCommand(myProject, () -> {
      final JSFunctionInplaceIntroducer introducer = createIntroducerForRestart();
      if (introducer == null) return;
      introducer.startInplaceIntroduceTemplate();
    }, getCommandName(), getCommandName());

    final Runnable onCancel = () -> DocumentUtil.writeInRunUndoTransparentAction(this::revertStateOnFailure);

    final ListPopup popup = JBPopupFactory.getInstance()
      .createConfirmation(message, "Continue editing", "Cancel", onContinue, onCancel, 0);
    popup.showInBestPositionFor(myEditor);
  }

  @Nullable
  private JSFunctionInplaceIntroducer createIntroducerForRestart() {
    // The context is rebuilt from the current editor and file. Returns null when the handler
    // cannot build one or the old scope is not among the new scopes.
    final JSExtractFunctionHandler.ContextInfo contextInfo = myHandler.createContextInfo(myEditor, myFile);
    if (contextInfo == null) return null;

    JSExtractFunctionHandler.IntroductionScope restoredScope = restoreUsedScope(contextInfo.introductionScopes);
    if (restoredScope == null) return null;

    // The restored scope is written into the shared settings before the new introducer is built,
    // because that introducer uses the same settings object.
    mySettings.introductionScope = restoredScope;
    return new JSFunctionInplaceIntroducer(myHandler, mySettings, contextInfo, restoredScope);
  }

  @Override
  protected void moveOffsetAfter(boolean success) {
    final RangeMarker exprMarker = getExprMarker();
    if (exprMarker == null || !exprMarker.isValid()) {
      return;
    }

    // On failure the caret goes back near the call name via restoreCaretOffset. On success it goes
    // to the end of the call, or of its enclosing statement when a statement was extracted, and is
    // scrolled into view.
    if (!success) {
      myEditor.getCaretModel().moveToOffset(restoreCaretOffset(exprMarker.getEndOffset()));
    }
    else {
      final JSCallExpression callExpression = PsiTreeUtil.getParentOfType(myFile.findElementAt(exprMarker.getEndOffset()), JSCallExpression.class);
      if (callExpression == null) {
        return;
      }

      final JSElement moveTarget = myContextInfo.isExpression ? callExpression : PsiTreeUtil.getParentOfType(callExpression, JSStatement.class);
      if (moveTarget == null) {
        return;
      }

      myEditor.getCaretModel().moveToOffset(moveTarget.getTextRange().getEndOffset());
      myEditor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    }
  }

  public boolean isReplaceAllOccurrences() {
    return false;
  }

  public void setReplaceAllOccurrences(boolean allOccurrences) {

  }

  @Override
  protected int getCaretOffset() {
    final PsiElement expr = myExpr;
    // The caret starts at the beginning of the call's name; if that element is gone or invalid,
    // the superclass offset is used.
    return (expr == null || !expr.isValid()) ? super.getCaretOffset() : expr.getTextRange().getStartOffset();
  }

  @Nullable
  protected JComponent getComponent() {
    return myWholePanel;
  }

  @Override
  protected void updateTitle(@Nullable JSNamedElement variable, @Nullable String value) {
    // For a variable declaration the preview shows the whole var statement with the typed name; if
    // no preview can be built, the superclass title is used.
    if (variable instanceof JSVariable) {
      final String preview = getPreviewForVarStatement(((JSVariable)variable), value);
      if (preview != null) {
        setPreviewText(preview);
        revalidate();
        return;
      }
    }
    super.updateTitle(variable, value);
  }

  @Override
  protected void updateTitle(@Nullable JSNamedElement variable) {
    if (variable instanceof JSVariable) {
      updateTitle(variable, variable.getName());
      return;
    }
    super.updateTitle(variable);
  }

  @Override
  protected void saveSettings(@NotNull JSNamedElement variable) {

  }

  @Override
  @Nullable
  protected PsiElement checkLocalScope() {
    return myFile;
  }

  @Override
  @Nullable
  protected JSNamedElement getVariable() {
    if (myFile == null || myLocalVariable == null) {
      return null;
    }
    // The declaration is rebuilt from its marker because template edits can invalidate the stored
    // PSI element; its class selects the element type to look for.
    return JSBaseInplaceIntroducer.restoreDeclarationFromMarker(myFile, myLocalMarker, myLocalVariable.getClass());
  }

  @Override
  protected RangeMarker createMarker(PsiElement element) {
    final RangeMarker marker = super.createMarker(element);
    // Greedy on both sides, so text typed at either edge of the name still falls inside the
    // marker.
    marker.setGreedyToLeft(true);
    marker.setGreedyToRight(true);
    return marker;
  }

  @Override
  public void finish(boolean success) {
    // Ignores a second finish call once the introducer has already finished.
    if (myFinished) {
      return;
    }
    super.finish(success);
  }

  protected void performCleanup() {
    // Reverts only while the declaration can still be found from its marker.
    final JSNamedElement variable = getVariable();
    if (variable != null) {
      revertStateOnFailure();
    }
  }

  @Override
  protected void restoreState(@NotNull JSNamedElement psiField) {

  }

  /**
   * The full text is replaced and then committed so the PSI matches the document again. The
   * selection is reapplied with the caret at its end, and the expression fields are cleared so
   * later caret logic stops using them.
   */
  private void revertStateOnFailure() {
    WriteAction.run(() -> {
      if (myOriginalDocumentText != null) {
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
        final Document document = myEditor.getDocument();
        document.replaceString(0, document.getTextLength(), myOriginalDocumentText);

        documentManager.commitDocument(document);
      }

      if (myOriginalSelection != null) {
        myEditor.getCaretModel().moveToOffset(myOriginalSelection.getEndOffset());
        myEditor.getSelectionModel().setSelection(myOriginalSelection.getStartOffset(), myOriginalSelection.getEndOffset());
      }

      myExpr = null;
      myExprMarker = null;
    });
  }

  @Override
  public JSElement restoreExpression(@NotNull PsiFile containingFile, @NotNull JSNamedElement variable, @NotNull RangeMarker marker, @Nullable String exprText) {
    return null;
  }

  @Nullable
  private static String getPreviewForVarStatement(@NotNull JSVariable variable, @Nullable String newName) {
    if (newName == null) {
      return null;
    }
    final JSVarStatement varStatement = variable.getStatement();
    if (varStatement == null) {
      return null;
    }
    final PsiElement identifier = variable.getNameIdentifier();
    if (identifier != null) {
      // Example: statement "var foo = 1" starting at offset 10, with identifier foo at offset 14,
      // gives identifierOffset 4. Then "var " + newName + text from index 7 (" = 1") yields "var
      // bar = 1" for newName bar.
      int identifierOffset = identifier.getTextRange().getStartOffset() - varStatement.getTextRange().getStartOffset();
      return varStatement.getText().substring(0, identifierOffset) + newName +
             varStatement.getText().substring(identifierOffset + identifier.getTextLength());
    }
    else if (variable.getName() != null) {
      // Without a name identifier, this falls back to replacing the first match of the old name in
      // the statement text.
      return varStatement.getText().replaceFirst(variable.getName(), newName);
    }
    return null;
  }
}
