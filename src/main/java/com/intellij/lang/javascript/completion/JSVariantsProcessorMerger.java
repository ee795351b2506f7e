/*
 * Collects completion variants into the inherited per-name result map and decides between
 * competing entries for the same name. addRecordTypeElements turns each property signature of a
 * record type into a result at maximum priority. It rewrites computed or literal-based names
 * through the TypeScript smart completion helpers and creates an implicit element when a member
 * has no single source element. addNeighbourReference raises existing entries for a name to the
 * neighbour-reference priority, or adds a name-only entry. createMergeInfo makes the superclass
 * store VariantLookupElementInfo, whose comparison adds a function-initializer adjustment and a
 * resolve-tag tie-break.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTaggedResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralBasedPropertyElement;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.completion.ItemWithAction;
import com.intellij.lang.typescript.completion.TypeScriptSmartCompletionContributor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVariantsProcessorMerger extends JSLookupElementMerger {
  public JSVariantsProcessorMerger(PsiElement place, @NotNull MergeFilter filter, int resultsLimit, boolean gettersNeedRepetitions) {
    super(place, filter, resultsLimit, gettersNeedRepetitions);
  }

  /**
   * Only PropertySignature members are added; other member kinds of the record type are skipped.
   */
  public void addRecordTypeElements(@NotNull JSRecordType recordType, PsiFile file, final PsiElement placeToResolveComputed) {
    // The record type's own source element becomes the source of any implicit element created
    // below.
    PsiElement source = recordType.getSource().getSourceElement();
    for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {
        JSRecordType.PropertySignature property = (JSRecordType.PropertySignature)member;

        // The file's code-style quote character is passed, so any quoting the helper applies
        // matches the file's style.
        final String name =
          JSSymbolUtil.handleSpecialPropertyNames(property.getMemberName(),
                                                  JSCodeStyleSettings.getQuoteChar(file));
        final JSType jsType = property.getJSType();

        final JSRecordType.MemberSource memberSource = property.getMemberSource();
        // May be null, for example when the member has no single backing element; that case is
        // handled below.
        PsiElement element = memberSource.getSingleElement();
        // The name is adjusted before the implicit element is built, so a created element carries
        // the adjusted name too.
        String adjustedName = adjustNameWithComputedName(name, element, file, placeToResolveComputed);

        if (element == null) {
          element = new JSLocalImplicitElementImpl(adjustedName, jsType, source, JSImplicitElement.Type.Property);
        }
        // Every property is added with MAX_PRIORITY, a COMPLETE match and no type substitutor.
        addResult(element, adjustedName, JSLookupPriority.MAX_PRIORITY, BaseJSSymbolProcessor.MatchType.COMPLETE, null);
      }
    }
  }

  /**
   * Returns the given name unless the element is a computed-name owner or a literal-based property
   * element and a special completion item is found; then that item's text replaces the name.
   */
  @NotNull
  private static String adjustNameWithComputedName(@NotNull String name,
                                                   @Nullable PsiElement element,
                                                   PsiFile file,
                                                   PsiElement placeToResolveConstants) {
    if (element instanceof JSComputedPropertyNameOwner) {
      ItemWithAction specialItem =
        TypeScriptSmartCompletionContributor.getSpecialItemForCompletion((JSComputedPropertyNameOwner)element, placeToResolveConstants);
      if (specialItem != null) name = specialItem.item;
    }
    else if (element instanceof TypeScriptLiteralBasedPropertyElement) {
      // The parent, not the element itself, is evaluated, and its evaluated type drives the item
      // lookup.
      PsiElement original = element.getParent();
      JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
      JSTypeEvaluator.evaluateExpressionOrElementTypes(file, processor, original);
      List<ItemWithAction> items =
        TypeScriptSmartCompletionContributor
          .getSpecialItemsForCompletion(processor.getType(), placeToResolveConstants, null, true);
      // An empty item list gives null here, leaving the name unchanged.
      ItemWithAction item = ContainerUtil.getFirstItem(items);
      if (item != null) name = item.item;
    }

    return name;
  }

  /**
   * With existing variants, each one ranking below the neighbour-reference priority is replaced by
   * a copy at that priority. With none and onlyApplyPriority false, a name-only SimpleMergeInfo is
   * stored; with none and onlyApplyPriority true, nothing happens.
   */
  public void addNeighbourReference(@NotNull JSQualifiedName neighbourReference, boolean onlyApplyPriority) {
    String name = neighbourReference.getName();
    // An unknown name is treated as an empty collection, not null, by the check below.
    Collection<JSLookupElementInfo> variants = myResults.get(name);

    if (!variants.isEmpty()) {
      // raise variants that rank below neighbour references to the neighbour reference priority
      List<JSLookupElementInfo> newVariants = new ArrayList<>(variants.size());
      boolean rePut = false;

      for (JSLookupElementInfo variant : variants) {
        // A negative result means the stored variant ranks below the given priority; element,
        // match type and place are passed as null.
        if (variant.compareTo(null, JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY, null, myPlace) < 0) {
          rePut = true;
          newVariants.add(variant.withNewPriority(JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY));
        }
        else {
          newVariants.add(variant);
        }
      }

      // The whole collection is replaced, keeping the original order, and only when at least one
      // variant was raised.
      if (rePut) myResults.put(name, newVariants);
    }
    else if (!onlyApplyPriority) {
      myResults.putValue(name, new SimpleMergeInfo(name, JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY));
    }
  }

  /**
   * Factory hook for the superclass, so entries it creates are VariantLookupElementInfo and use
   * the comparison below.
   */
  @NotNull
  @Override
  protected JSLookupElementInfoImpl createMergeInfo(@Nullable PsiElement element,
                                                    @NotNull String name,
                                                    @NotNull JSLookupPriority priority,
                                                    @NotNull BaseJSSymbolProcessor.MatchType matchType,
                                                    @Nullable JSTypeSubstitutor typeSubstitutor) {
    return new VariantLookupElementInfo(element, name, priority, matchType, typeSubstitutor);
  }

  /**
   * Name-only entry with no PSI element, always partial and not a function, rendered as a plain
   * lookup with the property icon.
   */
  private static final class SimpleMergeInfo implements JSLookupElementInfo {
    private final String myName;
    private final JSLookupPriority myPriority;

    private SimpleMergeInfo(@NotNull String name, @NotNull JSLookupPriority priority) {
      myName = name;
      myPriority = priority;
    }

    @Nullable
    @Override
    public PsiElement getElement() {
      return null;
    }

    @NotNull
    @Override
    public JSLookupPriority getPriority() {
      return myPriority;
    }

    @NotNull
    @Override
    public JSLookupElementInfo withNewPriority(@NotNull JSLookupPriority priority) {
      // Instances are immutable; a priority change yields a new entry.
      return new SimpleMergeInfo(myName, priority);
    }

    @Override
    public boolean isPartial() {
      return true;
    }

    @Override
    public LookupElement toLookupElement() {
      return JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create(myName).withIcon(PlatformIcons.PROPERTY_ICON), myPriority);
    }

    @Override
    public int compareTo(@Nullable PsiElement element, @NotNull JSLookupPriority priority,
                         @Nullable BaseJSSymbolProcessor.MatchType matchType,
                         @Nullable PsiElement placeToResolve) {
      // Ignores element, match type and place; only the two priorities are compared.
      return JSLookupElementInfo.comparePriority(myPriority, priority);
    }

    @NotNull
    @Override
    public FunctionType getFunctionType() {
      return FunctionType.NOT_FUNCTION;
    }
  }

  /**
   * Entry whose comparison falls back to compareFixedPriority when the superclass comparison ties.
   */
  private static final class VariantLookupElementInfo extends JSLookupElementInfoImpl {
    VariantLookupElementInfo(@Nullable PsiElement element,
                             @NotNull String name,
                             @NotNull JSLookupPriority priority,
                             @NotNull BaseJSSymbolProcessor.MatchType matchType,
                             @Nullable JSTypeSubstitutor substitutor) {
      super(element, name, priority, matchType, substitutor);
    }

    @NotNull
    @Override
    public JSLookupElementInfoImpl withNewPriority(@NotNull JSLookupPriority priority) {
      return new VariantLookupElementInfo(myElement, myName, priority, myMatchType, myTypeSubstitutor);
    }

    @Override
    public int compareTo(@Nullable PsiElement element, @NotNull JSLookupPriority priority,
                         @Nullable BaseJSSymbolProcessor.MatchType matchType, @Nullable PsiElement placeToResolve) {
      int compareResult = super.compareTo(element, priority, matchType, placeToResolve);
      // The fixed-priority comparison runs only when the superclass reports equality.
      if (compareResult != 0) return compareResult;
      return compareFixedPriority(element, priority, placeToResolve);
    }

    /**
     * Positive when the stored entry ranks above the given one. Example: both have priority 10 and
     * equal proximity, and only the given element is a property with a function initializer, so
     * priority1 becomes 9 and the result is 10 - 9 = 1.
     */
    private int compareFixedPriority(@Nullable PsiElement element, @NotNull JSLookupPriority priority, @Nullable PsiElement placeToResolve) {
      int priority1 = priority.getPriorityValue();
      int proximity1 = priority.getProximityValue();
      int priority2 = myPriority.getPriorityValue();
      int proximity2 = myPriority.getProximityValue();

      boolean isParameter = isPropertyWithFunctionInitializer(element);
      boolean isStoredParameter = isPropertyWithFunctionInitializer(myElement);

      // When only one side is a property with a function initializer, that side loses one priority
      // point; when both or neither are, nothing changes.
      if (isParameter && !isStoredParameter) priority1--;
      else if (!isParameter && isStoredParameter) priority2--;

      // Resolve tags break a remaining tie only with a place to resolve against and only for
      // non-partial entries.
      if (placeToResolve != null && priority1 == priority2 && proximity1 == proximity2 && !isPartial()) {
        // on a tie, decide by the resolve result tags of both elements
        EnumSet<JSTaggedResolveResult.ResolveResultTag> tagsFromResolve = EnumSet.noneOf(JSTaggedResolveResult.ResolveResultTag.class);
        BaseJSSymbolProcessor.addResolveResultTags(tagsFromResolve, element, placeToResolve);
        EnumSet<JSTaggedResolveResult.ResolveResultTag>
          tagsFromStoredResolve = EnumSet.noneOf(JSTaggedResolveResult.ResolveResultTag.class);
        BaseJSSymbolProcessor.addResolveResultTags(tagsFromStoredResolve, myElement, placeToResolve);
        // The tag comparison result is subtracted from the given side's priority before the final
        // difference.
        priority1 -= JSTaggedResolveResult.comparePriorities(tagsFromResolve, tagsFromStoredResolve);
      }
      return priority2 - priority1;
    }

    /**
     * False for null and for anything other than a JSProperty with a function initializer.
     */
    private static boolean isPropertyWithFunctionInitializer(PsiElement element) {
      return element instanceof JSProperty && ((JSProperty)element).tryGetFunctionInitializer() != null;
    }
  }
}
