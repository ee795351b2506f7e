/*
 * Registers TypeScript postfix templates with the platform under the id builtin.ts. It starts with
 * one built-in cast template and, for user-defined templates, creates editors and reads and writes
 * them as XML elements. Both the editor factory and the XML writer accept only
 * TypeScriptEditablePostfixTemplate, so user templates round-trip through readExternalTemplate and
 * writeExternalTemplate. The expansion hooks do nothing, and preCheck leaves the copied file
 * unchanged.
 */
package com.intellij.lang.typescript.template.postfix;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplatesUtils;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateEditor;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.template.postfix.JSPostfixTemplateUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPostfixTemplateProvider implements PostfixTemplateProvider {

  /**
   * Holds the built-in template set; getTemplates returns this same set, not a copy.
   */
  private final Set<PostfixTemplate> myTemplates;

  {
    // Instance initializer: the set starts with exactly one template, the cast template.
    myTemplates = ContainerUtil.newHashSet(new TypeScriptCastPostfixTemplate());
  }

  @NotNull
  @Override
  public String getId() {
    return "builtin.ts";
  }

  @Nullable
  @Override
  public String getPresentableName() {
    return "TypeScript";
  }


  @NotNull
  @Override
  public Set<PostfixTemplate> getTemplates() {
    return myTemplates;
  }

  @Override
  public boolean isTerminalSymbol(char currentChar) {
    // A dot or an exclamation mark ends the postfix key the user types.
    return currentChar == '.' || currentChar == '!';
  }

  /**
   * No preparation is needed before expansion.
   */
  @Override
  public void preExpand(@NotNull PsiFile file, @NotNull Editor editor) {
  }

  /**
   * No cleanup is needed after expansion.
   */
  @Override
  public void afterExpand(@NotNull PsiFile file, @NotNull Editor editor) {

  }

  @NotNull
  @Override
  public PsiFile preCheck(@NotNull PsiFile copyFile, @NotNull Editor realEditor, int currentOffset) {
    // The copy is returned as given, so the check runs against the file without any edits.
    return copyFile;
  }

  @Nullable
  @Override
  public PostfixTemplateEditor createEditor(@Nullable PostfixTemplate templateToEdit) {
    // A null argument means a new template and gets an empty editor; a template of any other
    // class, such as the built-in cast template, cannot be edited here, so null is returned.
    if (templateToEdit != null && !(templateToEdit instanceof TypeScriptEditablePostfixTemplate)) {
      return null;
    }
    TypeScriptPostfixTemplateEditor editor = new TypeScriptPostfixTemplateEditor(this);
    // Also called with null, which leaves the editor fields at their defaults for a new template.
    editor.setTemplate(templateToEdit);
    return editor;
  }

  @Nullable
  @Override
  public TypeScriptEditablePostfixTemplate readExternalTemplate(@NotNull String id,
                                                                @NotNull String name,
                                                                @NotNull Element template) {
    TemplateImpl liveTemplate = PostfixTemplatesUtils.readExternalLiveTemplate(template, this);
    // If the stored element has no readable live template, the whole entry is skipped.
    if (liveTemplate == null) return null;

    Set<PostfixTemplateExpressionCondition<JSExpression>> conditions =
      PostfixTemplatesUtils.readExternalConditions(template, JSPostfixTemplateUtils::createCondition);
    boolean useTopmostExpression = PostfixTemplatesUtils.readExternalTopmostAttribute(template);
    // The example is not persisted, so a restored template always has an empty one, as in the
    // editor.
    return new TypeScriptEditablePostfixTemplate(id, name, liveTemplate, "", conditions, useTopmostExpression, this);
  }

  @Override
  public void writeExternalTemplate(@NotNull PostfixTemplate template, @NotNull Element parentElement) {
    // Templates of any other class are skipped and nothing is added to parentElement.
    if (template instanceof TypeScriptEditablePostfixTemplate) {
      PostfixTemplatesUtils.writeExternalTemplate(template, parentElement);
    }
  }
}
