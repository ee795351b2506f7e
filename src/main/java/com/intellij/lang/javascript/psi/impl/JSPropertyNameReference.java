/*
 * Resolves the name of a JSProperty to its declarations by combining a JSPropertyNameResolver pass
 * through JSResolveUtil with any references that registered providers attach to the name
 * identifier. multiResolve gathers both sets, and resolve accepts only a single valid result.
 * isReferenceTo works from those results after unwrapping TypeScript proxy elements into their
 * explicit elements, and matches by identity, by class member hierarchy, or by name plus
 * namespace. The only state is the property and name given at construction, and completion
 * variants come solely from provider references.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSPropertyNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPropertyNameReference implements PsiPolyVariantReference {
  @NotNull private final JSProperty myProperty;
  /**
   * Returned as the canonical text; it is final and is not re-read from the property, so a rename
   * through handleElementRename does not change it.
   */
  @NotNull private final String myPropertyName;

  public JSPropertyNameReference(@NotNull JSProperty property, @NotNull final String propertyName) {
    myProperty = property;
    myPropertyName = propertyName;
  }

  @Override
  @NotNull
  public JSProperty getElement() {
    return myProperty;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    final ASTNode node = myProperty.findNameIdentifier();
    // Without a name identifier, the property's own text range is returned as is.
    if (node == null) return myProperty.getTextRange();

    // Quoted names exclude their quotes: for "foo" (length 5) at offset 0 in its parent, delta 1
    // gives the range 1 to 4, covering foo. A string token shorter than 2 characters keeps delta
    // 0.
    boolean inQuotes = node.getElementType() == JSTokenTypes.STRING_LITERAL && node.getTextLength() >= 2;
    int delta = inQuotes ? 1:0;

    final int nodeOffset = node.getPsi().getStartOffsetInParent();
    return new TextRange(nodeOffset + delta, nodeOffset + node.getTextLength() - delta);
  }

  @Override
  @Nullable
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    // Returns null for no results, for two or more (ambiguous) results, or for a single result
    // that is not valid.
    return results.length == 0 || results.length > 1 || !results[0].isValidResult() ? null :
           results[0].getElement();
  }

  @Override
  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // An invalid property yields no results rather than attempting resolution.
    if (!myProperty.isValid()) return ResolveResult.EMPTY_ARRAY;
    PsiReference[] refs;
    // Provider references are looked up only when a name identifier exists; otherwise an empty
    // array is used, so merge returns the resolver results unchanged.
    if (myProperty.getNameIdentifier() != null) {
      refs = ReferenceProvidersRegistry.getReferencesFromProviders(myProperty.getNameIdentifier());
    } else {
      refs = EMPTY_ARRAY;
    }
    final ResolveResult[] results = JSResolveUtil.resolve(myProperty.getContainingFile(), this, new JSPropertyNameResolver(), incompleteCode);
    return merge(results, refs, incompleteCode);
  }

  private ResolveResult[] merge(ResolveResult[] resolves, PsiReference[] providedReferences, boolean incompleteCode) {
    // With no provider references, resolver results come back untouched, including any that point
    // at the property itself.
    if (providedReferences.length == 0) return resolves;
    List<ResolveResult> resultList = new ArrayList<ResolveResult>();
    for (ResolveResult resolveResult : resolves) {
      // When provider references exist, resolver results equal to the property itself are dropped,
      // so the merged list does not resolve the name to its own declaration.
      if (resolveResult.getElement() != myProperty) {
        resultList.add(resolveResult);
      }
    }
    for (PsiReference reference : providedReferences) {
      // Poly-variant references contribute every result they return, valid or not. Single
      // references contribute only a non-null, valid target, wrapped in a JSResolveResult.
      if (reference instanceof PsiPolyVariantReference) {
        ResolveResult[] providedResolves = ((PsiPolyVariantReference)reference).multiResolve(incompleteCode);
        resultList.addAll(Arrays.asList(providedResolves));
      }
      else {
        PsiElement resolve = reference.resolve();
        if (resolve != null && resolve.isValid()) {
          resultList.add(new JSResolveResult(resolve));
        }
      }
    }
    return resultList.toArray(ResolveResult.EMPTY_ARRAY);
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    return myPropertyName;
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    // Renames by setting the property's name; null is returned instead of the updated element.
    myProperty.setName(newElementName);
    return null;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    // Binding is not supported here: the element is ignored and null is returned.
    return null;
  }

  @NotNull
  private List<PsiElement> resolveAndUnwrapMergedTypeMembers() {
    final PsiElement resolveResult = resolve();

    if (resolveResult instanceof TypeScriptProxyImplicitElement) {
      return ContainerUtil.createMaybeSingletonList(((TypeScriptProxyImplicitElement)resolveResult).getExplicitElement());
    } else if (resolveResult != null) {
      return ContainerUtil.createMaybeSingletonList(resolveResult);
    } else {
      final List<PsiElement> result = new ArrayList<PsiElement>();
      final ResolveResult[] resolveResultArray = multiResolve(false);
      for (ResolveResult resolveResultItem : resolveResultArray) {
        final PsiElement item = resolveResultItem.getElement();
        if (item instanceof TypeScriptProxyImplicitElement) {
          final PsiElement explicitElement = ((TypeScriptProxyImplicitElement)item).getExplicitElement();
          if (!result.contains(explicitElement)) {
            result.add(explicitElement);
          }
        }
      }
      return result;
    }
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // Proxies are compared through the explicit element they wrap.
    if (element instanceof TypeScriptProxyImplicitElement) {
      return isReferenceTo(((TypeScriptProxyImplicitElement)element).getExplicitElement());
    }

    if (element instanceof TypeScriptField || element instanceof TypeScriptFunction) {
      final JSClass containingClass = JSUtils.getMemberContainingClass(element);
      // For a class member, a resolved element matches if it is the same element, or if it is a
      // class member whose hierarchy includes the target's class.
      if (containingClass != null) {
        final List<PsiElement> resolveResultList = resolveAndUnwrapMergedTypeMembers();
        for(PsiElement resolveResult: resolveResultList) {
          if (resolveResult == element) return true;

          final JSClass resolveContainerClassCandidate = JSUtils.getMemberContainingClass(resolveResult);
          if (resolveContainerClassCandidate == null || !(resolveResult instanceof JSPsiElementBase)) continue;

          if (JSInheritanceUtil.checkMemberHierarchyIncludeClass((JSPsiElementBase)resolveResult, containingClass)) return true;
        }
        return false;
      }
      else if (element instanceof TypeScriptPropertySignature || element instanceof TypeScriptFunctionSignature) {
        return resolveAndUnwrapMergedTypeMembers().stream().anyMatch(e->e == element);
      }
    }
    // A definition expression matches when its reference expression refers to any of the resolved
    // elements.
    if (element instanceof JSDefinitionExpression) {
      final JSExpression expression = ((JSDefinitionExpression)element).getExpression();
      if (expression instanceof JSReferenceExpression) {
        return resolveAndUnwrapMergedTypeMembers().stream().anyMatch(e->((JSReferenceExpression)expression).isReferenceTo(e));
      }
    }

    // Another property matches a resolved element other than itself when the names are equal and
    // the namespaces agree. Namespaces agree when either side lacks an explicitly declared
    // namespace, or when both come from the same namespace.
    if (element instanceof JSProperty) {
      final List<PsiElement> psiElements = resolveAndUnwrapMergedTypeMembers();

      for (PsiElement psiElement : psiElements) {
        if (element == psiElement ||
            !(psiElement instanceof JSPsiElementBase)
           ) continue;

        String elementName = ((JSNamedElement)element).getName();
        String resolvedElementName = ((JSPsiElementBase)psiElement).getName();

        if (StringUtil.equals(elementName, resolvedElementName) &&
            (
              !((JSProperty)element).getJSNamespace().isExplicitlyDeclared() ||
              !((JSPsiElementBase)psiElement).getJSNamespace().isExplicitlyDeclared() ||
              JSSymbolUtil.areElementsFromSameNamespace((JSProperty)element, (JSPsiElementBase)psiElement)
            )
          ) {
          return true;
        }
      }
    }

    return false;
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    // Variants come from providers registered on the whole property, whereas multiResolve queries
    // providers on the name identifier. Empty variant arrays are skipped.
    PsiReference[] refs = ReferenceProvidersRegistry.getReferencesFromProviders(myProperty);
    List<Object> list = new ArrayList<Object>();
    for (PsiReference ref : refs) {
      Object[] variants = ref.getVariants();
      if (variants.length > 0) {
        list.addAll(Arrays.asList(variants));
      }
    }
    return ArrayUtil.toObjectArray(list);
  }

  @Override
  public boolean isSoft() {
    // Soft, so an unresolved property name is not reported as an error.
    return true;
  }
}
