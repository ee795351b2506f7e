/*
 * Offers, during a TypeScript rename, to rename other named elements that the renamed element's
 * usages resolve to as well. For each usage with a poly-variant reference, every resolve target is
 * checked. A merged-type implicit target stands for its explicit element, and a target reached
 * through a destructuring property reference is taken as is. The renamed element itself is
 * excluded. Each collected element is proposed exactly the new name, which the user cannot edit. A
 * flag set while collecting later picks the dialog description.
 */
package com.intellij.lang.javascript.refactoring.rename;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyReference;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.refactoring.rename.naming.NameSuggester;
import com.intellij.usageView.UsageInfo;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCombinedTypeMemberAutomaticRenamerFactory implements AutomaticRenamerFactory {
  @Override
  public boolean isApplicable(@NotNull PsiElement element) {
    // Destructuring properties are left to TypeScriptDestructuringPropertyRenamerFactory, whose
    // check accepts exactly these elements, so the two factories never both apply to one element.
    return DialectDetector.isTypeScript(element) && !(element instanceof JSDestructuringProperty);
  }

  @Override
  public @Nullable String getOptionName() {
    return null;
  }

  @Override
  public boolean isEnabled() {
    // Always reports enabled; setEnabled below ignores its argument, so this state cannot be
    // switched off through this factory.
    return true;
  }

  @Override
  public void setEnabled(boolean enabled) {
  }

  @Override
  public @NotNull AutomaticRenamer createRenamer(final PsiElement element, final String newName, final Collection<UsageInfo> usages) {
    return new JSCombinedTypeMemberAutomaticRenamer(element, newName, usages);
  }

  private static class JSCombinedTypeMemberAutomaticRenamer extends AutomaticRenamer {
    private boolean hasDestructuringUsages = false;

    JSCombinedTypeMemberAutomaticRenamer(PsiElement element, String newName, Collection<UsageInfo> usages) {
      // All collection runs in the constructor, so myElements and the suggested names are complete
      // by the time createRenamer returns.
      addCombinedTypeUsages(element, newName, usages);
    }

    private void addCombinedTypeUsages(@NotNull PsiElement element, String newName, @NotNull Collection<UsageInfo> usages) {
      if (!DialectDetector.isTypeScript(element)) return;

      for (UsageInfo usageInfo : usages) {
        PsiReference reference = usageInfo.getReference();
        // References that are not poly-variant contribute nothing.
        if (reference instanceof PsiPolyVariantReference) {
          Collection<PsiElement> elements = JSResolveResult.resolveReference((PsiPolyVariantReference)reference);
          for (PsiElement elementToRename : elements) {
            // Stays null for targets that are neither merged implicit elements nor reached through
            // a destructuring reference; isApplicable rejects null, so such targets are skipped.
            PsiElement actualElement = null;
            if (elementToRename instanceof TypeScriptMergedTypeImplicitElement) {
              actualElement = ((TypeScriptMergedTypeImplicitElement)elementToRename).getExplicitElement();
            }
            // Checked after the merged-type case and overrides it: for a destructuring reference
            // the resolved target itself is used, even if it is a merged implicit element.
            if (reference instanceof JSDestructuringPropertyReference) {
              hasDestructuringUsages = true;
              actualElement = elementToRename;
            }
            if (isApplicable(element, actualElement)) {
              // The cast holds because isApplicable has already checked instanceof
              // PsiNamedElement.
              myElements.add((PsiNamedElement)actualElement);
            }
          }
        }
      }
      // suggestNameForElement below ignores the old name and returns the new one, so every
      // collected element is proposed newName unchanged.
      suggestAllNames("", newName);
    }

    private static boolean isApplicable(@NotNull PsiElement element, PsiElement actualElement) {
      // Uses equals rather than identity to exclude the element being renamed; a null target fails
      // the instanceof test.
      return actualElement instanceof PsiNamedElement && !element.equals(actualElement);
    }

    @Override
    protected String suggestNameForElement(PsiNamedElement element, NameSuggester suggester, String newQName, String originalClassName) {
      return newQName;
    }

    @Override
    public @Nls String getDialogTitle() {
      return JSBundle.message("rename.type.members.title");
    }

    @Override
    public @Nls String getDialogDescription() {
      // Chosen from whether any destructuring reference was seen while the constructor collected
      // elements.
      return hasDestructuringUsages
             ? JSBundle.message("rename.type.members.destructuring.description")
             : JSBundle.message("rename.type.members.union.intersection.mapped.description");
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
