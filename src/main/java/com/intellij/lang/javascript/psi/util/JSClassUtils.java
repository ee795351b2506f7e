package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.impl.JSImplicitPrototypeElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class-related helpers: walking the class hierarchy, the constructor, how members of a class are
 * written in each dialect.
 */
public final class JSClassUtils {
  private JSClassUtils() {
  }

  /**
   * Gets each class of a hierarchy: the class itself (at depth 0), then its supers.
   */
  public interface JSClassHierarchyProcessor {
    /**
     * @param typeSubstitutor   the values of the class's generic parameters as seen from the start class
     * @param fromImplements    whether the class was reached through an implements list
     * @param fromStaticContext whether the class was reached on its static side
     * @param depth             0 for the start class, 1 for its direct supers...
     * @return false to stop the walk
     */
    boolean process(@NotNull JSClass<?> aClass,
                    @NotNull JSTypeSubstitutor typeSubstitutor,
                    boolean fromImplements,
                    boolean fromStaticContext,
                    int depth);
  }

  /**
   * Gives the class and its supers (with the interfaces when asked) to the processor, each once.
   * False when the processor stopped the walk.
   */
  public static boolean processClassesInHierarchy(@NotNull JSClass<?> aClass, boolean includeInterfaces,
                                                  @NotNull JSClassHierarchyProcessor processor) {
    // No filter and the default depth limit; the walk starts with no generic values.
    return new JSClassHierarchyVisitor(includeInterfaces, processor, Conditions.alwaysTrue(), JSClassHierarchyVisitor.DEFAULT_DEPTH_LIMIT)
      .visit(aClass, JSTypeSubstitutor.EMPTY);
  }

  public static boolean processClassesInHierarchy(@NotNull JSClass<?> aClass, boolean includeInterfaces,
                                                  @NotNull TypeScriptUtil.JSClassHierarchyProcessor processor) {
    // Delegates to the overload above, so both processor kinds take the same walk.
    return processClassesInHierarchy(aClass, includeInterfaces, (JSClassHierarchyProcessor)processor);
  }

  /**
   * Walks the hierarchy from the class, with the values of the generic parameters of the class
   * given, visiting only the classes the filter accepts.
   */
  public static boolean processClassesInHierarchy(@NotNull JSClass<?> aClass, boolean includeInterfaces,
                                                  @NotNull JSClassHierarchyProcessor processor,
                                                  @NotNull Condition<? super JSClass> classFilter,
                                                  @NotNull JSTypeSubstitutor substitutor) {
    return processClassesInHierarchy(aClass, includeInterfaces, processor, classFilter, substitutor, JSClassHierarchyVisitor.DEFAULT_DEPTH_LIMIT);
  }

  /**
   * As above, going no deeper than the depth limit.
   */
  public static boolean processClassesInHierarchy(@NotNull JSClass<?> aClass, boolean includeInterfaces,
                                                  @NotNull JSClassHierarchyProcessor processor,
                                                  @NotNull Condition<? super JSClass> classFilter,
                                                  @NotNull JSTypeSubstitutor substitutor,
                                                  int depthLimit) {
    return new JSClassHierarchyVisitor(includeInterfaces, processor, classFilter, depthLimit).visit(aClass, substitutor);
  }

  /**
   * The generic values of a super class as seen from the subclass: the values the subclass gives
   * (class A&lt;T&gt; extends B&lt;T[]&gt; gives B's parameter T[]) with the subclass's own values put in.
   */
  @NotNull
  public static JSTypeSubstitutor combineSuperClassSubstitutor(@NotNull JSTypeSubstitutor typeSubstitutor,
                                                               @NotNull JSTypeSubstitutor superSubstitutor) {
    // An empty side leaves the other as it is, with no work done.
    if (superSubstitutor.isEmpty()) return typeSubstitutor;
    if (typeSubstitutor.isEmpty()) return superSubstitutor;
    return JSTypeSubstitutor.combineWithApplying(typeSubstitutor, superSubstitutor, JSTypeUtils::applyGenericArguments);
  }

  /**
   * The types of the type arguments of a super type reference (string for Base&lt;string&gt;).
   */
  @NotNull
  public static List<JSType> buildTypeArguments(@NotNull JSReferenceListMember member) {
    JSTypeDeclaration[] arguments = member.getTypeArguments();
    List<JSType> result = new ArrayList<>(arguments.length);
    for (JSTypeDeclaration argument : arguments) {
      JSType type = argument.getJSType();
      // An argument whose type cannot be built becomes any, so positions still match the declared
      // parameters.
      result.add(type != null ? type : JSAnyType.get(argument, false));
    }
    return result;
  }

  /**
   * Whether the dialect of the element has classes.
   */
  public static boolean canHaveClasses(@Nullable PsiElement element) {
    if (element == null) return false;
    DialectOptionHolder holder = DialectDetector.dialectOfElement(element);
    // Null elements and unknown dialects have no classes; ActionScript always has them.
    return holder != null && (holder.isECMA4 || holder.hasFeature(JSLanguageFeature.CLASSES));
  }

  /**
   * Whether classes are ECMAScript 6 classes in the dialect of the element (ES6 and later,
   * TypeScript, Flow), not ActionScript classes.
   */
  public static boolean isES6ClassImplementation(@Nullable PsiElement element) {
    return element != null && isES6ClassImplementation(DialectDetector.dialectOfElement(element));
  }

  public static boolean isES6ClassImplementation(@Nullable DialectOptionHolder dialect) {
    // ActionScript is never counted as ES6, whatever the other flags say.
    return dialect != null && !dialect.isECMA4 && (dialect.isECMA6 || dialect.isTypeScript);
  }

  /**
   * Whether the element is declared directly in a class.
   */
  public static boolean isClassMember(@Nullable PsiElement element) {
    return element != null && JSUtils.getMemberContainingClass(element) != null;
  }

  /**
   * The name a new method is written with in the class at the anchor.
   */
  @NotNull
  public static String createClassFunctionName(@NotNull String name, @Nullable PsiElement anchorParent) {
    if (anchorParent != null && DialectDetector.isActionScript(anchorParent)) {
      return "function " + name;
    }
    return name;
  }

  /**
   * The head of a constructor of the class, to be followed by the parameters: constructor, or
   * [public ]function Name in ActionScript.
   */
  @NotNull
  public static String createConstructorSignatureForClass(@NotNull JSClass jsClass, boolean isPublic) {
    if (DialectDetector.isActionScript(jsClass)) {
      return (isPublic ? "public " : "") + "function " + jsClass.getName();
    }
    return "constructor";
  }

  /**
   * The text of the any type in the dialect of the context: * in ActionScript and doc comments,
   * any in TypeScript.
   */
  @NotNull
  public static String getAnyTypeString(@NotNull PsiElement context, boolean forCode) {
    if (DialectDetector.isActionScript(context)) return "*";
    if (DialectDetector.isTypeScript(context)) return "any";
    // Other dialects use any in code and * elsewhere.
    return forCode ? "any" : "*";
  }

  /**
   * What a field of the class at the anchor is qualified with in code: this. for instance fields
   * (none in ActionScript, where fields are reached unqualified). Null when no qualifier is needed.
   */
  @Nullable
  public static String getDefaultFieldQualifier(@NotNull PsiElement anchor, boolean instanceField) {
    if (DialectDetector.isActionScript(anchor)) return null;
    if (instanceField) return "this.";
    // The anchor may be the class itself. An anchor with no enclosing class, or one in an unnamed
    // class, gets no qualifier.
    JSClass jsClass = anchor instanceof JSClass ? (JSClass)anchor : PsiTreeUtil.getContextOfType(anchor, JSClass.class, false);
    String name = jsClass != null ? jsClass.getName() : null;
    return name != null ? name + "." : null;
  }

  /**
   * The implicit prototype property of the class (Foo.prototype).
   */
  @NotNull
  public static JSImplicitPrototypeElement getImplicitPrototypeProperty(@NotNull JSClass jsClass) {
    // One instance per class, reused until the next PSI change drops it.
    return CachedValuesManager.getCachedValue(jsClass, () -> CachedValueProvider.Result.create(
      (JSImplicitPrototypeElement)new JSImplicitPrototypeElementImpl(jsClass), PsiModificationTracker.MODIFICATION_COUNT));
  }

  /**
   * Whether classes may provide their own implementation of the members of the class (an
   * interface, or an abstract or not final class), seen from the place.
   */
  public static boolean isAllowImplementation(@NotNull JSClass jsClass, @Nullable PsiElement place) {
    // Interfaces are always open. A final modifier closes any class. Otherwise only TypeScript
    // classes are open, abstract ones in other dialects included.
    if (jsClass.isInterface()) return true;
    if (jsClass instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = jsClass.getAttributeList();
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.FINAL)) return false;
    }
    // TypeScript classes may be implemented like interfaces
    return DialectDetector.isTypeScript(jsClass);
  }

  /**
   * The constructor a new expression or a super call runs for the class: its own, or the nearest
   * inherited one.
   */
  @NotNull
  public static ResolveResult[] resolveES6Constructor(@NotNull JSClass jsClass, @Nullable JSExpression methodExpression) {
    List<ResolveResult> results = new ArrayList<>();
    // Only the base chain is walked, without interfaces. The walk stops at the first class that
    // declares a constructor, so there is at most one result. The array is empty when no class in
    // the chain declares one.
    processClassesInHierarchy(jsClass, false, (aClass, typeSubstitutor, fromImplements, fromStaticContext, depth) -> {
      JSFunction constructor = aClass.getConstructor();
      if (constructor == null) return true;
      results.add(new JSResolveResult(constructor));
      return false;
    });
    return results.toArray(ResolveResult.EMPTY_ARRAY);
  }
}
