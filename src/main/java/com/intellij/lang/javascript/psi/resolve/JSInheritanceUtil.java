/*
 * Answers questions about member and class hierarchies in JavaScript, TypeScript and ActionScript
 * PSI. It walks up from a member to what it overrides or implements, walks down to overriders and
 * implementers, and tests class ancestry. Upward walks run through JSResolveUtil.iterateType with
 * a JSOverrideHandler, and processOverrides feeds each super class's declarations to a
 * JSSuperMemberResolveProcessor; downward walks use JSMembersSearch. Helpers such as
 * findTopMembers, processMemberHierarchy and iterateAllMembersInHierarchy combine the two
 * directions. A per-thread enforced search scope, set only inside withEnforcedScope, is read by
 * ActionScript ancestry checks and by CacheByEnforcedResolveScope subclasses to keep one result
 * per scope.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.search.JSClassSearch;
import com.intellij.lang.javascript.search.JSMembersSearch;
import com.intellij.lang.javascript.validation.JSFunctionCollector;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairFunction;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSInheritanceUtil {

  /**
   * Memoizes computeForScope once per enforced scope of the calling thread. A thread with no
   * enforced scope uses a shared marker key, so the absence of a scope still has its own non-null
   * map key.
   */
  public abstract static class CacheByEnforcedResolveScope<T> {
    /**
     * Serves only as a map key: it contains no file, module or library and is never passed to
     * computeForScope, which gets null instead.
     */
    private static final GlobalSearchScope NO_ENFORCED_SCOPE_MARKER = new NoEnforcedScopeMarker();
    private final Map<GlobalSearchScope, T> myCache = ContainerUtil.newConcurrentMap();

    public T compute() {
      GlobalSearchScope enforcedScope = getEnforcedScope();
      GlobalSearchScope key = enforcedScope != null ? enforcedScope : NO_ENFORCED_SCOPE_MARKER;
      // The lookup and the store are separate steps, so two threads missing the same key may both
      // compute, and the later put replaces the earlier value.
      T value = myCache.get(key);
      if (value == null) {
        value = computeForScope(enforcedScope);
        myCache.put(key, value);
      }
      return value;
    }

    protected abstract T computeForScope(@Nullable GlobalSearchScope appliedEnforcedScope);

    private static class NoEnforcedScopeMarker extends GlobalSearchScope {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return false;
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return false;
      }

      @Override
      public boolean isSearchInLibraries() {
        return false;
      }
    }
  }

  /**
   * Holds a value only while withEnforcedScope runs on this thread; outside it, getEnforcedScope
   * returns null.
   */
  private final static ThreadLocal<GlobalSearchScope> ourEnforcedScope = new ThreadLocal<>();

  /**
   * @param methodsProcessor -- fun(List&lt;T&gt; methods, String classFQN) return false to stop processing
   */
  public static <T extends JSPsiElementBase> boolean iterateOverriddenMembersUp(@NotNull JSPsiElementBase method,
                                                                                boolean recursive,
                                                                                @NotNull final PairFunction<? super List<T>, ? super String, Boolean> methodsProcessor,
                                                                                final boolean onlyFunctions) {
    // Each public walk starts with a fresh set of visited class names, so a class reached through
    // several paths is reported only once per walk.
    return iterateOverriddenMembersUp(method, recursive, methodsProcessor, new THashSet<>(), onlyFunctions);
  }

  /**
   * @param membersProcessor -- fun(List&lt;T&gt; members, String classFQN) return false to stop processing
   */
  private static <T extends JSPsiElementBase> boolean iterateOverriddenMembersUp(@NotNull JSPsiElementBase member,
                                                                                 boolean recursive,
                                                                                 @NotNull final PairFunction<? super List<T>, ? super String, Boolean> membersProcessor,
                                                                                 @NotNull final Set<? super String> visitedTypes,
                                                                                 final boolean onlyFunctions) {

    // Both the start qualified name and the member name must be known; otherwise there is nothing
    // to search, and the walk reports success.
    final String qName = JSResolveUtil.getQNameToStartHierarchySearch(member);
    String methodName = member.getName();
    if (qName == null || methodName == null) {
      return true;
    }
    final JSClass parentClass = JSUtils.getMemberContainingClass(member);
    // A member's start name is its class's qualified name, so a name ending in the member name
    // marks a top-level declaration. For example, member "foo" with qName "a.B" proceeds, while
    // qName "a.foo" returns at once. The test is a plain suffix match, so "a.MyFoo" with member
    // "Foo" is also skipped.
    boolean nodeIsMember = !qName.endsWith(methodName);
    if (!nodeIsMember) return true;

    // Members outside any class start the type iteration from their containing file instead of a
    // class.
    return JSResolveUtil.iterateType(member, parentClass != null ? parentClass : member.getContainingFile(), qName, new JSOverrideHandler() {
      @Override
      public boolean process(@NotNull List<? extends JSPsiElementBase> elements, PsiElement scope, String className) {
        // A class already handled in this walk is skipped with true, so iteration continues with
        // the other classes instead of stopping.
        if (!visitedTypes.add(className)) return true;

        // Each element is cast to T unchecked, so the caller's T must fit every element kind
        // iterateType can report.
        List<T> results = new ArrayList<>(elements.size());
        for (PsiElement element : elements) {
          results.add((T)element);
        }

        if (!membersProcessor.fun(results, className)) return false;
        // The recursion shares visitedTypes, which keeps cycles and diamonds from repeating
        // classes. When onlyFunctions is set, non-function elements are still handed to the
        // processor but the walk does not continue upward from them.
        if (recursive) {
          for (PsiElement element : elements) {
            if (!onlyFunctions || element instanceof JSFunctionItem) {
              if (!iterateOverriddenMembersUp((JSPsiElementBase)element, true, membersProcessor, visitedTypes, onlyFunctions)) return false;
            }
          }
        }
        return true;
      }
    }, false);
  }

  /**
   * @param methodsProcessor -- fun(JSFunction function) return false to stop processing
   */
  public static boolean iterateOverriddenMethodsUp(@NotNull JSFunction method,
                                                   @NotNull final Processor<? super JSFunction> methodsProcessor) {

    // The cast holds because a JSFunction start sets onlyFunctions, and then the walk stops at any
    // non-function before calling this processor.
    return iterateOverriddenMemberUp(method, given0 -> methodsProcessor.process((JSFunction)given0));
  }

  public static boolean iterateOverriddenMemberUp(@NotNull JSPsiElementBase el,
                                                  @NotNull final Processor<? super JSPsiElementBase> methodsProcessor) {
    return iterateOverriddenMemberUp(el, methodsProcessor, el instanceof JSFunction);
  }

  public static boolean iterateOverriddenMemberUp(@NotNull JSPsiElementBase el,
                                                  @NotNull final Processor<? super JSPsiElementBase> methodsProcessor,
                                                  boolean onlyFunctions) {
    // The walk is recursive, but the processor sees only the first member of each class. An empty
    // list, or a non-function first member when onlyFunctions is set, ends the whole walk with
    // false.
    return iterateOverriddenMembersUp(el, true, (jsNamedElements, className) -> {
      if (jsNamedElements.isEmpty()) {
        return false;
      }

      final JSPsiElementBase toProcess = ContainerUtil.getFirstItem(jsNamedElements);
      if (onlyFunctions && !(toProcess instanceof JSFunction)) {
        return false;
      }

      if (!methodsProcessor.process(toProcess)) {
        return false;
      }
      return true;
    }, onlyFunctions);
  }

  public static Collection<JSFunction> findImplementedMethods(@NotNull JSFunction implementingFunction) {
    return findImplementedMembers(implementingFunction).stream().filter(el -> el instanceof JSFunction)
      .map(el -> (JSFunction)el).collect(Collectors.toList());
  }

  @NotNull
  public static Collection<JSPsiElementBase> findImplementedMembers(@NotNull JSQualifiedNamedElement implementingMember) {
    // Only attribute-list owners qualify, and only if they are TypeScript type members or have a
    // non-static attribute list. A member with no attribute list fails canHaveSuperMember(null)
    // and gets an empty result.
    if (implementingMember instanceof JSAttributeListOwner && 
        (implementingMember instanceof TypeScriptTypeMember ||
         canHaveSuperMember(((JSAttributeListOwner)implementingMember).getAttributeList()))
      ) {
      JSClass containingClass = JSUtils.getMemberContainingClass(implementingMember);
      if (containingClass == null) return Collections.emptyList();

      // A set, so one interface member reached through several interfaces appears once; the order
      // of the returned collection is therefore unspecified.
      final Collection<PsiElement> collectedObjects = new HashSet<>();
      final String name = implementingMember.getName();
      if (name == null) {
        return ContainerUtil.emptyList();
      }

      // Results reach collectedObjects through processMembers; the sink resolves name at the
      // processor's place.
      JSCollectMembersToImplementProcessor processor = new JSCollectMembersToImplementProcessor(implementingMember, true) {
        @Override
        protected void processMembers(@NotNull List<? extends PsiElement> processorResults) {
          collectedObjects.addAll(processorResults);
        }

        @NotNull
        @Override
        protected ResultSink createResultSink() {
          return new ResolveResultSink(place, name);
        }

        @Override
        protected boolean shouldProcessClass(@NotNull JSClass jsClass) {
          // TypeScript classes other than the containing one are skipped if they declare a member with the same name
          return
            !DialectDetector.isTypeScript(jsClass) ||
            containingClass.isEquivalentTo(jsClass) ||
            (jsClass.findFunctionByName(name) == null && jsClass.findFieldByName(name) == null);
        }
      };

      // Only the interfaces of the containing class are searched; super classes are not visited by
      // this call.
      JSResolveUtil.processInterfaceMembers(containingClass, processor);

      return ContainerUtil.map(collectedObjects, element -> (JSPsiElementBase)element);
    }
    return Collections.emptyList();
  }

  @NotNull
  public static Collection<JSPsiElementBase> findNearestOverriddenMembers(@NotNull JSPsiElementBase method, final boolean onlyFunctions) {
    // A non-recursive walk, so only the members found by one iterateType pass are collected, not
    // their own overridden members. The hash set drops duplicates.
    final Collection<JSPsiElementBase> result = new THashSet<>();
    JSInheritanceUtil.iterateOverriddenMembersUp(method, false, (functions, className) -> {
      result.addAll(functions);
      return true;
    }, onlyFunctions);

    return result;
  }

  public static boolean processNearestOverriddenMethods(@NotNull JSFunctionItem method,
                                                        @NotNull final Processor<? super JSFunction> processor) {
    // Stays true unless the caller's processor asks to stop, so the result reflects only that
    // request.
    final Ref<Boolean> result = Ref.create(Boolean.TRUE);
    iterateOverriddenMembersUp(method, false, (functions, className) -> {
      for (JSPsiElementBase function : functions) {
        // The processor receives whatever getPossibleFunction returns for each element;
        // findMatchedSuperParameter's processor guards against null.
        final JSFunction overridden = JSPsiImplUtils.getPossibleFunction(function);
        if (!processor.process(overridden)) {
          result.set(false);
          return false;
        }
      }
      return true;
    }, true);
    return result.get();
  }

  @Nullable
  public static JSClass findSomeDeclaringClass(@NotNull final JSQualifiedNamedElement method) {
    // The first key of the insertion-ordered map, which follows the order in which findTopMembers
    // returned the members.
    return ContainerUtil.getFirstItem(findDeclaringClasses(method), null);
  }

  public static Map<JSClass, JSPsiElementBase> findDeclaringClassesMap(@NotNull final JSQualifiedNamedElement method) {
    // Insertion-ordered. If two top members share a class, the later one replaces the value while
    // the key keeps its first position.
    Map<JSClass, JSPsiElementBase> result = new LinkedHashMap<>();
    Collection<JSPsiElementBase> topMethods = findTopMembers(method);

    for (JSPsiElementBase topMethod: topMethods) {
      JSClass containingClass = JSUtils.getMemberContainingClass(topMethod);
      if (containingClass != null) {
        // Top members outside any class are left out of the map.
        result.put(containingClass, topMethod);
      }
    }
    return result;
  }

  public static Collection<JSClass> findDeclaringClasses(@NotNull final JSQualifiedNamedElement method) {
    return findDeclaringClassesMap(method).keySet();
  }

  @NotNull
  public static Collection<JSPsiElementBase> findTopMembers(@NotNull JSQualifiedNamedElement member) {
    // Climbs to the topmost overridden member, then returns the interface members that one
    // implements, each raised to its own topmost overridden member. For example, C.foo overrides
    // B.foo, which implements I.foo, giving [I.foo]. With no implemented members, the result is
    // just the topmost member, or the member itself.
    JSPsiElementBase currentMember = member;

    final JSPsiElementBase topParent = findTopOverriddenMember(member);

    if (topParent != null) {
      currentMember = topParent;
    }

    // The cast needs the topmost overridden member to be a JSQualifiedNamedElement.
    final Collection<JSPsiElementBase> implementedMembers = findImplementedMembers((JSQualifiedNamedElement)currentMember);

    if (!implementedMembers.isEmpty()) {
      final ArrayList<JSPsiElementBase> result = new ArrayList<>(implementedMembers.size());
      for (JSPsiElementBase implementedMember : implementedMembers) {
        final JSPsiElementBase toOverriddenForInterface = findTopOverriddenMember(implementedMember);
        result.add(toOverriddenForInterface != null ? toOverriddenForInterface : implementedMember);
      }
      return result;
    }

    return Collections.singletonList(currentMember);
  }

  public static Collection<JSFunction> findTopMethods(@NotNull JSFunction method) {
    return ContainerUtil.map2List(ContainerUtil.filter(findTopMembers(method), el -> el instanceof JSFunction),
                                  function -> (JSFunction)function);
  }

  @Nullable
  public static JSPsiElementBase findTopOverriddenMember(@NotNull JSPsiElementBase member) {
    // Each visited member overwrites the Ref, so the result is the last member reached by the
    // depth-first walk. It is null when the member overrides nothing.
    final Ref<JSPsiElementBase> result = new Ref<>();
    iterateOverriddenMemberUp(member, currentMember -> {
      result.set(currentMember);
      return true;
    });
    return result.get();
  }

  @Nullable
  public static JSFunction findTopOverriddenMethod(@NotNull JSFunction method) {
    final Ref<JSFunction> result = new Ref<>();
    iterateOverriddenMethodsUp(method, function -> {
      result.set(function);
      return true;
    });
    return result.get();
  }

  public static Collection<JSClass> findAllParentsForClass(final @NotNull JSClass clazz, final boolean includeNotProject) {
    // A hash set, so the order of the returned parents is unspecified.
    final HashSet<JSClass> supers = new HashSet<>();
    findAllParentsForClass(clazz, supers, includeNotProject);
    return supers;
  }

  public static void findAllParentsForClass(final @NotNull JSClass clazz,
                                            final @NotNull Collection<JSClass> result,
                                            final boolean includeNotProject) {
    // Supers are skipped if they are outside the project (unless includeNotProject is set),
    // equivalent to the class itself, or equivalent to one already collected. The equivalence test
    // stops cycles from recursing forever.
    for (final JSClass superClass : clazz.getSupers()) {
      if ((!includeNotProject && !clazz.getManager().isInProject(superClass)) || superClass.isEquivalentTo(clazz) ||
          JSPsiImplUtils.containsEquivalent(result, superClass)) {
        continue;
      }
      // The Object class is never recursed into. It is added for classes but never for interfaces.
      if (!JSResolveUtil.isObjectClass(superClass)) {
        result.add(superClass);
        findAllParentsForClass(superClass, result, includeNotProject);
      }
      else if (!clazz.isInterface()) {
        result.add(superClass);
      }
    }
  }

  /**
   * Decides whether other members may override this one. TypeScript type members always can;
   * constructors and constructor parameters that are not field parameters never can; all others
   * defer to the attribute list.
   */
  public static boolean canBeSuperMember(@NotNull final JSAttributeListOwner member) {
    if (member instanceof TypeScriptTypeMember) {
      return true;
    }
    if (member instanceof JSParameter &&
        !TypeScriptPsiUtil.isFieldParameter((JSParameter)member)) {
      return false;
    }
    if (member instanceof JSFunction && ((JSFunction)member).isConstructor()) {
      return false;
    }
    return canBeSuperMember(member.getAttributeList());
  }

  /**
   * Returns true if method's attribute list allow to be overridden
   */
  public static boolean canBeSuperMember(@Nullable JSAttributeList methodAttributeList) {
    // A missing attribute list means no modifiers, so the member is overridable. Contrast
    // canHaveSuperMember(null), which returns false.
    if (methodAttributeList == null) return true;
    if (methodAttributeList.hasModifier(JSAttributeList.ModifierType.STATIC) ||
        methodAttributeList.hasModifier(JSAttributeList.ModifierType.FINAL) ||
        methodAttributeList.getAccessType() ==
        JSAttributeList.AccessType.PRIVATE
      ) {
      return false;
    }
    return true;
  }

  /**
   * Constructors never have a super member. TypeScript type members always may; other members
   * depend on their attribute list.
   */
  public static boolean canHaveSuperMember(@NotNull JSAttributeListOwner member) {
    if (member instanceof JSFunction && ((JSFunction)member).isConstructor()) {
      return false;
    }
    return member instanceof TypeScriptTypeMember || canHaveSuperMember(member.getAttributeList());
  }

  /**
   * Returns true if method's attribute list allow to have a supermethod
   */
  public static boolean canHaveSuperMethod(@NotNull JSFunction method) {
    return canHaveSuperMember(method);
  }
  
  @Contract("null -> false")
  public static boolean canHaveSuperMember(@Nullable JSAttributeList methodAttributeList) {
    // Without an attribute list the member cannot override anything. Otherwise only the static
    // modifier rules it out; private or final members still qualify here.
    if (methodAttributeList == null) return false;
    final JSAttributeList attributeList = methodAttributeList;
    if (attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
      return false;
    }
    return true;
  }

  @Nullable
  public static JSClass findNearestBaseClass(final @NotNull JSClass aClass,
                                             final boolean includeNonProject) {

    // Takes the first super, but prefers the second when the first is Object. For example, supers
    // [Object, Base] yield Base, and [Object] yields Object. A super outside the project yields
    // null unless includeNonProject is set.
    final JSClass[] supers = aClass.getSupers();
    if (supers.length > 0) {
      JSClass superClass = supers[0];
      if (JSResolveUtil.isObjectClass(superClass) && supers.length > 1) {
        superClass = supers[1];
      }
      if (includeNonProject || superClass.getManager().isInProject(superClass)) {
        return superClass;
      }
    }
    return null;
  }

  /**
   * A member of superClass itself counts only when allowSuperClass is set. Otherwise the member's
   * class must strictly descend from superClass.
   */
  public static boolean isMemberOfSubclass(@NotNull JSClass superClass, @NotNull JSElement classMember, boolean allowSuperClass) {
    final JSClass memberClass = JSUtils.getMemberContainingClass(classMember);
    if (memberClass == null) {
      return false;
    }

    if (superClass.isEquivalentTo(memberClass)) {
      return allowSuperClass;
    }

    return isParentClass(memberClass, superClass);
  }

  /**
   * Class inheritors are searched unless jsClass is an interface and skipSubInterfaces is set. For
   * interfaces, implementations are added too; without skipSubInterfaces, only those listing
   * jsClass directly among their supers are kept. Duplicates are removed by equivalence rather
   * than equals.
   */
  public static Collection<JSClass> findDirectSubClasses(@NotNull JSClass jsClass, boolean skipSubInterfaces) {
    List<JSClass> result = new ArrayList<>();

    if (!jsClass.isInterface() || !skipSubInterfaces) {
      JSClassSearch.searchClassInheritors(jsClass, false).forEach((Processor)s -> {
        JSClass subClass = (JSClass)s;

        if (!JSPsiImplUtils.containsEquivalent(result, subClass)) {
          result.add(subClass);
        }
        return true;
      }) ;
    }

    if (jsClass.isInterface()) {
      JSClassSearch.searchInterfaceImplementations(jsClass, false).forEach((Processor)s -> {
        JSClass implementation = (JSClass)s;
        boolean add;
        if (skipSubInterfaces) {
          add = true;
        }
        else {
          add = JSPsiImplUtils.containsEquivalent(implementation.getSupers(), jsClass);
        }

        if (add && !JSPsiImplUtils.containsEquivalent(result, implementation)) {
          result.add(implementation);
        }
        return true;
      }) ;
    }

    return result;
  }


  /**
   * parentClass is a super class of clazz
   */
  public static boolean isParentClass(@NotNull final JSClass clazz, @NotNull final JSClass parentClass, final boolean strict) {
    // Uses the resolve scope of clazz itself.
    return isParentClass(clazz, parentClass, strict, JSResolveUtil.getResolveScope(clazz));
  }

  public static boolean isParentClass(@NotNull final JSClass clazz,
                                      @NotNull final JSClass parentClass,
                                      final boolean strict,
                                      @Nullable PsiElement context) {
    return isParentClass(clazz, parentClass, strict,
                         JSResolveUtil.getResolveScope(context != null ? context : clazz));
  }

  public static boolean isParentClass(@NotNull JSClass clazz,
                                      @NotNull final JSClass parentClass,
                                      final boolean strict,
                                      @NotNull final GlobalSearchScope resolveScope) {
    // A non-strict check treats a class as its own parent.
    if (!strict && clazz.isEquivalentTo(parentClass)) {
      return true;
    }
    
    // Only ActionScript runs under the enforced scope; other dialects ignore resolveScope. Because
    // withEnforcedScope asserts that no scope is set yet, this ActionScript path must not be
    // reached from inside another withEnforcedScope call.
    if (DialectDetector.isActionScript(clazz)) {
      return withEnforcedScope(() -> isParentClass(clazz, parentClass, new THashSet<>()), resolveScope);
    }
    
    return isParentClass(clazz, parentClass, new THashSet<>());
  }

  /**
   * parentClass is a super class of clazz
   */
  public static boolean isParentClass(@NotNull JSClass clazz, @NotNull final JSClass parentClass) {
    // Strict check: a class is not its own parent.
    return isParentClass(clazz, parentClass, true);
  }

  @Contract("null, _, _ -> null")
  @Nullable
  public static JSFunction findMethodInClass(@Nullable JSFunction pattern,
                                             @NotNull final JSClass aClass,
                                             boolean lookInSupers) {
    // A null pattern yields null, as the contract states. Lookup matches both name and kind, so a
    // getter does not match a setter of the same name.
    if (pattern == null) return null;
    final JSFunction method = aClass.findFunctionByNameAndKind(pattern.getName(), pattern.getKind());
    if (method != null) return method;
    // The supers are searched only when the pattern could have a super method, meaning it is not a
    // constructor and not static. The handler keeps the first element of the first class reported
    // and returns false to stop, so only one hit is ever taken.
    if (lookInSupers && canHaveSuperMethod(pattern)) {
      final Ref<JSFunction> result = new Ref<>();
      JSResolveUtil.iterateType(pattern, aClass, aClass.getQualifiedName(), new JSOverrideHandler() {
        @Override
        public boolean process(@NotNull List<? extends JSPsiElementBase> elements,
                               PsiElement scope,
                               String className
        ) {
          result.set((JSFunction)elements.iterator().next());
          return false;
        }
      }, true);
      return result.get();
    }
    return null;
  }

  public static boolean participatesInHierarchy(JSFunction fun) {
    // An always-false processor stops at the first function reported, which makes processHierarchy
    // return false. So this is true when any related function exists above, beside or below fun.
    return !processHierarchy(fun, CommonProcessors.alwaysFalse());
  }

  public static boolean participatesInMemberHierarchy(JSQualifiedNamedElement el) {
    // Like participatesInHierarchy, but any related member counts, not only functions.
    return !processMemberHierarchy(el, CommonProcessors.alwaysFalse());
  }

  public static boolean processHierarchy(@NotNull JSFunction fun, @NotNull Processor<? super JSFunction> processor) {
    // Non-function members are passed over with true, so only functions reach the caller's
    // processor and only functions can stop the walk.
    Processor<JSPsiElementBase> functionsProcessor = element -> {
      return !(element instanceof JSFunction) || processor.process((JSFunction)element);
    };
    return processMemberHierarchy(fun, functionsProcessor);
  }

  public static boolean processMemberHierarchy(@NotNull JSQualifiedNamedElement member, @NotNull Processor<? super JSPsiElementBase> processor) {
    // only class members take part in a hierarchy
    if (JSUtils.getMemberContainingClass(member) == null) return true;

    // members implemented by this member
    if (!ContainerUtil.process(findImplementedMembers(member), processor)) return false;

    // members this member overrides
    if (!iterateOverriddenMemberUp(member, processor, false)) return false;

    // members that override or implement this member
    if (!iterateMembersDown(member, processor)) return false;

    return true;
  }

  /**
   * @param processor can return 2 states;
   *        true - to try find other members
   *        false - to stop
   */
  public static boolean iterateMethodsDown(@NotNull final JSFunction fun, @NotNull Processor<? super JSFunction> processor) {
    return iterateMethodsDown(fun, processor, false);
  }

  public static boolean iterateMethodsDown(@NotNull final JSFunction fun,
                                           @NotNull Processor<? super JSFunction> processor,
                                           boolean checkOverrideModifier) {
    // Non-function overriders and implementers are passed over, so they never reach the processor.
    Processor<JSPsiElementBase> functionsProcessor = element -> {
      return !(element instanceof JSFunction) || 
             processor.process((JSFunction)element);
    };
    return iterateMembersDown(fun, functionsProcessor, checkOverrideModifier);
  }

  public static boolean iterateMembersDown(@NotNull JSPsiElementBase fun, @NotNull Processor<? super JSPsiElementBase> processor) {
    return iterateMembersDown(fun, processor, false);
  }

  public static boolean iterateMembersDown(@NotNull JSPsiElementBase member,
                                           @NotNull Processor<? super JSPsiElementBase> processor,
                                           boolean checkOverrideModifier) {
    // With checkOverrideModifier set, overriding functions that lack the override modifier are
    // skipped rather than stopping the search. This filter applies only to overriders;
    // implementers go straight to the processor.
    Processor<? super JSPsiElementBase> overridesProcessor = element -> {
      if (checkOverrideModifier && element instanceof JSFunction && !JSPsiImplUtils.hasModifier((JSFunction)element, JSAttributeList.ModifierType.OVERRIDE)) return true;
      return processor.process(element);
    };
    // Overriding members are visited before implementing members, and the first false from either
    // search ends the walk.
    if (!JSMembersSearch.searchOverridingMembers(member, true).forEach(overridesProcessor)) return false;
    if (!JSMembersSearch.searchImplementingMembers(member, true).forEach(processor)) return false;
    return true;
  }

  public static boolean hasSuperMethods(@NotNull JSFunction method) {
    // Stopping at the first overridden method makes the walk return false, so the negation is true
    // exactly when one exists.
    return !iterateOverriddenMethodsUp(method, function -> {
      return false;
    });
  }

  public static Collection<JSFunction> collectFunctionsToOverride(@NotNull JSClass clazz) {
    // Interfaces have no functions to override, so the result is empty.
    if (clazz.isInterface()) {
      return Collections.emptyList();
    }

    JSFunctionCollector collectedFunctions = null;
    // Static, final and private functions are excluded, as are functions not accessible from the
    // class's ActionScript package.
    final Predicate<JSFunction> functionFilter = (function) -> {
      final JSAttributeList attributeList = function.getAttributeList();
      if (attributeList != null &&
          (attributeList.hasModifier(JSAttributeList.ModifierType.STATIC) ||
           attributeList.hasModifier(JSAttributeList.ModifierType.FINAL) ||
           attributeList.getAccessType() == JSAttributeList.AccessType.PRIVATE)) {
        return false;
      }
      return JSResolveUtil.isAccessibleFromCurrentActionScriptPackage(function, clazz);
    };
    // The collector is passed back in on each call, so functions from all super classes gather in
    // one collector. It stays null if clazz has no super classes.
    for (JSClass superClazz : clazz.getSuperClasses()) {
      collectedFunctions =
          JSFunctionCollector.collectAllVisibleClassFunctions(superClazz, collectedFunctions, functionFilter);
    }

    final JSFunctionCollector functionsToOverride = collectedFunctions;
    // The instance initializer limits resolution to clazz's own members: no hierarchy, local
    // resolve only. It runs before processDeclarations uses the processor.
    ResolveProcessor collectOwnFunctions = new ResolveProcessor(null, clazz) {
      {
        setToProcessMembers(true);
        setToProcessHierarchy(false);
        setLocalResolve(true);
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (element instanceof JSFunction) {
          final JSFunction function = (JSFunction)element;
          // Each own non-constructor function removes the inherited entry with the same name and
          // kind, so only functions not yet overridden remain.
          if (!function.isConstructor() && functionsToOverride != null) {
            functionsToOverride.removeFunctionByNameAndKind(function.getName(), function.getKind());
          }
        }
        return true;
      }
    };
    clazz.processDeclarations(collectOwnFunctions, ResolveState.initial(), clazz, clazz);

    return functionsToOverride != null ? functionsToOverride.getFunctions() : Collections.emptyList();
  }

  /**
   * A constructor outside any class yields an empty collection.
   */
  public static Collection<JSCallExpression> findSuperConstructorCalls(@NotNull final JSFunction constructor) {
    JSClass clazz = JSUtils.getMemberContainingClass(constructor);
    return clazz != null
           ? findSuperConstructorCalls(clazz)
           : Collections.emptyList();

  }

  public static Collection<JSCallExpression> findSuperConstructorCalls(@NotNull final JSClass clazz) {
    final Collection<JSCallExpression> result = new ArrayList<>();
    Processor<JSCallExpression> collector = callExpression -> {
      result.add(callExpression);
      return true;
    };

    // Sub-interfaces are skipped; each direct subclass contributes at most its first super call.
    final Collection<JSClass> subClasses = findDirectSubClasses(clazz, true);
    for (JSClass subClass : subClasses) {
      processSuperCallsIn(subClass, collector);
    }
    return result;
  }

  //processes the first super call expression inside constructor
  public static boolean processSuperCallsIn(@NotNull JSClass subClass,
                                            @NotNull Processor<? super JSCallExpression> processor) {
    final JSFunction subClassConstructor = subClass.getConstructor();
    if (subClassConstructor != null) {
      // The traversal covers the whole constructor subtree and keeps the first call whose callee
      // is a super expression. A subclass without a constructor contributes nothing.
      JSCallExpression superCall = SyntaxTraverser.psiTraverser(subClassConstructor).
                                                   filter(JSCallExpression.class).
                                                   filter(e -> e.getMethodExpression() instanceof JSSuperExpression).first();
      if (superCall != null && !processor.process(superCall)) return false;
    }
    return true;
  }

  @NotNull
  private static JSSuperMemberResolveProcessor createFindSuperMemberByNameProcessor(@NotNull String name, @Nullable String namespace, @Nullable final PsiElement context, final boolean onlyFunctions) {
    return new JSSuperMemberResolveProcessor(name, context, onlyFunctions, namespace);
  }

  /**
   * @param member method of subclass from class hierarchy where parent super classes should be searched
   * @return true if member's access type and namespace allow it to override a member with the given namespace
   */
  public static boolean isRealOverride(@NotNull JSAttributeListOwner member, @Nullable String namespace, @Nullable PsiElement context) {
    // Private members never override. A package-local member without a namespace, not declared at
    // file level, is decided by package accessibility alone, and its namespace is not compared.
    JSAttributeList attributeList = member.getAttributeList();
    if (attributeList != null) {
      final JSAttributeList.AccessType type = attributeList.getAccessType();
      if (type == JSAttributeList.AccessType.PRIVATE) return false;
      if (type == JSAttributeList.AccessType.PACKAGE_LOCAL && attributeList.getNamespace() == null && !(member.getParent() instanceof JSFile)) {
        return JSResolveUtil.isAccessibleFromCurrentActionScriptPackage(member, context);
      }
    }

    // Otherwise namespaces must match exactly, with both null counting as a match. For example,
    // namespace "ns" against a member with no namespace returns false.
    String elementNs = JSResolveUtil.getNamespaceValue(attributeList);
    if (namespace == null && elementNs != null || namespace != null && !namespace.equals(elementNs)) return false;
    return true;
  }

  /**
   * @param name member name to find
   * @param namespace member namespace
   */
  public static boolean processOverrides(@NotNull final JSClass clazz, @NotNull JSOverrideHandler handler, @NotNull String name, @Nullable String namespace, @NotNull PsiElement context, boolean onlyFunctions) {
    // One processor instance is shared by every super class in the loop below.
    final JSSuperMemberResolveProcessor resolveProcessor = createFindSuperMemberByNameProcessor(name, namespace, context, onlyFunctions);

    for (JSClass superClazz : clazz.getSuperClasses()) {
      // The identity check catches only a class listing itself as a super class.
      if (superClazz == clazz) {
        // precaution for cycle with itself
        break;
      }
      superClazz.processDeclarations(resolveProcessor, ResolveState.initial(), superClazz, context);

      List<PsiElement> elements = resolveProcessor.getResults();
      PsiElement element = ContainerUtil.getFirstItem(elements);
      if (element != null) {
        // A found element outside any class is ignored, and the search moves on to the next super
        // class.
        JSClass resultMemberContainingClass = JSUtils.getMemberContainingClass(element);
        if (resultMemberContainingClass != null) {
          // Results that are not JSPsiElementBase are dropped before the handler sees them.
          List<JSPsiElementBase> results = ContainerUtil.mapNotNull(ContainerUtil.notNullize(elements),
                                                                    el -> ObjectUtils.tryCast(el, JSPsiElementBase.class));

          // The handler gets the super class as scope, along with the qualified name of the class
          // that actually declares the member, which may lie above superClazz.
          if (!handler.process(results, superClazz, resultMemberContainingClass.getQualifiedName())) return false;
        }
      }
    }

    return true;
  }

  /**
   * @param classToSearch class to find
   * @param overriddenMember element to start search class in its hierarchy; is set to the last visited overridden member
   * @return true if class has been found
   */
  private static boolean searchClassInHierarchy(@NotNull JSClass classToSearch, @NotNull final Ref<JSPsiElementBase> overriddenMember) {
    // The Ref stays empty unless the class is found, so isNull distinguishes the two outcomes.
    final Ref<Boolean> success = Ref.create();
    iterateOverriddenMemberUp(overriddenMember.get(), el -> {
      final JSClass containingClass = JSUtils.getMemberContainingClass(el);
      if (classToSearch.isEquivalentTo(containingClass)) {
        success.set(true);
        return false;
      }

      // The visited member is recorded, and the walk continues only while that member carries
      // override. A member without override ends the search and stays in overriddenMember.
      overriddenMember.set(el);
      JSAttributeList attributeList = el instanceof JSAttributeListOwner ? ((JSAttributeListOwner)el).getAttributeList() : null;
      return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.OVERRIDE);
    });
    return !success.isNull();
  }

  /**
   * checks whether classMember includes parent class in its hierarchy
   * @param resolvedElement class member to check
   * @param elementParent parent class to check hierarchy
   * @return true if member includes parent class in its hierarchy
   */
  public static boolean checkMemberHierarchyIncludeClass(@NotNull JSPsiElementBase resolvedElement, @NotNull JSClass elementParent) {
    // check parent class in super member hierarchy or among implemented members
    final Ref<JSPsiElementBase> topOverriddenMember = new Ref<>(resolvedElement);
    // On failure, topOverriddenMember holds the last member the walk reached, and the interface
    // members that member implements are tried next. The cast needs that member to be a
    // JSQualifiedNamedElement.
    if (searchClassInHierarchy(elementParent, topOverriddenMember)) return true;
    final Collection<JSPsiElementBase> implementedMembers = findImplementedMembers((JSQualifiedNamedElement)topOverriddenMember.get());

    for (JSPsiElementBase member : implementedMembers) {
      JSClass containingClass = JSUtils.getMemberContainingClass(member);
      if (elementParent.isEquivalentTo(containingClass)) return true;
      // Each implemented member is checked by its own class, then through its own chain of
      // overridden members.
      if (searchClassInHierarchy(elementParent, Ref.create(member))) return true;
    }

    return false;
  }

  /**
   * finds super member that a TypeScript object literal property seems to belong to by its contextual type
   * (pair of the class declaring it and the super member)
   */
  @Nullable
  public static Pair<JSClass, JSPsiElementBase> findSuperMembersFromContextType(@NotNull JSPsiElementBase element) {
    // A function expression used as a property value is treated as the property itself, so methods
    // written as "name: function() {}" are handled too.
    if (element instanceof JSFunctionExpression) {
      PsiElement parent = element.getParent();
      if (parent instanceof JSProperty) {
        element = (JSPsiElementBase)parent;
      }
    }

    final PsiElement parent = element.getParent();
    // Only TypeScript properties whose parent is an expression, such as an object literal, are
    // looked up against the contextual type.
    if (element instanceof JSProperty && parent instanceof JSExpression && DialectDetector.isTypeScript(element)) {
      JSExpression jsExpression = (JSExpression)parent;
      JSType contextualType =
        JSDialectSpecificHandlersFactory.findExpectedType(jsExpression, JSExpectedTypeKind.CONTEXTUAL);

      // The contextual expected type is reduced to a valuable type; when none remains, there is no
      // super member to report.
      JSType expectedType = JSTypeUtils.getValuableType(contextualType);

      if (expectedType == null) return null;

      String name = element.getName();
      if (StringUtil.isEmpty(name)) return null;

      JSRecordType.PropertySignature property = expectedType.asRecordType().findPropertySignature(name);
      if (property == null) return null;
      // The property signature is either a PSI element itself or names its source element. Only a
      // result inside a class is returned.
      PsiElement singleElement = property instanceof PsiElement ? (PsiElement)property : property.getMemberSource().getSingleElement();

      if (singleElement instanceof JSPsiElementBase) {
        JSClass aClass = JSUtils.getMemberContainingClass(singleElement);
        if (aClass != null) {
          return Pair.create(aClass, (JSPsiElementBase)singleElement);
        }
      }
    }

    return null;
  }

  @Nullable
  public static JSQualifiedNamedElement findMember(
    @NotNull final String name,
    @NotNull JSClass jsClass, @NotNull SearchedMemberType searchedMemberType,
    @Nullable JSFunction.FunctionKind limitByFunctionKind,
    boolean lookInSupers) {

    // A visited set is needed only when supers are searched; without them nothing is ever added,
    // so the empty set is never written to.
    return findMember(name, jsClass, searchedMemberType, limitByFunctionKind, lookInSupers, lookInSupers ? new THashSet<>() : Collections.emptySet());
  }

  @Nullable
  private static JSQualifiedNamedElement findMember(
    @NotNull final String name,
    @NotNull JSClass jsClass,
    @NotNull SearchedMemberType memberType,
    @Nullable JSFunction.FunctionKind limitByFunctionKind,
    boolean lookInSuperClasses, @NotNull Set<? super JSClass> visited) {
    // A class already searched through another path yields null, which ends cycles and repeated
    // diamonds.
    if (visited.contains(jsClass)) {
      return null;
    }

    // When both kinds are wanted, fields win over methods of the same name. TypeScript constructor
    // parameter properties count as fields.
    if (memberType == SearchedMemberType.Fields || memberType == SearchedMemberType.FieldsAndMethods) {
      JSField field = jsClass.findFieldByName(name);
      if (field != null) {
        return field;
      }

      if (jsClass instanceof TypeScriptClass) { // ctor param property
        JSFieldVariable fieldParameter = ((TypeScriptClass)jsClass).findFieldParameterByName(name);
        if (fieldParameter != null) {
          return fieldParameter;
        }
      }
    }

    if (memberType == SearchedMemberType.Methods || memberType == SearchedMemberType.FieldsAndMethods) {
      // A null kind accepts any function of that name; otherwise getters, setters and plain
      // functions are told apart.
      JSFunction function = limitByFunctionKind == null ? jsClass.findFunctionByName(name) : jsClass.findFunctionByNameAndKind(name, limitByFunctionKind);
      if (function != null) {
        return function;
      }
    }

    if (lookInSuperClasses) {
      // The class is marked visited only after its own members were checked. The search then runs
      // depth-first through super classes in order, and the first hit wins.
      visited.add(jsClass);

      for (JSClass superClass : jsClass.getSuperClasses()) {
        JSQualifiedNamedElement inSuper = findMember(name, superClass, memberType, limitByFunctionKind, true, visited);
        if (inSuper != null) {
          return inSuper;
        }
      }
    }
    return null;
  }

  /**
   * getSupers includes interfaces, so ancestry through implemented interfaces counts. A null
   * parent matches nothing the equivalence test accepts.
   */
  private static boolean isParentClass(@NotNull JSClass aClass, @Nullable JSClass parent, @NotNull Set<? super JSClass> visited) {
    if (visited.contains(aClass)) return false;

    for (JSClass superClazz : aClass.getSupers()) {
      if (superClazz.isEquivalentTo(parent)) {
        return true;
      }
      // aClass is marked visited before its supers are searched, so a cycle back to it returns
      // false instead of recursing forever.
      visited.add(aClass);
      if (isParentClass(superClazz, parent, visited)) {
        return true;
      }
    }
    return false;
  }

  public static <T> T withEnforcedScope(Computable<T> computable, GlobalSearchScope scope) {
    // Nesting is not allowed: with assertions enabled, a call while a scope is already set fails
    // here.
    assert getEnforcedScope() == null;
    ourEnforcedScope.set(scope);
    try {
      return computable.compute();
    }
    finally {
      // The scope is cleared even when the computation throws, so later calls on this thread see
      // no enforced scope.
      ourEnforcedScope.set(null);
    }
  }

  public static GlobalSearchScope getEnforcedScope() {
    return ourEnforcedScope.get();
  }

  @Nullable
  public static JSParameter findMatchedSuperParameter(@NotNull JSParameter parameter, @NotNull JSFunction function) {
    // If the parameter is not found by identity, the index stays at Integer.MAX_VALUE, which no
    // overridden list reaches, so the result is null.
    int foundIndex = Integer.MAX_VALUE;
    final JSParameter[] parameters = function.getParameterVariables();

    for (int i = 0; i < parameters.length; i++) {
      if (parameters[i] == parameter) {
        foundIndex = i;
        break;
      }
    }

    int parameterIndex = foundIndex;
    Ref<JSParameter> matchedSuperParameter = Ref.create(null);

    // Only the nearest overridden methods are tried, in order; the first one with enough
    // parameters supplies the match. For example, a parameter at index 1 skips an overridden
    // method with one parameter and takes index 1 of the next method that has two.
    processNearestOverriddenMethods(function, overridden -> {
      if (overridden == null) {
        return true;
      }

      JSParameter[] overriddenParameters = overridden.getParameterVariables();
      if (parameterIndex < overriddenParameters.length) {
        matchedSuperParameter.set(overriddenParameters[parameterIndex]);
        return false;
      }
      return true;
    });

    return matchedSuperParameter.get();
  }

  public static boolean iterateAllMembersInHierarchy(@NotNull final JSQualifiedNamedElement function, @NotNull Processor<? super JSPsiElementBase> processor) {
    // The wrapper passes each element to the processor only once, even when several top members
    // share overriders or implementers.
    CommonProcessors.UniqueProcessor<JSPsiElementBase> uniqueProcessor = new CommonProcessors.UniqueProcessor<>(processor);

    Collection<JSPsiElementBase> topMethods = findTopMembers(function);

    // Each top member is processed before everything that overrides or implements it, and a false
    // result stops the whole iteration.
    for (JSPsiElementBase topMethod: topMethods) {
        if (!uniqueProcessor.process(topMethod)) return false;
        if (!iterateMembersDown(topMethod, uniqueProcessor)) return false;
    }

    return true;
  }

  /**
   * Chooses which member kinds findMember looks at; with FieldsAndMethods, fields are checked
   * before methods in each class.
   */
  public enum SearchedMemberType {
    Fields,
    Methods,
    FieldsAndMethods
  }
}
