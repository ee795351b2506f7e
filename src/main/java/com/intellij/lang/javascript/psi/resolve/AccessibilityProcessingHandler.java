package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.accessibility.ES6ExportOnlyAccessibilityChecker;
import com.intellij.lang.javascript.psi.resolve.accessibility.JSAccessibilityChecker;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptClassTypeParametersChecker;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptConfigAccessibilityChecker;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides whether a declaration found by a resolve processor may be used at the place: statics
 * only on the static side and instance members only on the instance side, private and protected
 * members only from where they are visible, and the dialect checks (exports, modules, configs).
 */
public class AccessibilityProcessingHandler {
  /**
   * Checked in this order; the first problem found is the one reported.
   */
  private static final JSAccessibilityChecker[] CHECKERS = {
    TypeScriptClassTypeParametersChecker.INSTANCE,
    ES6ExportOnlyAccessibilityChecker.INSTANCE,
    TypeScriptConfigAccessibilityChecker.INSTANCE,
    TypeScriptModuleAccessibilityChecker.INSTANCE
  };

  @Nullable protected final PsiElement myPlace;
  private boolean myProcessStatics;
  private boolean myAllowUnqualifiedStaticsFromInstance;
  @Nullable private String myTypeName;
  @Nullable private JSClass myClassScope;
  @Nullable private PsiElement myCurrentParent;
  /**
   * Set while the walk is in the classes the class of the place inherits from; their private
   * members are not inherited.
   */
  boolean myProcessingInheritedClasses;

  public AccessibilityProcessingHandler(@Nullable PsiElement place) {
    myPlace = place;
  }

  /**
   * Runs the computation with the statics flag of the processor set as given, then restores it (a
   * processor without accessibility handling just runs it).
   */
  public static <T> T processWithStatic(@NotNull JSResolveProcessor processor, boolean isStatic, @NotNull Computable<T> computable) {
    // Other processors have no statics flag, so the computation runs unchanged.
    if (!(processor instanceof ResolveProcessor)) return computable.compute();
    AccessibilityProcessingHandler handler = ((ResolveProcessor)processor).getAccessibilityProcessingHandler();
    boolean savedStatics = handler.isProcessStatics();
    handler.setProcessStatics(isStatic);
    try {
      return computable.compute();
    }
    finally {
      // Restored even when compute throws, so the caller's lookup keeps its own statics setting.
      handler.setProcessStatics(savedStatics);
    }
  }

  /**
   * Whether the members looked for are the static ones.
   */
  public boolean isProcessStatics() {
    return myProcessStatics;
  }

  public void setProcessStatics(boolean processStatics) {
    myProcessStatics = processStatics;
  }

  /**
   * The class the place is in, whose private members are visible.
   */
  public void configureClassScope(@Nullable JSClass classOfContext) {
    myClassScope = classOfContext;
  }

  /**
   * Lets unqualified references inside instance members find statics of the class too.
   */
  public void setAllowUnqualifiedStaticsFromInstance(boolean allow) {
    myAllowUnqualifiedStaticsFromInstance = allow;
  }

  /**
   * The qualified name of the type whose members are looked for.
   */
  public void setTypeName(@Nullable String qualifiedName) {
    myTypeName = qualifiedName;
  }

  @Nullable
  public String getTypeName() {
    return myTypeName;
  }

  /**
   * The walk enters the members of the given parent (e.g. a super class).
   */
  public void startingParent(@Nullable PsiElement parent) {
    myCurrentParent = parent;
  }

  /**
   * Whether new may be called on the class at the place: a class with a private constructor only
   * from inside itself.
   */
  public boolean acceptsConstructorWithNew(@NotNull JSClass jsClass, @Nullable String name) {
    JSFunction constructor = jsClass.getConstructor();
    // A class without a constructor can always be created with new.
    if (constructor == null) return true;
    JSAttributeList attributeList = constructor.getAttributeList();
    // A constructor without an attribute list counts as public.
    JSAttributeList.AccessType accessType = attributeList != null ? attributeList.getAccessType() : JSAttributeList.AccessType.PUBLIC;
    if (accessType == JSAttributeList.AccessType.PUBLIC || accessType == JSAttributeList.AccessType.PACKAGE_LOCAL) return true;
    // A private or protected constructor allows new only from a place inside the class itself, not
    // from subclasses.
    return myPlace != null && PsiTreeUtil.isAncestor(jsClass, myPlace, false);
  }

  /**
   * Null when the element may be used at the place, otherwise the message key that says why not.
   */
  @Nullable
  public String getAccessibilityProblem(@NotNull PsiElement element, @NotNull SinkResolveProcessor<?> processor) {
    if (!acceptsStaticOrInstance(element)) {
      // The key names the rejected member's own side. Looking for statics rejects an instance
      // member, and the reverse.
      return myProcessStatics ? "javascript.instance.member.is.not.accessible.message" : "javascript.static.member.is.not.accessible.message";
    }
    if (!acceptsAccessType(element)) {
      return "javascript.element.is.not.accessible.message";
    }
    for (JSAccessibilityChecker checker : CHECKERS) {
      // Checkers that do not apply to this handler and processor are skipped.
      if (!checker.isAvailable(this, processor)) continue;
      String problem = checker.check(myPlace, element);
      if (problem != null) return problem;
    }
    return null;
  }

  private boolean acceptsStaticOrInstance(@NotNull PsiElement element) {
    // Only elements that carry attributes can be static or instance; all others pass.
    if (!(element instanceof JSElementBase) || !(element instanceof JSAttributeListOwner)) return true;
    // A declaration outside a class has no static or instance side to check.
    if (JSUtils.getMemberContainingClass(element) == null) return true;
    JSContext context = ((JSElementBase)element).getJSContext();
    if (context == JSContext.STATIC) {
      // From the instance side, a static passes only when unqualified statics are allowed.
      return myProcessStatics || myAllowUnqualifiedStaticsFromInstance;
    }
    if (context == JSContext.INSTANCE) {
      return !myProcessStatics;
    }
    // A member whose context is unknown passes on both sides.
    return true;
  }

  private boolean acceptsAccessType(@NotNull PsiElement element) {
    if (!(element instanceof JSAttributeListOwner)) return true;
    JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
    if (attributeList == null) return true;
    JSAttributeList.AccessType accessType = attributeList.getAccessType();
    if (accessType != JSAttributeList.AccessType.PRIVATE && accessType != JSAttributeList.AccessType.PROTECTED) return true;
    PsiElement memberClass = JSUtils.getMemberContainingClass(element);
    // Without a containing class or a place there is nothing to compare, so the member passes.
    if (memberClass == null || myPlace == null) return true;
    // This comes before the ancestor test. While walking inherited classes, a private member fails
    // even if the place lies inside its class.
    if (myProcessingInheritedClasses && accessType == JSAttributeList.AccessType.PRIVATE) return false;
    // Everything is visible from inside the member's own class, nested classes included.
    if (PsiTreeUtil.isAncestor(memberClass, myPlace, false)) return true;
    if (accessType == JSAttributeList.AccessType.PRIVATE) return false;
    // a protected member is visible from the members of subclasses
    JSClass placeClass = myClassScope != null ? myClassScope : PsiTreeUtil.getParentOfType(myPlace, JSClass.class);
    // A containing class that is not a JSClass never grants protected access.
    return placeClass != null && memberClass instanceof JSClass && JSInheritanceUtil.isParentClass(placeClass, (JSClass)memberClass, false);
  }
}
