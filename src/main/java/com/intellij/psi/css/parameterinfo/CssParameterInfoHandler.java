/*
 * Provides parameter-info hints for CSS values. It finds the value owner at the caret, offers that
 * owner's value descriptors as hint items, and renders each descriptor's syntax with the part
 * under the caret highlighted. The creation and update paths both locate the owner through
 * findElement. updateParameterInfo records the owner and stores the raw caret offset as the
 * "current parameter". findHighlightingDescriptor later reads that value back as a file offset,
 * not as an index. Rendering matches the owner's current value against the descriptor and
 * highlights either the descriptor at the caret or the deepest part that fails to match.
 */
package com.intellij.psi.css.parameterinfo;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.css.CssDescriptorOwner;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.CssValueOwner;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.CssValueOwnerDescriptor;
import com.intellij.psi.css.descriptor.CssVersionDescriptorComparator;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueMatchData;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.descriptor.visitor.CssParameterInfoValueDescriptorsVisitor;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssParameterInfoHandler implements ParameterInfoHandler<CssValueOwner, CssValueOwnerDescriptor> {
  public boolean couldShowInLookup() {
    // Hints are never offered from completion lookup items, so getParametersForLookup just returns
    // an empty array.
    return false;
  }

  public Object[] getParametersForLookup(LookupElement item, ParameterInfoContext context) {
    return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
  }

  @Override
  public CssValueOwner findElementForParameterInfo(@NotNull final CreateParameterInfoContext context) {
    final CssValueOwner element = findElement(context.getFile(), context.getOffset());
    if (element instanceof CssDescriptorOwner) {
      final Collection<? extends CssElementDescriptor> descriptors = ((CssDescriptorOwner)element).getDescriptors();

      // Descriptors that do not apply in this element's context are dropped before the items are
      // built.
      final Collection<? extends CssElementDescriptor> filteredDescriptors = CssDescriptorsUtil.filterDescriptorsByContext(descriptors, element);

      // The TreeSet keys on the value descriptor's structure, so descriptors with equal value
      // syntax collapse into one. The stream is sorted by version before collecting, and
      // TreeSet.add ignores later equal keys, so the first descriptor in version order is the one
      // kept.
      final Set<CssValueOwnerDescriptor> uniqueDescriptors = filteredDescriptors.stream()
        .filter(p -> p instanceof CssValueOwnerDescriptor)
        .sorted(new CssVersionDescriptorComparator())
        .map(p -> (CssValueOwnerDescriptor)p)
        .collect(Collectors.toCollection(() -> new TreeSet<>((o1, o2) -> Comparing.compare(o1.getValueDescriptor(), o2.getValueDescriptor(),
                                                                                           new CssParameterInfoValueDescriptorComparator()))));
      // With no usable descriptors no items are set, but the element is still returned.
      if (!uniqueDescriptors.isEmpty()) {
        context.setItemsToShow(ArrayUtil.toObjectArray(uniqueDescriptors));
      }
    }

    return element;
  }

  @Override
  public void showParameterInfo(@NotNull final CssValueOwner element, @NotNull final CreateParameterInfoContext context) {
    // The hint is anchored one character past the element's text offset.
    context.showHint(element, element.getTextOffset() + 1, this);
  }

  @Override
  public CssValueOwner findElementForUpdatingParameterInfo(@NotNull final UpdateParameterInfoContext context) {

    CssValueOwner element = findElement(context.getFile(), context.getOffset());
    if (element != null) {
      PsiElement declaration = context.getParameterOwner();

      // Updating continues only while no owner is recorded or the caret is still in the same
      // owner; a different owner yields null.
      if (declaration == null || declaration == element) return element;
      return null;
    }
    return null;
  }

  @Override
  public void updateParameterInfo(@NotNull final CssValueOwner valueOwner, @NotNull final UpdateParameterInfoContext context) {
    // Moving into a different value owner closes the hint instead of retargeting it.
    if (context.getParameterOwner() != null && !valueOwner.equals(context.getParameterOwner())) {
      context.removeHint();
    }
    else {
      context.setParameterOwner(valueOwner);
      // The caret offset, not a parameter index, is stored here.
      context.setCurrentParameter(context.getOffset());
    }
  }

  @Override
  public void updateUI(final CssValueOwnerDescriptor elementDescriptor, @NotNull final ParameterInfoUIContext context) {
    updateUIText(elementDescriptor, context);
  }

  @Nullable
  public static String updateUIText(final CssValueOwnerDescriptor elementDescriptor, @NotNull final ParameterInfoUIContext context) {
    // Returns null and sets up nothing when the recorded owner is not a CssValueOwner.
    PsiElement parameterOwner = context.getParameterOwner();
    CssValueDescriptor highlightingDescriptor = null;
    if (parameterOwner instanceof CssValueOwner) {
      final CssTermList valueElement = ((CssValueOwner)parameterOwner).getValue();

      // A missing or invalid value leaves highlightingDescriptor null, so the syntax is shown
      // without highlighting.
      if (valueElement != null && valueElement.isValid()) {
        CssValueMatchData matchData = valueElement.matchWithValueDescriptor(elementDescriptor.getValueDescriptor());
        highlightingDescriptor = findHighlightingDescriptor(context, valueElement, matchData);
        // When nothing maps to the caret position, the deepest unmatched part is highlighted so
        // the user sees where the value goes wrong.
        if (highlightingDescriptor == null) {
          CssValueMatchData deepestNotMatchedData = matchData.findDeepestNotMatchedData();
          if (deepestNotMatchedData != null) {
            highlightingDescriptor = deepestNotMatchedData.getDescriptor();
          }
        }
      }

      // Descriptors with an obsolete version are drawn struck out.
      boolean strikeout = (elementDescriptor.getValueDescriptor().getObsoleteVersion() != null);

      // The visitor builds the syntax text and reports the character range of
      // highlightingDescriptor within it.
      final CssParameterInfoValueDescriptorsVisitor parameterInfoBuilder = new CssParameterInfoValueDescriptorsVisitor(highlightingDescriptor, false, false);
      elementDescriptor.getValueDescriptor().accept(parameterInfoBuilder);
      final String parameterInfoString = parameterInfoBuilder.getParameterInfo();
      final int highlightStartOffset = parameterInfoBuilder.getHighlightingStart();
      final int highlightEndOffset = parameterInfoBuilder.getHighlightingEnd();

      return context.setupUIComponentPresentation(parameterInfoString, highlightStartOffset, highlightEndOffset, false, strikeout, false, context.getDefaultParameterColor());
    }
    return null;
  }

  @Nullable
  private static CssValueDescriptor findHighlightingDescriptor(@NotNull ParameterInfoUIContext context,
                                                               @NotNull CssTermList valueElement,
                                                               @NotNull CssValueMatchData matchData) {
    // get found descriptor for specified offset
    if (context.getCurrentParameterIndex() < 0) return null;
    // The current parameter "index" holds the caret offset stored by updateParameterInfo, so it is
    // used directly as a file offset.
    PsiElement elementAt = valueElement.getContainingFile().findElementAt(context.getCurrentParameterIndex());
    if (elementAt == null) return null;
    ASTNode node = elementAt.getNode();
    if (node == null) return null;
    
    // A caret on whitespace moves to the next visible leaf unless that leaf is punctuation. For "a
    // | b" the highlight therefore lands on b.
    if (elementAt instanceof PsiWhiteSpace) {
      PsiElement nextVisibleLeaf = PsiTreeUtil.nextVisibleLeaf(elementAt);
      if (nextVisibleLeaf != null) {
        ASTNode nextVisibleLeafNode = nextVisibleLeaf.getNode();
        if (nextVisibleLeafNode != null) {
          IElementType elementType = nextVisibleLeafNode.getElementType();
          if (!CssElementTypes.PUNCTUATION.contains(elementType)) {
            elementAt = nextVisibleLeaf;
            node = elementAt.getNode();
            if (node == null) return null;
          }
        }
      }
    }
    
    IElementType elementType = node.getElementType();
    // On a semicolon or punctuation the caret steps back to a preceding non-punctuation leaf. For
    // example, a caret just before ";" in "color: red;" highlights red.
    if (elementType == CssElementTypes.CSS_SEMICOLON || CssElementTypes.PUNCTUATION.contains(elementType)) {
      PsiElement prevVisibleLeaf = PsiTreeUtil.prevVisibleLeaf(elementAt);
      if (prevVisibleLeaf != null && !CssElementTypes.PUNCTUATION.contains(prevVisibleLeaf.getNode().getElementType())) {
        elementAt = prevVisibleLeaf;
      }
    }
    CssValueDescriptor result = null;
    // Walks up from the leaf until the match data knows a descriptor for some ancestor, returning
    // null if none up to the root does.
    for (; elementAt != null; elementAt = elementAt.getParent()) {
      result = matchData.findDeepestDescriptorForElement(elementAt); 
      if (result != null) break; 
    }
    return result;
  }
  
  @Nullable
  private static CssValueOwner findElement(final PsiFile file, final int offset) {
    final PsiElement psiElement = file.findElementAt(offset);
    if (psiElement != null) {
      CssValueOwner valueOwner = PsiTreeUtil.getParentOfType(psiElement, CssValueOwner.class);
      // Whitespace outside any owner retries from the start of the previous visible leaf. This
      // lets a caret after trailing spaces still find the value before them.
      if (valueOwner == null && psiElement instanceof PsiWhiteSpace) {
        PsiElement prevVisibleLeaf = PsiTreeUtil.prevVisibleLeaf(psiElement);
        return prevVisibleLeaf != null ? findElement(file, prevVisibleLeaf.getTextRange().getStartOffset()) : null;
      }
      else if (valueOwner != null) {
        // When the caret is inside the owner but outside its value range, an enclosing owner is
        // preferred if one exists.
        if (!valueOwner.getValueTextRange().containsOffset(offset)) {
          CssValueOwner parentOwner = PsiTreeUtil.getParentOfType(valueOwner, CssValueOwner.class);
          if (parentOwner != null) return parentOwner;
        }
        return valueOwner;
      }
      else {
        // Otherwise the nearest preceding sibling owner, if any, is used.
        return PsiTreeUtil.getPrevSiblingOfType(psiElement, CssValueOwner.class);
      }
    }
    return null;
  }

}
