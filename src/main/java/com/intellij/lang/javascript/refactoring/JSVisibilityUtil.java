/*
 * Decides and shows the visibility of JavaScript, ActionScript and TypeScript symbols. It maps
 * access types to keywords and display modifiers, checks whether an element can be reached from a
 * place, and finds the narrowest wider access that makes it reachable. The public isAccessible
 * overloads all go through isAccessibleImpl. That method handles file-local symbols, then
 * top-level elements, then class members by access type, using Options for package overrides and
 * inheritance. getEscalatedVisibility calls isAccessible over and over, widening one step at a
 * time, while the JSDoc path uses calculateContextNames and isProtectedAccessible to judge access
 * by namespaces instead of classes.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.flex.XmlBackedJSClassImpl;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVisibilityUtil {

  public static final JSAttributeList.AccessType[] ACCESS_TYPES = new JSAttributeList.AccessType[]{
    JSAttributeList.AccessType.PUBLIC,
    JSAttributeList.AccessType.PROTECTED,
    JSAttributeList.AccessType.PACKAGE_LOCAL,
    JSAttributeList.AccessType.PRIVATE};

  public static final String ESCALATE_VISIBILITY = "escalate";

  /**
   * True when the name is non-empty and starts or ends with an underscore: "_x" and "x_" give
   * true, while "a_b", "" and null give false.
   */
  public static boolean seemsToBePrivateSymbol(@Nullable String name) {
    return name != null &&
           !name.isEmpty() &&
           (name.charAt(0) == '_' || name.charAt(name.length() - 1) == '_');
  }

  /**
   * Display text and icon for each modifier a symbol can show; EXPORT reuses the public icon
   * because it has none of its own.
   */
  public enum PresentableAccessModifier {
    PUBLIC("public", PlatformIcons.PUBLIC_ICON),
    PRIVATE("private", PlatformIcons.PRIVATE_ICON),
    PROTECTED("protected", PlatformIcons.PROTECTED_ICON),
    EXPORT("export", PlatformIcons.PUBLIC_ICON),
    INTERNAL("internal", PlatformIcons.PACKAGE_LOCAL_ICON),
    ;

    private final String myText;
    private final Icon myIcon;

    PresentableAccessModifier(String text, Icon icon) {
      myText = text;
      myIcon = icon;
    }

    /**
     * PACKAGE_LOCAL maps to INTERNAL only in ActionScript and to null in every other dialect, so
     * callers must handle null. An access type not listed here is logged as an error and also
     * yields null.
     */
    @Nullable
    static PresentableAccessModifier ofAccessType(@NotNull JSAttributeList.AccessType accessType, @NotNull PsiElement context) {
      switch (accessType) {
        case PUBLIC:
          return PUBLIC;
        case PACKAGE_LOCAL:
          return DialectDetector.isActionScript(context) ? INTERNAL : null;
        case PROTECTED:
          return PROTECTED;
        case PRIVATE:
          return PRIVATE;
        default:
          Logger.getInstance(JSVisibilityUtil.class).error("Not found for " + accessType.toString());
          return null;
      }
    }

    @NotNull
    public String getText() {
      return myText;
    }

    @NotNull
    public Icon getIcon() {
      return myIcon;
    }
  }

  /**
   * An export modifier wins over any access type. The access type is read from the element itself
   * when it is a JSPsiElementBase, otherwise from its attribute list, and with neither the result
   * is null.
   */
  @Nullable
  public static PresentableAccessModifier getPresentableAccessModifier(@NotNull JSElement element) {
    final JSAttributeList attrList;

    if (element instanceof JSAttributeListOwner) {
      attrList = ((JSAttributeListOwner)element).getAttributeList();
    }
    else {
      attrList = null;
    }
    if (attrList != null && attrList.hasModifier(JSAttributeList.ModifierType.EXPORT)) return PresentableAccessModifier.EXPORT;

    final boolean showVisibility;

    JSAttributeList.AccessType accessType;
    if (element instanceof JSPsiElementBase) {
      accessType = ((JSPsiElementBase)element).getAccessType();
    }
    else if (attrList != null) {
      accessType = attrList.getAccessType();
    }
    else {
      return null;
    }

    final PsiElement parent = JSResolveUtil.findParent(element);

    // Directly inside a package or class the effective visibility is always shown, even when
    // implicit. Elsewhere it is shown only if it was written out and matches the effective type,
    // so a defaulted access gives null.
    if (parent instanceof JSPackageStatement || parent instanceof JSClass) {
      showVisibility = true;
    }
    else {
      showVisibility = attrList != null && attrList.getExplicitAccessType() == accessType;
    }


    if (showVisibility) {
      return PresentableAccessModifier.ofAccessType(accessType, element);
    }
    return null;
  }

  /**
   * Returns the given level unchanged if it is PUBLIC or already accessible; otherwise it widens
   * the level and tries again. In the JavaScript family it goes straight to PUBLIC, except in
   * TypeScript when the context's class inherits from the element's class, which gives PROTECTED
   * without a recheck. In ActionScript, PRIVATE becomes PROTECTED for an inheritor or
   * PACKAGE_LOCAL otherwise, and PROTECTED becomes PACKAGE_LOCAL. Example: a private member used
   * from an unrelated class in the same package fails at PRIVATE, passes at PACKAGE_LOCAL, and
   * PACKAGE_LOCAL is returned.
   */
  public static JSAttributeList.AccessType getEscalatedVisibility(JSAttributeListOwner elementToBeShown, PsiElement context,
                                                                  @NotNull JSAttributeList.AccessType accessibility, @NotNull Options options) {
    if (accessibility != JSAttributeList.AccessType.PUBLIC &&
        !isAccessible(elementToBeShown, accessibility, null, context, options)) {
      if (DialectDetector.isJavaScriptFamily(elementToBeShown)) {
        if (DialectDetector.isTypeScript(elementToBeShown) && isInInheritor(elementToBeShown, context)) {
          return JSAttributeList.AccessType.PROTECTED;

        }
        return JSAttributeList.AccessType.PUBLIC;
      }
      else {
        JSAttributeList.AccessType nextStep = JSAttributeList.AccessType.PUBLIC;
        if (accessibility == JSAttributeList.AccessType.PRIVATE) {
          nextStep = isInInheritor(elementToBeShown, context) ? JSAttributeList.AccessType.PROTECTED : JSAttributeList.AccessType.PACKAGE_LOCAL;
        }
        else if (accessibility == JSAttributeList.AccessType.PROTECTED) {
          nextStep = JSAttributeList.AccessType.PACKAGE_LOCAL;
        }
        // The recursion ends because each step moves toward PUBLIC, which is returned without any
        // check.
        return getEscalatedVisibility(elementToBeShown, context, nextStep, options);
      }
    }
    return accessibility;
  }

  /**
   * False when either side has no enclosing class; otherwise true when the context's class has the
   * element's class as a parent.
   */
  private static boolean isInInheritor(JSAttributeListOwner elementToBeShown, PsiElement context) {
    JSClass elementToBeShownClass = JSResolveUtil.getClassOfContext(elementToBeShown);
    JSClass classOfContext = JSResolveUtil.getClassOfContext(context);

    return classOfContext != null &&
            elementToBeShownClass != null &&
            JSInheritanceUtil.isParentClass(classOfContext, elementToBeShownClass);
  }

  /**
   * Inverse of getAccessType: package-local is spelled "internal", and any other unknown value
   * throws.
   */
  @NotNull
  public static String getVisibilityKeyword(@NotNull JSAttributeList.AccessType visibility) {
    if (visibility == JSAttributeList.AccessType.PUBLIC) return "public";
    if (visibility == JSAttributeList.AccessType.PACKAGE_LOCAL) return "internal";
    if (visibility == JSAttributeList.AccessType.PRIVATE) return "private";
    if (visibility == JSAttributeList.AccessType.PROTECTED) return "protected";

    throw new IncorrectOperationException("Unknown visibility" + visibility);
  }

  @NotNull
  public static JSAttributeList.AccessType getAccessType(@NotNull String visibility) {
    if ("public".equals(visibility)) return JSAttributeList.AccessType.PUBLIC;
    if ("internal".equals(visibility)) return JSAttributeList.AccessType.PACKAGE_LOCAL;
    if ("private".equals(visibility)) return JSAttributeList.AccessType.PRIVATE;
    if ("protected".equals(visibility)) return JSAttributeList.AccessType.PROTECTED;

    throw new IncorrectOperationException("Unknown visibility" + visibility);
  }

  /**
   * JSDoc has no package-local tag, so PACKAGE_LOCAL and any other unlisted type return null.
   */
  @Nullable
  public static String getJSDocVisibilityKeyword(JSAttributeList.AccessType visibility) {
    switch (visibility) {
      case PUBLIC:
        return "public";
      case PROTECTED:
        return "protected";
      case PRIVATE:
        return "private";
      default:
        return null;
    }
  }

  /**
   * Settings for the accessibility checks. ignoreClassInheritance makes protected access require
   * the very same class.
   */
  public static class Options {
    private final Map<PsiElement, String> overridePackage = new HashMap<>();
    public boolean ignoreClassInheritance = false;

    /**
     * The override is stored under the element's containing file, so it applies to every element
     * in that file.
     */
    public void overridePackage(PsiElement element, String packageFqn) {
      overridePackage.put(element.getContainingFile(), packageFqn);
    }
  }

  /**
   * A single static instance; calling overridePackage on it would change the results for every
   * caller that passes it.
   */
  public static final Options DEFAULT_OPTIONS = new Options();

  /**
   * With null attributes the element's own list is used, and an element with no list at all counts
   * as accessible. A namespace attribute takes precedence over the access type.
   */
  public static boolean isAccessible(@NotNull final PsiElement element,
                                     @Nullable JSAttributeList attributes,
                                     @Nullable final JSClass containingClass,
                                     @NotNull final PsiElement place,
                                     @NotNull final Options options) {
    if (attributes == null) {
      attributes =  (element instanceof JSAttributeListOwner) ? ((JSAttributeListOwner)element).getAttributeList() : null;
      if (attributes == null) return true;
    }
    final String namespace = JSResolveUtil.getNamespaceValue(attributes);
    if (namespace != null) {
      return isAccessible(element, namespace, containingClass, place, options);
    }
    else {
      return isAccessible(element, attributes.getAccessType(), containingClass, place, options);
    }
  }

  public static boolean isAccessible(@NotNull final PsiElement element,
                                     @NotNull final JSAttributeList.AccessType accessType,
                                     @Nullable final JSClass containingClass,
                                     @NotNull final PsiElement place,
                                     @NotNull final Options options) {
    return isAccessibleImpl(element, accessType, containingClass, place, options);
  }

  public static boolean isAccessible(@NotNull final PsiElement element,
                                     @NotNull final String namespace,
                                     @Nullable final JSClass containingClass,
                                     @NotNull final PsiElement place,
                                     @NotNull final Options options) {
    return isAccessibleImpl(element, namespace, containingClass, place, options);
  }

  /**
   * accessTypeOrNamespace is either an AccessType, compared by identity, or a String namespace.
   */
  private static boolean isAccessibleImpl(@NotNull final PsiElement element,
                                          @NotNull final Object accessTypeOrNamespace,
                                          @Nullable final JSClass containingClass,
                                          @NotNull final PsiElement place, @NotNull final Options options) {
    // A file-local symbol is reachable only from its own file. A package override on either side
    // also denies access, even within one file.
    if (ActionScriptResolveUtil.isFileLocalSymbol(element) &&
        (getForcedPackage(element, options) != null || getForcedPackage(place, options) != null ||
         element.getContainingFile() != place.getContainingFile())) {
      return false;
    }
    // Elements that are not class members: public is always reachable, internal only from the same
    // package, and any namespace-qualified element is reachable.
    if (element instanceof JSQualifiedNamedElement) {
      JSClass memberClass = JSUtils.getMemberContainingClass(element);
      if (memberClass == null) {
        // From an implements list inside an XML-backed class file, only public elements count.
        if (place.getParent() instanceof JSReferenceListMember) { // js implements
          final PsiFile placeFile = place.getContainingFile();

          if (placeFile instanceof JSFile && XmlBackedJSClassImpl.isImplementsAttribute((JSFile)placeFile)) {
            return accessTypeOrNamespace == JSAttributeList.AccessType.PUBLIC;
          }
        }
        return accessTypeOrNamespace == JSAttributeList.AccessType.PUBLIC ||
               accessTypeOrNamespace == JSAttributeList.AccessType.PACKAGE_LOCAL &&
               areInTheSamePackage(element, place, options) ||
               accessTypeOrNamespace instanceof String;
      }
    }

    // A member is reachable only if its class is reachable first; that check recurses with the
    // class's own attribute list.
    JSClass containingClassOfComponent = containingClass != null ? containingClass :
                                         JSUtils.getMemberContainingClass(element);
    if (containingClassOfComponent != null && isAccessible(containingClassOfComponent, (JSAttributeList)null, null, place, options)) {

      if (accessTypeOrNamespace == JSAttributeList.AccessType.PUBLIC) return true;

      if (accessTypeOrNamespace == JSAttributeList.AccessType.PACKAGE_LOCAL) {
        return areInTheSamePackage(containingClassOfComponent, place, options);
      }
      // Protected access needs a place inside the same class or, unless inheritance is ignored,
      // inside a subclass.
      if (accessTypeOrNamespace == JSAttributeList.AccessType.PROTECTED) {
        final JSClass placeClass = (place instanceof JSClass) ? (JSClass)place : JSResolveUtil.getClassOfContext(place);
        return placeClass != null &&
               (containingClassOfComponent.isEquivalentTo(placeClass) ||
                !options.ignoreClassInheritance && JSInheritanceUtil.isParentClass(placeClass, containingClassOfComponent));
      }
      // Private access needs the place's class to be the member's class; sharing a file is not
      // enough here.
      if (accessTypeOrNamespace == JSAttributeList.AccessType.PRIVATE) {
        final JSClass placeClass = (place instanceof JSClass) ? (JSClass)place : JSResolveUtil.getClassOfContext(place);

        return placeClass != null &&
               (placeClass.isEquivalentTo(containingClassOfComponent));
      }
      else {
        // Only a namespace is left, and it is accessible once the class is.
        assert accessTypeOrNamespace instanceof String;
        return true;
      }
    }
    else {
      return false;
    }
  }

  private static boolean areInTheSamePackage(PsiElement element, PsiElement place, final JSVisibilityUtil.Options options) {
    String myPackage = getPackageName(element, options);
    String placePackage = getPackageName(place, options);
    return !JSPsiImplUtils.differentPackageName(myPackage, placePackage);
  }

  /**
   * An override comes first. A class takes the prefix of its qualified name ("a.b.C" gives "a.b");
   * other elements take the package of their location.
   */
  private static String getPackageName(PsiElement element, JSVisibilityUtil.Options options) {
    String packageFqn = getForcedPackage(element, options);
    if (packageFqn != null) return packageFqn;

    return element instanceof JSClass ? StringUtil.getPackageName(((JSClass)element).getQualifiedName()) :
                                        JSResolveUtil.getPackageNameFromPlace(element);
  }

  /**
   * Looks up the element itself as a key first, which matches when the element is a file, then its
   * containing file.
   */
  private static String getForcedPackage(PsiElement element, JSVisibilityUtil.Options options) {
    String packageFqn = options.overridePackage.get(element);
    if (packageFqn == null) packageFqn = options.overridePackage.get(element.getContainingFile());
    return packageFqn;
  }

  /**
   * Package-local becomes "" in TypeScript and "internal" otherwise, including a null dialect.
   * Other types use the lowercased enum name, so PROTECTED gives "protected".
   */
  @NotNull
  public static String accessTypeToKeyword(@NotNull JSAttributeList.AccessType type, @Nullable DialectOptionHolder dialect) {
    return type == JSAttributeList.AccessType.PACKAGE_LOCAL ? dialect != null && dialect.isTypeScript ? "" : "internal" : StringUtil
      .toLowerCase(type.toString());
  }

  /**
   * Flag-based check. PUBLIC and any type not listed, such as PACKAGE_LOCAL, are always
   * accessible. PRIVATE needs a definite constructor in the same file, or both same-class and
   * inheritance flags set. PROTECTED needs the same file or inheritance.
   */
  public static boolean isAccessible(@NotNull JSPsiElementBase element,
                                     JSAttributeList.AccessType accessType,
                                     boolean contextFromTheSameClass,
                                     boolean contextInTheClassInheritance,
                                     boolean contextInTheSameFile) {
    switch (accessType) {
      case PUBLIC:
        return true;
      case PRIVATE:
        return (contextInTheSameFile && JSSymbolUtil.isDefinitelyConstructor(element)) || contextFromTheSameClass && contextInTheClassInheritance;
      case PROTECTED:
        if (contextInTheSameFile) return true;
        return contextInTheClassInheritance;
      default:
        return true;
    }
  }

  /**
   * Framework handlers' names come first, then the namespace of the context and of each enclosing
   * function, innermost first. A null context gives an empty list, and duplicates are kept.
   */
  @NotNull
  public static List<JSQualifiedName> calculateContextNames(final PsiElement context) {
    if (context == null) return Collections.emptyList();

    List<String> frameworkContextNames = new ArrayList<>();
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      handler.addContextNames(context, frameworkContextNames);
    }
    final List<JSQualifiedName> contextNames =
      frameworkContextNames.stream().map(JSQualifiedNameImpl::fromQualifiedName).collect(Collectors.toCollection(ArrayList::new));

    PsiElement curContext = context;
    while (curContext != null) {
      final JSNamespace namespace = JSContextResolver.resolveContext(curContext);
      final JSQualifiedName namespaceName = namespace != null ? namespace.getQualifiedName() : null;
      if (namespaceName != null) {
        contextNames.add(namespaceName);
      }

      // Walking outward through enclosing functions stops when none is left.
      curContext = PsiTreeUtil.getParentOfType(curContext, JSFunction.class);
    }
    return contextNames;
  }

  /**
   * Only two results are possible: PROTECTED for a private element whose protected access would
   * succeed from the context, and PUBLIC in all other cases, including a null context and an
   * element that is already protected.
   */
  @NotNull
  public static JSAttributeList.AccessType getEscalatedJSDocVisibility(@NotNull JSQualifiedNamedElement resolveResult, PsiElement context) {
    JSAttributeList.AccessType accessType = resolveResult.getAccessType();

    // False when the context is null; otherwise compares the two elements' containing files.
    final boolean contextInTheSameFile = context != null && resolveResult.getContainingFile().isEquivalentTo(context.getContainingFile());
    if (accessType == JSAttributeList.AccessType.PRIVATE &&
        context != null &&
        isProtectedAccessible(resolveResult, calculateContextNames(context), context, contextInTheSameFile)) {
      return JSAttributeList.AccessType.PROTECTED;
    }
    else {
      return JSAttributeList.AccessType.PUBLIC;
    }
  }

  private static boolean isProtectedAccessible(@NotNull JSPsiElementBase accessedElement,
                                               @NotNull List<JSQualifiedName> qualifiedReferenceContexts,
                                               @NotNull PsiElement referenceScope,
                                               boolean contextInTheSameFile) {

    // The accessed element's namespace is used below both as a list key and, in string form, for
    // matching base types.
    final JSQualifiedName accessedElementNamespace = accessedElement.getJSNamespace().getQualifiedName();
    final boolean sameNS = qualifiedReferenceContexts.contains(accessedElementNamespace);

    // For protected, a context in the accessed element's own namespace counts as within its class,
    // as resolve counts it, so this succeeds for such a context or a context in the same file.
    if (isAccessible(accessedElement, JSAttributeList.AccessType.PROTECTED, sameNS, sameNS, contextInTheSameFile)) return true;

      // Example: a context name "Sub" whose base type resolves to the accessed element's namespace
      // "Base" stops the walk, so access counts as protected.
      for (JSQualifiedName contextType : qualifiedReferenceContexts) {
        // the iteration is stopped (returns false) once a base type matches the accessed element's namespace
        boolean accessible = !JSTypeEvaluateManager.iterateTypeHierarchyFromBaseTypesIndex(
          referenceScope,
          contextType.getQualifiedName(),
          new JSTypeEvaluateManager.NamespaceProcessor() {
            @Override
            public boolean process(String namespace, VirtualFile file) {
              // The base type's namespace is normalized before it is compared with the accessed
              // namespace's string form.
              final String resolvedNamespace = JSTypeUtils.getTypeMatchingNamespace(namespace);
              return !StringUtil.equals(JSQualifiedNameImpl.toString(accessedElementNamespace), resolvedNamespace);
            }
          }
        );

        if (accessible) return true;
      }
    return false;
  }
}
