// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.rename.naming;

import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renames elements related to a renamed one, each to a name suggested for it.
 */
public abstract class AutomaticRenamer {
  protected final List<PsiNamedElement> myElements = new ArrayList<>();
  private final Map<PsiNamedElement, String> myRenames = new LinkedHashMap<>();

  protected void suggestAllNames(@NotNull String oldClassName, @NotNull String newClassName) {
    NameSuggester suggester = new NameSuggester(oldClassName, newClassName);
    for (PsiNamedElement element : myElements) {
      myRenames.put(element, suggestNameForElement(element, suggester, newClassName, oldClassName));
    }
  }

  protected String suggestNameForElement(PsiNamedElement element, NameSuggester suggester, String newClassName, String oldClassName) {
    String name = element.getName();
    return name == null ? null : suggester.suggestName(name);
  }

  @Nls
  public abstract String getDialogTitle();

  @Nls
  public abstract String getDialogDescription();

  public abstract String entityName();

  public boolean isSelectedByDefault() {
    return false;
  }

  public boolean allowChangeSuggestedName() {
    return true;
  }
}
