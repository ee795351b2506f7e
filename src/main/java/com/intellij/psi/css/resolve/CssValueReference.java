/*
 * Resolves a reference to a CSS @value name and offers completion variants for it. Both resolve
 * and getVariants go through processValueRules, which finds the enclosing ruleset list and passes
 * each element declared by its @value rules to a processor, visiting the rules from last to first.
 * Resolution stops at the first element whose name equals the reference text and is cached through
 * ResolveCache, while completion visits every element.
 */
package com.intellij.psi.css.resolve;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.css.CssNamedElement;
import com.intellij.psi.css.CssRulesetList;
import com.intellij.psi.css.CssValueDeclaration;
import com.intellij.psi.css.CssValueImportedAlias;
import com.intellij.psi.css.CssValueRule;
import com.intellij.psi.css.reference.CssReference;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference to <code>@value</code> definition
 */
public class CssValueReference extends PsiReferenceBase<PsiElement> implements CssReference {

  private static final ResolveCache.AbstractResolver<CssValueReference, CssNamedElement> RESOLVER = (reference, incompleteCode) -> {
    String text = reference.getValue();
    if (text.isEmpty()) return null;
    Ref<CssNamedElement> result = Ref.create();
    processValueRules(reference.getElement(), element -> {
      if (text.equals(element.getName())) {
        result.set(element);
        // Returning false ends the walk right after the first match.
        return false;
      }
      return true;
    });
    return result.get();
  };

  public CssValueReference(@NotNull PsiElement element) {
    super(element);
  }

  @Override
  @NotNull
  public String getUnresolvedMessagePattern() {
    return "@value " + getCanonicalText() + " not found";
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    // Goes through ResolveCache so RESOLVER is not rerun on every call while a cached result is
    // held.
    return ResolveCache.getInstance(myElement.getProject()).resolveWithCaching(this, RESOLVER, false, false);
  }

  @Override
  @NotNull
  public Object[] getVariants() {
    SmartList<LookupElement> result = new SmartList<>();
    
    processValueRules(myElement, element -> {
      String name = element.getName();
      // Elements without a name are left out of completion.
      if (name != null) {
        LookupElementBuilder lookup = LookupElementBuilder.create(element)
          .withIcon(CssValueRule.ICON)
          .withTypeText("@value");
        if (element instanceof CssValueDeclaration) {
          lookup = lookup.withTailText(' ' + ((CssValueDeclaration)element).getValueValueText(), true);
        }
        else if (element instanceof CssValueImportedAlias) {
          ItemPresentation presentation = element.getPresentation();
          if (presentation != null && presentation.getLocationString() != null) {
            // For example, an alias "a" whose presentable text is "b" with location "x.css" gets
            // the tail " b from x.css", but if the presentable text is "a" it gets " from x.css".
            String text = name.equals(presentation.getPresentableText()) 
                          ? " from " + presentation.getLocationString() 
                          : ' ' + presentation.getPresentableText() + " from " + presentation.getLocationString();
            lookup = lookup.withTailText(text, true);
          }
        }
        result.add(lookup);
      }
      // Always true, so every declared element is offered.
      return true;
    });
    
    return result.toArray();
  }
  
  private static void processValueRules(@NotNull PsiElement element, @NotNull Processor<? super CssNamedElement> processor) {
    // With no enclosing ruleset list nothing is visited, so resolve yields null and getVariants
    // returns an empty array.
    CssRulesetList list = PsiTreeUtil.getParentOfType(element, CssRulesetList.class);
    if (list != null) {
      for (PsiElement child = list.getLastChild(); child != null; child = child.getPrevSibling()) {
        if (child instanceof CssValueRule) {
          // A false from the processor ends the whole walk, not just this rule.
          if (!((CssValueRule)child).processValueDeclaringElements(processor)) return;
        }
      }
    }
  }
}
