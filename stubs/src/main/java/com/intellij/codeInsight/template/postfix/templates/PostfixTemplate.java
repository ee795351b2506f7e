// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A postfix template: typed after an expression as ".key", it rewrites the expression (e.g. expr.if).
 */
public abstract class PostfixTemplate {
  private final String myId;
  private final String myPresentableName;
  private final String myKey;
  private final String myExample;
  private final PostfixTemplateProvider myProvider;

  protected PostfixTemplate(@Nullable String id,
                            @NotNull String name,
                            @NotNull String example,
                            @Nullable PostfixTemplateProvider provider) {
    myId = id != null ? id : getClass().getName() + "#" + name;
    myPresentableName = name;
    myKey = "." + name;
    myExample = example;
    myProvider = provider;
  }

  protected PostfixTemplate(@NotNull String name, @NotNull String example) {
    this(null, name, example, null);
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public String getPresentableName() {
    return myPresentableName;
  }

  /**
   * What is typed to invoke the template, e.g. ".if".
   */
  @NotNull
  public String getKey() {
    return myKey;
  }

  @NotNull
  public String getExample() {
    return myExample;
  }

  @Nullable
  public PostfixTemplateProvider getProvider() {
    return myProvider;
  }

  public boolean isBuiltin() {
    return true;
  }

  public boolean isEditable() {
    return true;
  }

  public abstract boolean isApplicable(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset);

  public abstract void expand(@NotNull PsiElement context, @NotNull Editor editor);
}
