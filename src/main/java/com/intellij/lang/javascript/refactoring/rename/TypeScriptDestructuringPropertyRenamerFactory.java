/*
 * For a TypeScript destructuring property being renamed, finds what that property's own
 * destructuring reference resolves to and offers to give those elements the same new name. Unlike
 * the combined-type member renamer, it ignores the usages passed in and works only from the
 * element's references. Suggested names cannot be edited.
 */
package com.intellij.lang.javascript.refactoring.rename;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyReference;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.refactoring.rename.naming.NameSuggester;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptDestructuringPropertyRenamerFactory implements AutomaticRenamerFactory {
  @Override
  public boolean isApplicable(@NotNull PsiElement element) {
    return element instanceof JSDestructuringProperty && DialectDetector.isTypeScript(element);
  }

  @Override
  public @Nls @Nullable String getOptionName() {
    return null;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public void setEnabled(boolean enabled) {
  }

  @Override
  public @NotNull AutomaticRenamer createRenamer(PsiElement element, String newName, Collection<UsageInfo> usages) {
    // The usages collection is not passed on; the renamer works from the element alone.
    return new DestructuringPropertyAutomaticRenamer(element, newName);
  }

  private static class DestructuringPropertyAutomaticRenamer extends AutomaticRenamer {
    DestructuringPropertyAutomaticRenamer(PsiElement element, String name) {
      // Only the first JSDestructuringPropertyReference among the element's references is used;
      // with none, the renamer is left with no elements.
      JSDestructuringPropertyReference reference = ContainerUtil.findInstance(element.getReferences(), JSDestructuringPropertyReference.class);
      if (reference == null) return;

      // All resolve results are kept, so a property that resolves to several declarations yields
      // several rename candidates.
      ResolveResult[] resolveResult = reference.multiResolve(false);
      for (PsiElement psiElement : JSResolveResult.toElements(resolveResult)) {
        // Identity comparison here, unlike equals in the combined-type renamer; it drops the
        // renamed element and any target without a name.
        if (psiElement instanceof PsiNamedElement && psiElement != element) {
          myElements.add((PsiNamedElement)psiElement);
        }
      }
      suggestAllNames("", name);
    }

    @Override
    protected String suggestNameForElement(PsiNamedElement element, NameSuggester suggester, String newClassName, String oldClassName) {
      // Each candidate gets the new name verbatim; the old name is not consulted.
      return newClassName;
    }

    @Override
    public @Nls String getDialogTitle() {
      return JSBundle.message("rename.destructuring.property.title");
    }

    @Override
    public @Nls String getDialogDescription() {
      return JSBundle.message("rename.destructuring.property.description");
    }

    @Override
    public String entityName() {
      return StringUtil.capitalize(JSBundle.message("javascript.language.term.property"));
    }

    @Override
    public boolean isSelectedByDefault() {
      return true;
    }

    @Override
    public boolean allowChangeSuggestedName() {
      return false;
    }
  }
}
