// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.editable.EditablePostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.editable.EditablePostfixTemplateWithMultipleExpressions;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.util.Function;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads and writes user-defined postfix templates as XML: the template element holds a "topmost" attribute, a
 * "conditions" child with one "condition" child per condition, and a "template" child with the template text.
 */
public final class PostfixTemplatesUtils {
  private static final String TOPMOST_ATTR = "topmost";
  private static final String CONDITIONS_TAG = "conditions";
  private static final String CONDITION_TAG = "condition";
  private static final String TEMPLATE_TAG = "template";

  private PostfixTemplatesUtils() {
  }

  @Nullable
  public static TemplateImpl readExternalLiveTemplate(@NotNull Element template, @NotNull PostfixTemplateProvider provider) {
    Element templateChild = template.getChild(TEMPLATE_TAG);
    // This stub takes the child's text and ignores the provider; the IDE reads the child as a live
    // template in its settings format, using the provider's class loader.
    return templateChild == null ? null : EditablePostfixTemplate.createTemplate(templateChild.getText());
  }

  @NotNull
  public static <T extends PostfixTemplateExpressionCondition> Set<T> readExternalConditions(@NotNull Element template,
                                                                                               @NotNull Function<? super Element, ? extends T> conditionFactory) {
    Set<T> result = new LinkedHashSet<>();
    Element conditions = template.getChild(CONDITIONS_TAG);
    if (conditions != null) {
      for (Object child : conditions.getChildren(CONDITION_TAG)) {
        T condition = conditionFactory.fun((Element)child);
        if (condition != null) {
          result.add(condition);
        }
      }
    }
    return result;
  }

  public static boolean readExternalTopmostAttribute(@NotNull Element template) {
    return Boolean.parseBoolean(template.getAttributeValue(TOPMOST_ATTR));
  }

  /**
   * Writes the template text, and for templates with conditions the conditions and the topmost flag.
   */
  public static void writeExternalTemplate(@NotNull PostfixTemplate template, @NotNull Element parentElement) {
    if (template instanceof EditablePostfixTemplateWithMultipleExpressions) {
      EditablePostfixTemplateWithMultipleExpressions<?> multiple = (EditablePostfixTemplateWithMultipleExpressions<?>)template;
      parentElement.setAttribute(TOPMOST_ATTR, String.valueOf(multiple.isUseTopmostExpression()));
      Element conditions = new Element(CONDITIONS_TAG);
      for (PostfixTemplateExpressionCondition condition : multiple.getExpressionConditions()) {
        Element conditionElement = new Element(CONDITION_TAG);
        condition.serializeTo(conditionElement);
        conditions.addContent(conditionElement);
      }
      parentElement.addContent(conditions);
    }
    if (template instanceof EditablePostfixTemplate) {
      // Only the template string is written, as element text, not its variables; the IDE writes
      // the whole live template in its settings format.
      Element templateElement = new Element(TEMPLATE_TAG);
      templateElement.setText(((EditablePostfixTemplate)template).getLiveTemplate().getString());
      parentElement.addContent(templateElement);
    }
  }
}
