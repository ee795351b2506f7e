// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.VariableNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a template over the text of a container element: the replaced parts become variables, the rest stays text.
 */
public class TemplateBuilderImpl implements TemplateBuilder {
  private final PsiElement myContainerElement;
  private final List<Replacement> myReplacements = new ArrayList<>();
  private int myVariableCount;

  public TemplateBuilderImpl(@NotNull PsiElement element) {
    myContainerElement = element;
  }

  @Override
  public void replaceElement(@NotNull PsiElement element, @NotNull Expression expression) {
    replaceElement(element, "__Variable" + myVariableCount++, expression, true);
  }

  @Override
  public void replaceElement(@NotNull PsiElement element, @NotNull String varName, @NotNull Expression expression, boolean alwaysStopAt) {
    replaceElement(element, varName, expression, alwaysStopAt, false);
  }

  /**
   * skipOnStart is ignored in this stub, while the host's builder keeps it on the variable it adds
   * to the template.
   */
  public void replaceElement(@NotNull PsiElement element,
                             @NotNull String varName,
                             @Nullable Expression expression,
                             boolean alwaysStopAt,
                             boolean skipOnStart) {
    myReplacements.add(new Replacement(element.getTextRange(), varName, expression, alwaysStopAt));
  }

  /**
   * Makes the element a place of the variable, which takes the value of the dependant one.
   */
  public void replaceElement(@NotNull PsiElement element, @NotNull String varName, @NotNull String dependantVariableName, boolean alwaysStopAt) {
    myReplacements.add(new Replacement(element.getTextRange(), varName, new VariableNode(dependantVariableName, null), alwaysStopAt));
  }

  /**
   * The template over the container's text, made to replace that text when started.
   */
  @NotNull
  public Template buildInlineTemplate() {
    TemplateImpl template = buildTemplate();
    TextRange range = myContainerElement.getTextRange();
    if (range != null) {
      setInlineRange(template, range);
    }
    return template;
  }

  @NotNull
  public TemplateImpl buildTemplate() {
    TemplateImpl template = new TemplateImpl("", "", "");
    String text = myContainerElement.getText();
    TextRange containerRange = myContainerElement.getTextRange();
    int start = containerRange == null ? 0 : containerRange.getStartOffset();
    List<Replacement> replacements = new ArrayList<>(myReplacements);
    replacements.sort(Comparator.comparingInt(r -> r.myRange.getStartOffset()));
    int last = 0;
    for (Replacement replacement : replacements) {
      int from = replacement.myRange.getStartOffset() - start;
      int to = replacement.myRange.getEndOffset() - start;
      if (text == null || from < last || to > text.length()) {
        continue;
      }
      if (from > last) {
        template.addTextSegment(text.substring(last, from));
      }
      template.addVariableSegment(replacement.myName);
      template.addVariable(replacement.myName, replacement.myExpression, replacement.myExpression, replacement.myAlwaysStopAt);
      last = to;
    }
    if (text != null && last < text.length()) {
      template.addTextSegment(text.substring(last));
    }
    return template;
  }

  @Override
  public void run(@NotNull Editor editor, boolean inline) {
    Project project = myContainerElement.getProject();
    Template template = inline ? buildInlineTemplate() : buildTemplate();
    TemplateManager.getInstance(project).startTemplate(editor, template);
  }

  private static void setInlineRange(@NotNull TemplateImpl template, @NotNull TextRange range) {
    TemplateImpl.makeInline(template, range);
  }

  private static final class Replacement {
    final TextRange myRange;
    final String myName;
    final Expression myExpression;
    final boolean myAlwaysStopAt;

    Replacement(@NotNull TextRange range, @NotNull String name, @Nullable Expression expression, boolean alwaysStopAt) {
      myRange = range;
      myName = name;
      myExpression = expression;
      myAlwaysStopAt = alwaysStopAt;
    }
  }
}
