/*
 * Static helpers shared by JavaScript completion. They build a lookup item for a module file,
 * attach priority and proximity to lookup elements and read them back, derive a result limit from
 * the registry, and push variants into a result set while skipping names already populated.
 * Priority and proximity are read from a PrioritizedLookupElement wrapper when there is one,
 * otherwise from user data under the PRIORITY and PROXIMITY keys, falling back to 0. The only
 * shared state is these constant keys.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.modules.JSModuleNameInfoImpl;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCompletionUtil {

  private static final Integer DEFAULT_PROXIMITY_VALUE = 0;
  private static final Integer DEFAULT_PRIORITY_VALUE = 0;

  /**
   * User-data keys read back by getLookupElementPriority and getLookupElementProximity for
   * elements that are not wrapped in PrioritizedLookupElement.
   */
  public static final Key<Integer> PRIORITY = Key.create("js.several.definitions.element.priority");
  public static final Key<Integer> PROXIMITY = Key.create("js.several.definitions.element.proximity");

  @Nullable
  public static LookupElement createLookupElementForJSModule(@Nullable PsiElement psiElement, final boolean insertRelativePrefix) {
    final PsiFile psiFile = ObjectUtils.tryCast(psiElement, PsiFile.class);
    // Only a physical file produces an item; a null element, a non-file element or a non-physical
    // file yields null.
    if (psiFile == null || !psiFile.isPhysical()) return null;
    final String fileName = psiFile.getName();
    final String fixedName = JSModuleNameInfoImpl.getModuleName(fileName, psiFile.getVirtualFile(), psiElement);
    // When the module name equals the file name and no "./" prefix is needed, the item would add
    // nothing, so none is created.
    if (fixedName.equals(fileName) && !insertRelativePrefix) return null;
    // The item completes the module name but displays the real file name and icon.
    LookupElementBuilder item = LookupElementBuilder.create(psiFile, fixedName).withIcon(psiFile.getIcon(0)).withPresentableText(fileName);
    if (insertRelativePrefix) {
      item = item.withInsertHandler(new InsertHandler<LookupElement>() {
        @Override
        public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
          final int offset = context.getStartOffset();
          // Inserts "./" at the start offset, in front of the completed name, so the result reads
          // as a relative path.
          context.getDocument().insertString(offset, "./");
        }
      });
    }
    return item;
  }

  @NotNull
  public static LookupElement withJSLookupPriority(@NotNull LookupElement element, @NotNull JSLookupPriority priority) {
    element = PrioritizedLookupElement.withPriority(element, priority.getPriorityValue());

    // Proximity is reapplied when the new priority has a nonzero proximity, or when the element
    // already carries a nonzero explicit proximity, so an older value is overwritten, possibly
    // with 0; when both are 0 the extra wrapping is skipped.
    if (priority.getProximityValue() != 0 ||
        (element instanceof PrioritizedLookupElement &&
         ((PrioritizedLookupElement)element).getExplicitProximity() != 0)) {
      element = PrioritizedLookupElement.withExplicitProximity(element, priority.getProximityValue());
    }

    return element;
  }

  public static double getLookupElementPriority(@NotNull LookupElement element) {
    if (element instanceof PrioritizedLookupElement) {
      return ((PrioritizedLookupElement)element).getPriority();
    }
    // For any other element the value stored under PRIORITY is used, or 0 when nothing is stored.
    final Integer data = element.getUserData(PRIORITY);
    return ObjectUtils.notNull(data, DEFAULT_PRIORITY_VALUE);
  }

  @SuppressWarnings("unused")
  public static int getLookupElementProximity(LookupElement element) {
    if (element instanceof PrioritizedLookupElement) {
      return ((PrioritizedLookupElement)element).getExplicitProximity();
    }
    final Integer proximity = element.getUserData(PROXIMITY);
    return ObjectUtils.notNull(proximity, DEFAULT_PROXIMITY_VALUE);
  }

  public static int getCompletionLimit() {
    // Half of the IDE-wide variant limit, using integer division; a registry value of 501 gives
    // 250.
    return Registry.intValue("ide.completion.variant.limit") / 2;
  }

  public static void handleOverflow(@NotNull CompletionResultSet resultSet) {
    // Restarting on every prefix change lets the truncated list be recomputed as the user types,
    // and the advertisement tells them to do so.
    resultSet.restartCompletionOnAnyPrefixChange();
    resultSet.addLookupAdvertisement("Not all variants are shown, please type more letters to see the rest");
  }

  @NotNull
  public static Collection<LookupElement> pushVariants(@NotNull Collection<LookupElement> variants,
                                                          Set<String> populatedVariants,
                                                          @NotNull CompletionResultSet result) {
    final List<LookupElement> elementsToAdd = new ArrayList<>();
    for (LookupElement element : variants) {
      // Variants whose lookup string is already in populatedVariants are skipped; the set is only
      // read here, so duplicates within variants itself are all added.
      if (populatedVariants.contains(element.getLookupString())) {
        continue;
      }

      if (element instanceof LookupElementBuilder) {
        LookupElementBuilder lookupItem = (LookupElementBuilder)element;
        // Builders without an insert handler get JSInsertHandler.DEFAULT; builders with one, and
        // all other element types, pass through unchanged.
        if (lookupItem.getInsertHandler() == null) {
          elementsToAdd.add(lookupItem.withInsertHandler(JSInsertHandler.DEFAULT));
          continue;
        }
      }
      elementsToAdd.add(element);
    }
    result.addAllElements(elementsToAdd);
    // Returns the input collection as it was given, not the filtered or rewritten list that was
    // added.
    return variants;
  }
}
