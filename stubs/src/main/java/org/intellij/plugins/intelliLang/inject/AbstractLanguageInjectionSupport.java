// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Factory;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.util.Consumer;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.intellij.plugins.intelliLang.inject.config.ui.AbstractInjectionPanel;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractLanguageInjectionSupport extends LanguageInjectionSupport {
  @NotNull
  @Override
  public Class[] getPatternClasses() {
    return new Class[0];
  }

  @Override
  public boolean isApplicableTo(PsiLanguageInjectionHost host) {
    return false;
  }

  @Override
  public boolean addInjectionInPlace(Language language, PsiLanguageInjectionHost psiElement) {
    return false;
  }

  @Override
  public boolean removeInjectionInPlace(PsiLanguageInjectionHost psiElement) {
    return false;
  }

  @Nullable
  @Override
  public String getHelpId() {
    return null;
  }

  @Override
  public BaseInjection createInjection(Element element) {
    return new BaseInjection(getId());
  }

  @Override
  public AnAction[] createAddActions(Project project, Consumer<? super BaseInjection> consumer) {
    return AnAction.EMPTY_ARRAY;
  }

  @Override
  public AnAction createEditAction(Project project, Factory<? extends BaseInjection> producer) {
    return null;
  }

  /**
   * Edits the produced injection in the generic dialog; there is no dialog here.
   */
  public static void perform(@NotNull Project project, @NotNull Factory<? extends BaseInjection> producer) {
  }

  /**
   * Shows the panel in a dialog; true when it was confirmed. There is no dialog here.
   */
  public static boolean showEditInjectionDialog(@NotNull Project project,
                                                @NotNull AbstractInjectionPanel<?> panel,
                                                @Nullable Runnable beforeOkAction,
                                                @Nullable String helpId) {
    return false;
  }
}
