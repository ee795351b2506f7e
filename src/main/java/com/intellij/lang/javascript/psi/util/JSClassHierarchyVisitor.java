/*
 * Walks the supertype graph of a JS or TypeScript class depth-first and hands each class it
 * reaches to a processor, together with a combined type substitutor, whether it was reached
 * through an implements list, whether it is in static context, and its depth. One visited set,
 * shared for the whole walk, stops repeats and cycles. When the processor returns false, every
 * pending visit returns false at once and the walk stops. Extends members are followed before
 * implements members, type aliases are resolved to classes, and enums follow their supers
 * directly.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.types.JSElementWithSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The visited set is never cleared, so a second visit call on the same instance skips every class
 * the first call already processed.
 */
final class JSClassHierarchyVisitor {
  public static final int DEFAULT_DEPTH_LIMIT = 30;
  private final @NotNull JSClassUtils.JSClassHierarchyProcessor myProcessor;
  private final @NotNull Condition<? super JSClass> myClassToVisitAcceptor;
  /**
   * Holds a bare JSClass for instance-context visits and Pair(class, true) for static-context
   * ones, so one class can be processed once in each context.
   */
  private final @NotNull Set<Object> myVisited;
  private final int myDepthLimit;
  private final boolean myIncludeInterfaces;

  JSClassHierarchyVisitor(boolean includeInterfaces,
                          @NotNull JSClassUtils.JSClassHierarchyProcessor processor,
                          final @NotNull Condition<? super JSClass> classToVisitAcceptor,
                          final int depthLimit) {
    myVisited = new HashSet<>();
    myIncludeInterfaces = includeInterfaces;
    myProcessor = processor;
    myClassToVisitAcceptor = classToVisitAcceptor;
    myDepthLimit = depthLimit;
  }

  boolean visit(final @NotNull JSClass<?> clazz, final @NotNull JSTypeSubstitutor typeSubstitutor) {
    // A null fromImplements marks the root, which tells the recursive visit to work out the flag
    // for each super reference from its position in the lists.
    return visit(clazz, typeSubstitutor, null, false, 0);
  }

  private boolean visit(@NotNull final JSClass<?> clazz,
                        final @NotNull JSTypeSubstitutor typeSubstitutor,
                        final @Nullable Boolean fromImplements,
                        final boolean staticContext, final int depth) {
    ProgressManager.checkCanceled();
    // static-context visits are tracked separately from instance visits of the same class
    if (!myVisited.add(staticContext ? Pair.create(clazz, true) : clazz)) return true;
    // The root is always reported with fromImplements as false.
    if (!myProcessor.process(clazz, typeSubstitutor, fromImplements != null && fromImplements, staticContext, depth)) return false;
    // The class at the limit is still processed, but its supers are not followed: with a limit of
    // 30, classes at depths 0 to 30 are processed.
    if (depth == myDepthLimit) return true;
    if (clazz instanceof TypeScriptEnum) {
      return processEnumSuperClassesInHierarchy((TypeScriptEnum)clazz,
                                                typeSubstitutor, fromImplements,
                                                staticContext, depth);
    }

    final Collection<JSReferenceListMember> superReferences = new ArrayList<>();

    final JSReferenceList extendsList = clazz.getExtendsList();
    final JSReferenceList implementsList = myIncludeInterfaces ? clazz.getImplementsList() : null;
    // Interfaces named in the extends list; canInclude admits these even when interfaces are
    // otherwise excluded.
    Set<JSClass> interfacesExtendedViaVariables = new HashSet<>();

    int extendsListElementsLeft = 0;
    if (extendsList != null) {
      JSReferenceListMember[] extendsListResolvedExpressions =
        extendsList.getMembers();
      interfacesExtendedViaVariables.addAll(StreamEx.of(extendsListResolvedExpressions).map(p -> p.getClasses()).flatMap(p -> p.stream()).filter(p -> p.isInterface()
                                                                                                                                               ).collect(Collectors.toSet()));
      ContainerUtil.addAll(superReferences, extendsListResolvedExpressions);
      // superReferences is empty before this line, so the count equals the number of extends
      // members.
      extendsListElementsLeft = superReferences.size();
    }
    if (implementsList != null) {
      ContainerUtil.addAll(superReferences, implementsList.getMembers());
    }

    for(JSReferenceListMember superReference: superReferences) {
      // At the root, with two extends members and one implements member, the counter goes 2, 1, 0,
      // giving false, false, then true for the implements member. Below the root, each super
      // inherits its parent's flag unchanged.
      final boolean currentFromImplements = fromImplements == null ? extendsListElementsLeft-- <= 0 : fromImplements;
      final Collection<JSElementWithSubstitutor<JSClass>> classesWithSubstitutors =
        superReference.getClassesWithSubstitutors();

      for(JSElementWithSubstitutor<JSClass> superClassWithSubstitutor: classesWithSubstitutors) {
        ProgressManager.checkCanceled();
        final JSClass superClass = superClassWithSubstitutor.myElement;
        final JSTypeSubstitutor superSubstitutor = superClassWithSubstitutor.myTypeSubstitutor;
        // Once a walk enters static context, it stays static for all deeper supers.
        boolean newStaticContext = superClassWithSubstitutor.isStaticContext() || staticContext;

        final JSTypeSubstitutor combinedSubstitutor =
          JSClassUtils.combineSuperClassSubstitutor(typeSubstitutor, superSubstitutor);
        // Aliases are expanded only when interfaces are included. In the other case they fall
        // through to canInclude, which rejects them unless they appear in the extends-derived set.
        if (myIncludeInterfaces && superClass instanceof TypeScriptTypeAlias) {
          List<JSClass> aliasResolves = new ArrayList<>();

          TypeScriptUtil.resolveAliasToClass((TypeScriptTypeAlias)superClass, aliasResolves, null);
          for(JSClass aliasResolve: aliasResolves) {
            if (myClassToVisitAcceptor.value(aliasResolve)) {
              if (canInclude(
                myIncludeInterfaces, aliasResolve,
                interfacesExtendedViaVariables
              )) {
                if (!visit(aliasResolve, combinedSubstitutor, currentFromImplements, newStaticContext, depth + 1)) return false;
              }
            }
          }
          // The alias itself is never visited, only the classes it resolves to.
          continue;
        }

        if (myClassToVisitAcceptor.value(superClass)) {
          if (canInclude(myIncludeInterfaces, superClass,
                         interfacesExtendedViaVariables
          )) {
            if (!visit(superClass, combinedSubstitutor, currentFromImplements, newStaticContext, depth + 1)) return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Decides whether a super passing the acceptor may be visited.
   */
  private static boolean canInclude(boolean includeInterfaces, @NotNull JSClass superClass, Set<JSClass> interfacesExtendedViaVariables) {
    // Any class named Object is excluded by name, whatever the other arguments are.
    if ("Object".equals(superClass.getName())) return false;
    if (includeInterfaces) return true;

    boolean isInterfaceLike = (superClass instanceof TypeScriptInterface || superClass instanceof TypeScriptTypeAlias);
    // When interfaces are excluded, interfaces and aliases pass only if they are in the given set;
    // a null set, as the enum path passes, rejects them all.
    return !isInterfaceLike || (interfacesExtendedViaVariables != null && interfacesExtendedViaVariables.contains(superClass));
  }

  private boolean processEnumSuperClassesInHierarchy(@NotNull TypeScriptEnum clazz,
                                                     @NotNull JSTypeSubstitutor typeSubstitutor,
                                                     final @Nullable Boolean fromImplements, final boolean staticContext,
                                                     final int depth) {
    // Enum supers receive the enum's substitutor as is, with no combining step.
    for(JSClass aClass: clazz.getSupers()) {
      if (myClassToVisitAcceptor.value(aClass)) {
        if  (canInclude(myIncludeInterfaces, aClass, null)) {
          if (!visit(aClass, typeSubstitutor, fromImplements, staticContext, depth + 1)) return false;
        }
      }
    }
    return true;
  }
}
