/*
 * Gathers code-completion candidates grouped by name and turns each group into lookup elements.
 * addResult maps each element back to its original PSI, applies the filter, then compares it with
 * the first stored info for that name: it drops the new entry, replaces the group, or joins the
 * group. values() later passes every group through merge. A group with one info yields its own
 * element, TypeScript overloads are kept apart or collapsed to one preferred overload, and any
 * other group becomes a single element with the several-definitions icon. addResult reports
 * through checkLimit whether the collection is still within the limit.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLookupElementMerger {

  /**
   * Holds, per name, only infos that compare equal with each other, so the first item can stand
   * for the whole group's priority and partial flag.
   */
  @NotNull
  protected final MultiMap<String, JSLookupElementInfo> myResults = MultiMap.create();
  @NotNull private final MergeFilter myFilter;

  protected final int myLimit;
  @Nullable
  protected final PsiElement myPlace;
  /**
   * Passed to merge by values(); merge itself also takes the flag as an argument.
   */
  private final boolean myFirstOverloadOnly;

  public JSLookupElementMerger(@Nullable final PsiElement place, @NotNull final MergeFilter filter, final int limit, final boolean firstOverloadsOnly) {
    myFilter = filter;
    myLimit = limit;
    myPlace = place;
    myFirstOverloadOnly = firstOverloadsOnly;
  }

  public interface MergeFilter {
    boolean accept(@Nullable PsiElement element, @NotNull JSLookupPriority priority);
  }

  /**
   * True while the map's size is at most the limit, e.g. limit 2 with size 3 gives false;
   * addResult returns this after each stored result.
   */
  protected final boolean checkLimit() {
    return myResults.size() <= myLimit;
  }


  @NotNull
  public final Collection<LookupElement> merge(@NotNull final String name, @NotNull Collection<JSLookupElementInfo> infos,
                                               final boolean firstOverloadsOnly) {
    if (infos.isEmpty()) {
      return Collections.emptyList();
    }
    // With firstOverloadsOnly, duplicates are removed by element relative to the completion place
    // before the size check, so a group can shrink to one info here.
    infos = firstOverloadsOnly ? TypeScriptPsiUtil.removeDuplicates(infos, el -> el.getElement(), myPlace) : infos;
    if (infos.size() == 1) {
      final JSLookupElementInfo info = ContainerUtil.getFirstItem(infos);
      return ContainerUtil.createMaybeSingletonList(info.toLookupElement());
    }
    final JSLookupElementInfo.FunctionType functionType = getFunctionType(infos);

    // Overloads go their own way and never get the aggregated element built below.
    if (areOverloads(infos, functionType)) {
      return mergeOverloads(name, infos, firstOverloadsOnly);
    }
    final boolean isFunction = functionType != JSLookupElementInfo.FunctionType.NOT_FUNCTION;
    LookupElementBuilder element = LookupElementBuilder.create(name).withTypeText("");
    final boolean hasNoParameters = functionType == JSLookupElementInfo.FunctionType.FUNCTION_NO_ARGS;
    // NOT_FUNCTION gives "", FUNCTION_NO_ARGS gives "()", any other function type gives "(...)".
    final String tailText = Boolean.TRUE.equals(isFunction) ? hasNoParameters ? "()" : "(...)" : "";
    final JSLookupPriority priority = getPriority(infos);

    // The name, priority and partial flag all come from the group, because the element stands for
    // several definitions.
    element = element.withRenderer(new JSLookupElementRenderer(name, null, priority, isPartial(infos), JSLookupUtilImpl.SEVERAL_DEFINITIONS_ICON, tailText, null, false));
    if (isFunction) {
      element = element.withInsertHandler(JSInsertHandler.DEFAULT);
      // The forced completion type mirrors the tail text: empty parentheses only when
      // getFunctionType chose FUNCTION_NO_ARGS.
      final JSInsertHandler.ForcedCompleteFunctionType forced = !hasNoParameters ? JSInsertHandler.ForcedCompleteFunctionType.WITH_PARAMETERS :
                                                                JSInsertHandler.ForcedCompleteFunctionType.EMPTY_PARAMETERS;
      element.putUserData(JSInsertHandler.FORCED_COMPLETE_FUNCTION, forced);
    }

    return Collections.singleton(JSCompletionUtil.withJSLookupPriority(element, priority));
  }

  @NotNull
  protected Collection<LookupElement> mergeOverloads(@NotNull String name, @NotNull Collection<JSLookupElementInfo> overloads, boolean firstOverloadsOnly) {
    if (firstOverloadsOnly) {
      JSLookupElementInfo info = getPreferableOverload(overloads);
      // The priority wrapper is removed so the builder's renderer or icon can be replaced; the
      // priority is applied again from the chosen info when returning.
      LookupElement element = unwrapPriority(info.toLookupElement());
      if (element == null) {
        return Collections.emptyList();
      }
      if (element instanceof LookupElementBuilder) {
        LookupElementRenderer<LookupElement> renderer = ((LookupElementBuilder)element).getRenderer();
        if (renderer instanceof JSLookupElementRenderer) {
          element = ((LookupElementBuilder)element)
            .withRenderer(((JSLookupElementRenderer)renderer).copyWithIcon(JSLookupUtilImpl.SEVERAL_DEFINITIONS_ICON));
        }
        else {
          element = ((LookupElementBuilder)element).withIcon(JSLookupUtilImpl.SEVERAL_DEFINITIONS_ICON);
        }
      }
      return Collections.singleton(JSCompletionUtil.withJSLookupPriority(element, info.getPriority()));
    }
    // Without collapsing, each overload becomes its own element and null results are dropped.
    return StreamEx.of(overloads).map(JSLookupElementInfo::toLookupElement).nonNull().toList();
  }

  @Contract("!null->!null")
  public static LookupElement unwrapPriority(@Nullable LookupElement elem) {
    if (elem instanceof LookupElementDecorator) {
      return ((LookupElementDecorator)elem).getDelegate();
    }
    return elem;
  }

  @NotNull
  private static JSLookupElementInfo getPreferableOverload(@NotNull Collection<JSLookupElementInfo> overloads) {
    Comparator<JSLookupElementInfo> comparator = Comparator
      .comparing((JSLookupElementInfo el) -> {
        PsiElement element = el.getElement();
        return element instanceof JSFunction ? ((JSFunction)element).getParameters().length : 0;
      })
      .thenComparing(el -> {
        PsiElement element = el.getElement();
        if (!(element instanceof JSFunction)) return 0;
        return (int)StreamEx.of(((JSFunction)element).getParameters()).filter(cur -> cur.getJSType() instanceof JSPrimitiveLiteralType).count();
      });
    return overloads.stream().min(comparator).orElse(ContainerUtil.getFirstItem(overloads));
  }

  /**
   * Overloads need a non-partial first info, a function type, and a non-null TypeScript element
   * for every info; one plain JavaScript definition makes the group merge normally.
   */
  protected boolean areOverloads(@NotNull Collection<JSLookupElementInfo> infos, @NotNull JSLookupElementInfo.FunctionType functionType) {
    final JSLookupElementInfo first = ContainerUtil.getFirstItem(infos);
    if (first.isPartial()) return false; //partial completion are not merged under one item
    if (functionType == JSLookupElementInfo.FunctionType.NOT_FUNCTION) return false;
    for (JSLookupElementInfo info : infos) {
      final PsiElement curElement = info.getElement();
      if (curElement != null && DialectDetector.isTypeScript(curElement)) continue;
      return false;
    }
    return true;
  }

  @NotNull
  public final List<LookupElement> values() {
    final List<LookupElement> result = new ArrayList<>();
    for (Map.Entry<String, Collection<JSLookupElementInfo>> entry : myResults.entrySet()) {
      ProgressManager.checkCanceled();
      final String key = entry.getKey();
      final Collection<JSLookupElementInfo> value = entry.getValue();
      result.addAll(merge(key, value, myFirstOverloadOnly));
    }
    return result;
  }

  /**
   * Returns NOT_FUNCTION as soon as any info is not a function. Otherwise it keeps the first type,
   * but any FUNCTION_NO_ARGS wins: a function with parameters followed by FUNCTION_NO_ARGS gives
   * FUNCTION_NO_ARGS. An empty collection gives null.
   */
  public static JSLookupElementInfo.FunctionType getFunctionType(@NotNull Collection<JSLookupElementInfo> infos) {
    JSLookupElementInfo.FunctionType result = null;
    for (JSLookupElementInfo info : infos) {
      final JSLookupElementInfo.FunctionType type = info.getFunctionType();
      if (type == JSLookupElementInfo.FunctionType.NOT_FUNCTION) return JSLookupElementInfo.FunctionType.NOT_FUNCTION;
      if (result == null) result = type;
      else if (result == JSLookupElementInfo.FunctionType.FUNCTION_NO_ARGS || type != JSLookupElementInfo.FunctionType.FUNCTION_NO_ARGS) {
        continue;
      }
      else {
        result = type;
      }
    }
    return result;
  }

  @Nullable
  public static JSElement mergeOverloads(@NotNull final Collection<JSElement> elements,
                                         @NotNull final JSElement first) {

    if (elements.size() == 0) return null;
    if (elements.size() == 1) return first;

    // Functions merging
    if (first instanceof TypeScriptFunction) {

      final Collection<TypeScriptFunction> overloads = TypeScriptPsiUtil.getAllOverloadsWithImplementation((TypeScriptFunction)first);

      if (elements.size() == overloads.size()) {
        return first;
      }
    }

    return null;
  }

  @NotNull
  public static JSLookupPriority getPriority(@NotNull Collection<JSLookupElementInfo> infos) {
    return ContainerUtil.getFirstItem(infos).getPriority();
  }

  public static boolean isPartial(@NotNull Collection<JSLookupElementInfo> infos) {
    return ContainerUtil.getFirstItem(infos).isPartial();
  }

  /**
   * Returns true when the element is filtered out or outranked, otherwise whether the limit still
   * holds, so a false result means the limit was exceeded.
   */
  public boolean addResult(@Nullable PsiElement element,
                           @NotNull final String name,
                           @NotNull final JSLookupPriority priority,
                           @NotNull final BaseJSSymbolProcessor.MatchType matchType,
                           @Nullable JSTypeSubstitutor substitutor) {

    // Completion runs on a copy of the file, so the element is mapped back to its original when
    // one exists, keeping comparisons and stored elements on the real PSI.
    final PsiElement originalElement = element != null ? CompletionUtil.getOriginalElement(element) : null;

    if (originalElement != null) {
      element = originalElement;
    }

    if (!myFilter.accept(element, priority)) {
      return true;
    }
    final Collection<JSLookupElementInfo> infos = myResults.get(name);
    if (infos.isEmpty()) {
      myResults.putValue(name, createMergeInfo(element, name, priority, matchType, substitutor));
      return checkLimit();
    }
    final JSLookupElementInfo myCurrentElement = ContainerUtil.getFirstItem(infos);
    // A positive result means the stored group ranks higher and the new one is ignored. A negative
    // result replaces the whole group. Zero adds another definition under the same name.
    final int compareResult = myCurrentElement.compareTo(element, priority, matchType, myPlace);
    if (compareResult > 0) return true;

    // Created before the removal so the stored group is only changed once the new info exists.
    JSLookupElementInfoImpl newMergeInfo = createMergeInfo(element, name, priority, matchType, substitutor);
    if (compareResult < 0) myResults.remove(name);
    myResults.putValue(name, newMergeInfo);
    return checkLimit();
  }

  @NotNull
  protected JSLookupElementInfoImpl createMergeInfo(
    @Nullable PsiElement element, @NotNull String name, @NotNull JSLookupPriority priority, @NotNull BaseJSSymbolProcessor.MatchType matchType,
    @Nullable JSTypeSubstitutor substitutor) {
    return new JSLookupElementInfoImpl(element, name, priority, matchType, substitutor);
  }

  @Nullable
  public static Icon getIcon(@NotNull Collection<? extends PsiElement> elements) {
    final PsiElement first = ContainerUtil.getFirstItem(elements);
    Icon icon = JSLookupUtilImpl.getLookupElementIcon(first);
    for (PsiElement el : elements) {
      if (el != first) {
        final Icon curIcon = JSLookupUtilImpl.getLookupElementIcon(el);
        if (!Objects.equals(icon, curIcon)) {
          return JSLookupUtilImpl.SEVERAL_DEFINITIONS_ICON;
        }
      }
    }
    return icon;
  }
}
