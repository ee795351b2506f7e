package com.intellij.lang.javascript.liveTemplates;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The live template context of a statement: the abbreviation is typed where a statement starts, as
 * a lone name forming a statement of its own. It refines the context of the code of a dialect.
 */
public abstract class JSStatementContextTypeBase extends TemplateContextType {
  @NotNull private final Class<? extends TemplateContextType> myBaseContextType;

  /**
   * Every subclass shows the same presentable name, "Statement", and differs only in its id and
   * base context.
   */
  protected JSStatementContextTypeBase(@NotNull String id, @NotNull Class<? extends TemplateContextType> baseContextType) {
    super(id, "Statement");
    myBaseContextType = baseContextType;
  }

  /**
   * The context of the code this statement context refines.
   */
  @NotNull
  public Class<? extends TemplateContextType> getBaseContextType() {
    return myBaseContextType;
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    // At the end of the file findElementAt can return null, which isStatementStart treats as not
    // in context.
    return isStatementStart(file.findElementAt(offset));
  }

  /**
   * True for the name of an unqualified reference that is a whole expression statement, like "foo"
   * in "foo;".
   */
  protected boolean isStatementStart(@Nullable PsiElement at) {
    // The parent must be an unqualified reference. In "a.foo" the reference has a qualifier, and
    // in "foo()" its parent is a call rather than a statement, so neither matches.
    final PsiElement parent = at != null ? at.getParent() : null;
    return parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == null &&
           parent.getParent() instanceof JSExpressionStatement;
  }
}
