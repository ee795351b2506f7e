// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.util.Consumer;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds, finds and removes the language injections of one kind of host.
 */
public abstract class LanguageInjectionSupport {
  public static final ExtensionPointName<LanguageInjectionSupport> EP_NAME =
    ExtensionPointName.create("org.intellij.intelliLang.languageSupport");

  @NotNull
  public abstract String getId();

  @NotNull
  public abstract Class[] getPatternClasses();

  public abstract boolean isApplicableTo(PsiLanguageInjectionHost host);

  public abstract boolean addInjectionInPlace(Language language, PsiLanguageInjectionHost psiElement);

  public abstract boolean removeInjectionInPlace(PsiLanguageInjectionHost psiElement);

  public boolean removeInjection(PsiElement psiElement) {
    return psiElement instanceof PsiLanguageInjectionHost && removeInjectionInPlace((PsiLanguageInjectionHost)psiElement);
  }

  @Nullable
  public abstract String getHelpId();

  public abstract BaseInjection createInjection(Element element);

  public abstract AnAction[] createAddActions(Project project, Consumer<? super BaseInjection> consumer);

  public abstract AnAction createEditAction(Project project, Factory<? extends BaseInjection> producer);

  public boolean useDefaultCommentInjector() {
    return true;
  }

  @Nullable
  public BaseInjection findCommentInjection(@NotNull PsiElement host, @Nullable Ref<? super PsiElement> commentRef) {
    // This stub always returns null. The real default looks for an injection comment before the
    // host.
    return null;
  }
}
