/*
 * Supplies documentation text for `process.env.NAME` references in JavaScript. Quick-navigate and
 * doc requests find the variable name through the reference under the caret, then look it up in
 * the project-wide map from DefinedEnvironmentVariablesProvider. The result reports the variable
 * as undefined, as empty, or with its value. For completion popups,
 * getDocumentationElementForLookupItem wraps the suggested name in a fake element, and generateDoc
 * later reads the name back from it instead of from a reference.
 */
package com.intellij.javascript.nodejs.documentation;

import com.intellij.javascript.nodejs.codeInsight.NodeFrameworkIndexingHandler;
import com.intellij.javascript.nodejs.execution.DefinedEnvironmentVariablesProvider;
import com.intellij.lang.javascript.documentation.JavaScriptDocumentationProvider;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.util.ObjectUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeProcessEnvDocumentationProvider extends JavaScriptDocumentationProvider {
  @Nullable
  @Override
  public String getQuickNavigateInfo(final PsiElement element, final PsiElement originalElement) {
    return generateInfoByReferenceElement(originalElement);
  }

  @Nullable
  @Override
  public String generateDoc(final PsiElement element, @Nullable final PsiElement originalElement) {
    // Completion path: this element comes from getDocumentationElementForLookupItem, so the name
    // comes from the lookup item, not from a reference in the source.
    if (element instanceof MyFakeCompletionElement) {
      return generateInfo(element.getProject(), ((MyFakeCompletionElement)element).myEnvName);
    }
    return generateInfoByReferenceElement(originalElement);
  }

  @Nullable
  @Override
  public PsiElement getDocumentationElementForLookupItem(final PsiManager psiManager, final Object object, final PsiElement element) {
    // `element` is the completion position; a fake element is made only when it sits in a
    // `process.env.X` reference, otherwise null leaves the lookup item undocumented here.
    if (getEnvName(element) != null && object instanceof JSImplicitElement) {
      return new MyFakeCompletionElement(element, ((JSImplicitElement)object).getName());
    }
    return null;
  }

  @Nullable
  private static String getEnvName(@Nullable final PsiElement element) {
    if (element == null) {
      return null;
    }
    // The original element is often a leaf token, so this climbs one level to reach the reference;
    // e.g. in `process.env.HOME` the leaf `HOME` gives reference `process.env.HOME`, qualifier
    // `process.env`, result "HOME".
    final PsiElement parent = element instanceof LeafPsiElement ? element.getParent() : element;

    final JSReferenceExpression reference = ObjectUtils.tryCast(parent, JSReferenceExpression.class);
    if (reference != null &&
        NodeFrameworkIndexingHandler.isProcessEnv(ObjectUtils.tryCast(reference.getQualifier(), JSReferenceExpression.class))) {
      return reference.getReferenceName();
    }
    return null;
  }

  @Nullable
  private static String generateInfoByReferenceElement(@Nullable final PsiElement originalElement) {
    final String envName = getEnvName(originalElement);
    // Null unless the element is a reference whose qualifier
    // NodeFrameworkIndexingHandler.isProcessEnv accepts.
    return originalElement != null && envName != null ? generateInfo(originalElement.getProject(), envName) : null;
  }

  @Nullable
  private static String generateInfo(@NotNull final Project project, @NotNull final String envName) {
    // A blank name produces no documentation at all.
    if (StringUtil.isEmptyOrSpaces(envName)) {
      return null;
    }
    final DefinedEnvironmentVariablesProvider envProvider = DefinedEnvironmentVariablesProvider.getInstance(project);
    final Map<String, String> environment = envProvider.getEnvironment();
    // containsKey separates absent from empty: FOO missing gives "FOO is undefined", FOO="" gives
    // "FOO is empty", FOO=bar gives "FOO = bar".
    if (!environment.containsKey(envName)) {
      return envName + " is undefined";
    }
    final String envValue = environment.get(envName);
    if (StringUtil.isEmpty(envValue)) {
      return envName + " is empty";
    }
    return envName + " = " + envValue;
  }

  private static class MyFakeCompletionElement extends FakePsiElement {
    private final PsiElement myParent;
    private final String myEnvName;

    private MyFakeCompletionElement(@NotNull final PsiElement parent, @NotNull final String envName) {myParent = parent;myEnvName = envName;
    }

    @Override
    public PsiElement getParent() {
      return myParent;
    }
  }
}
