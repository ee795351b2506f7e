// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingListener;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A template being put into an editor. There is no one to edit the variables here, so each gets the value of its
 * expression (or of its default value expression), worked out again until the values settle, since a variable may
 * mirror one whose place comes later; the text goes in at once, and the template is finished.
 */
public class TemplateState {
  private final Project myProject;
  private final Editor myEditor;
  private final Map<String, TextResult> myValues = new HashMap<>();
  private final List<TemplateEditingListener> myListeners = new ArrayList<>();

  TemplateState(@NotNull Project project, @NotNull Editor editor) {
    myProject = project;
    myEditor = editor;
  }

  public void addTemplateStateListener(@NotNull TemplateEditingListener listener) {
    myListeners.add(listener);
  }

  @Nullable
  public TextResult getVariableValue(@NotNull String variableName) {
    return myValues.get(variableName);
  }

  /**
   * Puts the template text in at the caret (or over the range of an inline template) and moves the caret to END.
   */
  void start(@NotNull TemplateImpl template, @Nullable String selectionString) {
    Document document = myEditor.getDocument();
    TextRange inlineRange = template.getInlineRange();
    int templateStart;
    if (inlineRange != null) {
      templateStart = inlineRange.getStartOffset();
      document.deleteString(inlineRange.getStartOffset(), inlineRange.getEndOffset());
    }
    else {
      templateStart = myEditor.getCaretModel().getOffset();
    }
    StringBuilder text = new StringBuilder();
    int endOffset = -1;
    boolean changed = true;
    while (changed) {
      changed = false;
      text.setLength(0);
      Set<String> calculated = new HashSet<>();
      for (TemplateImpl.Segment segment : template.getSegments()) {
        if (segment.myText != null) {
          text.append(segment.myText);
        }
        else if (Template.END.equals(segment.myName)) {
          endOffset = text.length();
        }
        else if (Template.SELECTION.equals(segment.myName)) {
          text.append(selectionString == null ? "" : selectionString);
        }
        else if (!Template.SELECTION_START.equals(segment.myName) && !Template.SELECTION_END.equals(segment.myName)) {
          TextResult value = myValues.get(segment.myName);
          if (calculated.add(segment.myName)) {
            // Offsets point into text not yet in the document, since it goes in only after the
            // loop; the IDE inserts the template first, then works out values.
            String newValue = calculate(template.findVariable(segment.myName), new Context(templateStart, templateStart + text.length()));
            if (value == null || !newValue.equals(value.getText())) {
              value = new TextResult(newValue);
              myValues.put(segment.myName, value);
              changed = true;
            }
          }
          text.append(value.getText());
        }
      }
    }
    document.insertString(templateStart, text);
    myEditor.getCaretModel().moveToOffset(templateStart + (endOffset >= 0 ? endOffset : text.length()));
    for (TemplateEditingListener listener : new ArrayList<>(myListeners)) {
      listener.beforeTemplateFinished(this, template);
    }
    for (TemplateEditingListener listener : new ArrayList<>(myListeners)) {
      listener.templateFinished(template, false);
    }
  }

  @NotNull
  private static String calculate(@Nullable TemplateImpl.Variable variable, @NotNull ExpressionContext context) {
    if (variable == null) {
      return "";
    }
    Result result = calculate(variable.myExpression, context);
    if (result == null || result.toString().isEmpty()) {
      Result defaultResult = calculate(variable.myDefaultValueExpression, context);
      if (defaultResult != null) {
        result = defaultResult;
      }
    }
    return result == null ? "" : result.toString();
  }

  @Nullable
  private static Result calculate(@Nullable Expression expression, @NotNull ExpressionContext context) {
    return expression == null ? null : expression.calculateResult(context);
  }

  /**
   * The context of one variable; it also gives the values that the other variables have so far.
   */
  final class Context implements ExpressionContext {
    private final int myTemplateStart;
    private final int myStart;

    private Context(int templateStart, int start) {
      myTemplateStart = templateStart;
      myStart = start;
    }

    @Nullable
    TextResult getVariableValue(@NotNull String name) {
      return myValues.get(name);
    }

    @Override
    public Project getProject() {
      return myProject;
    }

    @Override
    @Nullable
    public Editor getEditor() {
      return myEditor;
    }

    @Override
    public int getStartOffset() {
      return myStart;
    }

    @Override
    public int getTemplateStartOffset() {
      return myTemplateStart;
    }

    @Override
    public int getTemplateEndOffset() {
      // Gives the variable's own start, not the end of the whole template as the IDE does.
      return myStart;
    }

    @Override
    @Nullable
    public PsiElement getPsiElementAtStartOffset() {
      PsiFile file = PsiDocumentManager.getInstance(myProject).getPsiFile(myEditor.getDocument());
      return file == null ? null : file.findElementAt(myTemplateStart);
    }
  }
}
