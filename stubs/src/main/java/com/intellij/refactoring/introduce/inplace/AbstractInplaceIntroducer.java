// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import java.awt.BorderLayout;

/**
 * Introduces a variable (or function) and lets the user edit its name right in the editor. Editor
 * templates need a running editor, so here the first suggested name is taken at once.
 */
public abstract class AbstractInplaceIntroducer<V extends PsiNameIdentifierOwner, E extends PsiElement> {
  private static final Key<AbstractInplaceIntroducer<?, ?>> ACTIVE_INTRODUCE = Key.create("ACTIVE_INTRODUCE");

  protected final Project myProject;
  protected final Editor myEditor;
  protected final String myTitle;
  protected E myExpr;
  protected RangeMarker myExprMarker;
  protected E[] myOccurrences;
  protected V myLocalVariable;
  protected RangeMarker myLocalMarker;
  protected final JPanel myWholePanel = new JPanel(new BorderLayout());
  protected boolean myFinished;
  private final JTextArea myPreview = new JTextArea();
  private String myInputName;

  public AbstractInplaceIntroducer(Project project, Editor editor, @Nullable E expr, @Nullable V localVariable, E[] occurrences,
                                   String title, @Nullable FileType languageFileType) {
    myProject = project;
    myEditor = editor;
    myExpr = expr;
    myLocalVariable = localVariable;
    myOccurrences = occurrences;
    myTitle = title;
    myExprMarker = expr != null && expr.isValid() ? createMarker(expr) : null;
    myPreview.setEditable(false);
  }

  @Nullable
  protected abstract V createFieldToStartTemplateOn(boolean replaceAll, String @NotNull [] names);

  protected abstract String @NotNull [] suggestNames(boolean replaceAll, @Nullable V variable);

  protected abstract void performIntroduce();

  @Nullable
  protected abstract V getVariable();

  public abstract E restoreExpression(@NotNull PsiFile containingFile, @NotNull V variable, @NotNull RangeMarker marker, @Nullable String exprText);

  protected abstract void saveSettings(@NotNull V variable);

  protected abstract JComponent getComponent();

  public abstract boolean isReplaceAllOccurrences();

  protected abstract String getActionName();

  @Nullable
  public static AbstractInplaceIntroducer<?, ?> getActiveIntroducer(@Nullable Editor editor) {
    return editor == null ? null : editor.getUserData(ACTIVE_INTRODUCE);
  }

  /**
   * Creates the declaration with the first suggested name and performs the introduction.
   */
  public boolean startInplaceIntroduceTemplate() {
    boolean replaceAll = isReplaceAllOccurrences();
    String[] names = suggestNames(replaceAll, getLocalVariable());
    V variable = createFieldToStartTemplateOn(replaceAll, names);
    if (variable == null) return false;
    myLocalVariable = variable;
    myInputName = variable.getName();
    myEditor.putUserData(ACTIVE_INTRODUCE, this);
    try {
      // The declaration is created with the first suggested name and introduced at once in this
      // stub. The IDE's class instead starts an in-editor template and performs the introduction
      // only after the user finishes editing the name.
      performIntroduce();
      saveSettings(variable);
      moveOffsetAfter(true);
    }
    finally {
      finish(true);
    }
    return true;
  }

  public void stopIntroduce(@NotNull Editor editor) {
    finish(false);
  }

  public void finish(boolean success) {
    myFinished = true;
    if (myEditor.getUserData(ACTIVE_INTRODUCE) == this) myEditor.putUserData(ACTIVE_INTRODUCE, null);
    if (!success) {
      V variable = getVariable();
      if (variable != null) restoreState(variable);
    }
  }

  /**
   * This stub's restoreState does nothing, so a failed or stopped introduction leaves the
   * declaration in place. The IDE's class undoes the introduced declaration and puts the original
   * expression back.
   */
  protected void restoreState(@NotNull V psiField) {
  }

  protected void moveOffsetAfter(boolean success) {
    if (success && myExprMarker != null && myExprMarker.isValid()) {
      myEditor.getCaretModel().moveToOffset(restoreCaretOffset(myExprMarker.getEndOffset()));
    }
  }

  protected int getCaretOffset() {
    return myEditor.getCaretModel().getOffset();
  }

  protected int restoreCaretOffset(int offset) {
    Document document = myEditor.getDocument();
    return Math.min(Math.max(offset, 0), document.getTextLength());
  }

  @Nullable
  protected PsiElement checkLocalScope() {
    V variable = getLocalVariable();
    return variable == null ? null : variable.getContainingFile();
  }

  @Nullable
  public V getLocalVariable() {
    return myLocalVariable != null && myLocalVariable.isValid() ? myLocalVariable : null;
  }

  @Nullable
  public E getExpr() {
    return myExpr != null && myExpr.isValid() ? myExpr : null;
  }

  @Nullable
  public RangeMarker getExprMarker() {
    return myExprMarker;
  }

  @Nullable
  public String getInputName() {
    return myInputName;
  }

  @NotNull
  protected String getCommandName() {
    return myTitle;
  }

  protected RangeMarker createMarker(PsiElement element) {
    TextRange range = element.getTextRange();
    return myEditor.getDocument().createRangeMarker(range.getStartOffset(), range.getEndOffset());
  }

  /**
   * Lays the preview panel out again after its content changed.
   */
  protected void revalidate() {
    myWholePanel.revalidate();
  }

  protected void updateTitle(@Nullable V variable, String value) {
  }

  protected void updateTitle(@Nullable V variable) {
  }

  @NotNull
  protected JComponent getPreviewComponent() {
    return myPreview;
  }

  protected final void setPreviewText(@NotNull String text) {
    myPreview.setText(text);
  }
}
