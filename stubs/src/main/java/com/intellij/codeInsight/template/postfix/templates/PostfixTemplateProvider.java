// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateEditor;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * The postfix templates of a language, and how user-defined ones are edited and stored.
 */
public interface PostfixTemplateProvider {
  @NotNull
  String getId();

  @Nullable
  String getPresentableName();

  @NotNull
  Set<PostfixTemplate> getTemplates();

  boolean isTerminalSymbol(char currentChar);

  void preExpand(@NotNull PsiFile file, @NotNull Editor editor);

  void afterExpand(@NotNull PsiFile file, @NotNull Editor editor);

  @NotNull
  PsiFile preCheck(@NotNull PsiFile copyFile, @NotNull Editor realEditor, int currentOffset);

  @Nullable
  PostfixTemplateEditor createEditor(@Nullable PostfixTemplate templateToEdit);

  @Nullable
  PostfixTemplate readExternalTemplate(@NotNull String id, @NotNull String name, @NotNull Element template);

  void writeExternalTemplate(@NotNull PostfixTemplate template, @NotNull Element parentElement);
}
