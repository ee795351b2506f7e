/*
 * Resolves the first segment of a TypeScript qualified name as seen from a context element, on top
 * of the generic qualified-name resolver. getTopLevelElementsWalkUp first looks for a same-named
 * local class in the enclosing scopes. If there is none, it walks outward through export scopes,
 * collecting each scope's declarations through a processor and merging them with project-wide
 * elements found by qualified name and with module augmentations. getTopLevelForModulePrefix
 * handles names met inside external module augmentations, and postProcessResults filters the base
 * results by kind and by module accessibility. All flags are fixed at construction, and nested
 * resolvers copy them with a few changes.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSQualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLocalClassIndex;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.Processor;
import com.intellij.util.Processors;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptQualifiedNameResolver extends JSQualifiedNameResolver {
  /**
   * Limits which elements a lookup may return. Only OBJECTS_WITH_FIELDS passes true to the
   * superclass. CONTAINERS_AND_TYPES and TYPES make isStrictTypeContext true, and only TYPES makes
   * postProcessResults keep named type definitions alone.
   */
  public enum StrictKind {
    OBJECTS_WITH_FIELDS,   // objects, including class fields
    OBJECTS,               // objects, excluding class fields
    CONTAINERS_AND_TYPES,  // containers and types
    TYPES                  // only types
  }

  /**
   * Chosen at construction and never changed; it also decides the strictness of nested resolvers.
   */
  private final StrictKind myStrictKind;
  /**
   * When true, addMergedAndGlobalElements also appends augmentations of any external modules it
   * finds.
   */
  private final boolean myIncludeAugmentations;
  /**
   * When false, getTopLevelElementsWalkUp skips the local-class shortcut and goes straight to the
   * scope walk.
   */
  private final boolean myCheckLocalClasses;

  /**
   * Defaults to OBJECTS, with augmentations included and local classes checked.
   */
  public TypeScriptQualifiedNameResolver(@NotNull PsiElement context) {
    this(context, StrictKind.OBJECTS, true);
  }

  /**
   * true maps to OBJECTS_WITH_FIELDS and false to OBJECTS; augmentations and local classes stay
   * enabled.
   */
  public TypeScriptQualifiedNameResolver(@NotNull PsiElement context, boolean acceptObjectScopes) {
    this(context, acceptObjectScopes ? StrictKind.OBJECTS_WITH_FIELDS : StrictKind.OBJECTS, true);
  }

  public TypeScriptQualifiedNameResolver(@NotNull PsiElement context, @NotNull StrictKind strictKind, boolean includeAugmentations) {
    this(context, strictKind, includeAugmentations, true);
  }

  public TypeScriptQualifiedNameResolver(@NotNull PsiElement context, @NotNull StrictKind strictKind, boolean includeAugmentations, boolean checkLocalClasses) {
    // The superclass flag is true only for OBJECTS_WITH_FIELDS, so class fields are accepted only
    // in that mode.
    super(context, strictKind == StrictKind.OBJECTS_WITH_FIELDS);
    myStrictKind = strictKind;
    myIncludeAugmentations = includeAugmentations;
    myCheckLocalClasses = checkLocalClasses;
  }

  @Override
  @NotNull
  protected TypeScriptQualifiedNameResolver createNestedResolver(@NotNull PsiElement newContext) {
    // TYPES is widened to CONTAINERS_AND_TYPES for nested lookups, and every other kind is kept.
    // The three-argument constructor is used, so nested resolvers always check local classes,
    // whatever this resolver's flag is.
    StrictKind newStrictKind = myStrictKind == StrictKind.TYPES ? StrictKind.CONTAINERS_AND_TYPES : myStrictKind;
    return new TypeScriptQualifiedNameResolver(newContext, newStrictKind, myIncludeAugmentations);
  }

  @Override
  protected boolean isStrictTypeContext() {
    return myStrictKind == StrictKind.CONTAINERS_AND_TYPES || myStrictKind == StrictKind.TYPES;
  }

  @Override
  @NotNull
  protected final Collection<PsiElement> getTopLevelForModulePrefix(@NotNull String name) {
    // If the context sits inside an external module augmentation whose qualified name equals the
    // requested name, the result is the augmented targets followed by the augmentation itself, and
    // the global lookup is skipped. Otherwise only modules are accepted from the qualified-name
    // lookup, because modulesOnly is true.
    final List<PsiElement> result = ContainerUtil.newSmartList();
    final PsiElement externalModule = ES6PsiUtil.findExternalModule(myContext, false);
    if (externalModule instanceof TypeScriptModule &&
        TypeScriptAugmentationUtil.isExternalModuleAugmentation(externalModule) &&
        name.equals(((TypeScriptModule)externalModule).getQualifiedName())) {
      result.addAll(TypeScriptAugmentationUtil.resolveAugmentation(externalModule));
      result.add(externalModule);
      return result;
    }
    addMergedAndGlobalElements(name, myContext, result, true);
    return result;
  }

  @Override
  @NotNull
  protected final Collection<PsiElement> getTopLevelElementsWalkUp(@NotNull String name, boolean isQualifier) {
    PsiElement source = myContext;
    // The nearest non-strict export scope is where the outward walk starts and where the
    // local-class search stops.
    JSElement moduleParent = ES6PsiUtil.getNonStrictExportScope(source);

    if (myCheckLocalClasses) {
      PsiFile containingFile = source.getContainingFile();
      if (containingFile != null) {
        // The lambda walks PSI parents and scans scopes by name, so it runs with tree loading
        // allowed for the containing file.
        Collection<? extends PsiElement> localClasses = AstLoadingFilter.forceAllowTreeLoading(containingFile,
                                                                                               () -> getLocalClassesIfExists(name, source, moduleParent, source.getParent()));
        // A non-null result means a matching local class was found. Those classes are returned
        // together with modules merged under the module-qualified name, and the scope walk is
        // skipped.
        if (localClasses != null) {
          List<PsiElement> elements = new ArrayList<>(localClasses);
          addMergedAndGlobalElements(getQualifiedNameForModule(name, moduleParent), source, elements, true);
          return elements;
        }
      }
    }
    boolean isParentExternalFileModule = isExternalFileModule(moduleParent);
    boolean isModule = moduleParent instanceof TypeScriptModule || isParentExternalFileModule;
    // One processor instance serves every scope visited by the loop below.
    final TypeScriptModuleDeclarationsProcessor processor = createWalkUpTopElementsProcessor(name);

    // A LinkedHashSet keeps the order of discovery and drops elements reported both by a scope and
    // by the qualified-name lookup.
    Collection<PsiElement> result = new LinkedHashSet<>();
    for (JSElement module = moduleParent; module != null; ) {
      final PsiElement originalCurrentModule = module;
      // For an augmentation, declarations are read from the first module it augments. The outward
      // step below still starts from originalCurrentModule, so the walk continues from the
      // augmentation's own position.
      if (module instanceof TypeScriptModule && ((TypeScriptModule)module).isAugmentation()) {
        module = getOriginalModuleForAugmentation(module);
      }
      processES6DeclarationsInScope(module, processor, false);
      List<? extends PsiElement> possibleResults = processor.getResults();

      if (!possibleResults.isEmpty()) {
        // Inside a file-level external module, the first scope that yields results ends the walk.
        // Declarations from augmentations of that module are fed into the same processor, and
        // augmentations of any module results are appended.
        if (isParentExternalFileModule) {
          addMergedElementsFromAugmentations(module, possibleResults, source, processor);
          List<PsiElement> results = new ArrayList<>(processor.getResults());
          addAugmentationsForModuleResults(source, results);
          return results;
        }

        // Non-public declarations of the scope win outright when the last segment is resolved
        // inside a module. A namespace that is the real module of an implicit module does not
        // count as non-public here.
        Collection<PsiElement> localElements = getLocalElements(module, possibleResults);
        if (!isQualifier && isModule && !ContainerUtil.isEmpty(localElements)) {
          return localElements;
        }

        result.addAll(possibleResults);
      }

      // For example, name "Foo" in a namespace qualified "A.B" becomes "A.B.Foo", while at file
      // scope it stays "Foo".
      String qName = getQualifiedNameForModule(name, module);
      addMergedAndGlobalElements(qName, source, result, false);
      // A qualifier keeps walking outward to gather every candidate, whereas the last segment
      // stops at the first scope that produced anything. The loop ends when getExportScope returns
      // null.
      if (isQualifier || result.isEmpty()) {
        module = ES6PsiUtil.getExportScope(originalCurrentModule);
        continue;
      }
      break;
    }

    return result;
  }

  @NotNull
  private static JSElement getOriginalModuleForAugmentation(@NotNull JSElement startModule) {
    final Collection<PsiElement> elements = TypeScriptAugmentationUtil.resolveAugmentation(startModule);
    for (PsiElement el : elements) {
      if (el instanceof JSElement) {
        return (JSElement)el;
      }
    }
    return startModule;
  }

  @NotNull
  protected TypeScriptModuleDeclarationsProcessor createWalkUpTopElementsProcessor(@NotNull String name) {
    return new TypeScriptModuleDeclarationsProcessor(name, isStrictTypeContext(), false);
  }

  @Nullable
  private static Collection<PsiElement> getLocalElements(@NotNull PsiElement module, @NotNull List<? extends PsiElement> possibleResults) {
    Collection<PsiElement> notPublic = null;
    for (PsiElement element : possibleResults) {
      if (element instanceof JSAttributeListOwner) {
        JSAttributeList list = ((JSAttributeListOwner)element).getAttributeList();
        if (list != null && list.getAccessType() != JSAttributeList.AccessType.PUBLIC && !isRealModuleOfImplicitModule(module, element)) {
          if (notPublic == null) {
            notPublic = new ArrayList<>();
          }
          notPublic.add(element);
        }
      }
    }
    return notPublic;
  }

  /**
   * True for a JSFile that is a CommonJS module and for an embedded module.
   */
  private static boolean isExternalFileModule(PsiElement module) {
    return module instanceof JSFile && ((JSFile)module).isCommonJSModule() || ES6PsiUtil.isEmbeddedModule(module);
  }

  @Nullable
  private static Collection<? extends PsiElement> getLocalClassesIfExists(@NotNull String name,
                                                                                 @NotNull PsiElement source,
                                                                                 @Nullable PsiElement module,
                                                                                 @Nullable PsiElement parent) {
    // No local-class search is done when the export scope is the source itself or its direct
    // parent, or when it is an ambient namespace or a definition file.
    if (module == parent ||
        module == source ||
        isAmbientModule(module)) return null;
    // The stub index check lets the method return early when the file has no local class with this
    // name, before any parent walk.
    Collection<JSQualifiedNamedElement> elements = getLocalClassesForName(name, source);
    if (elements.size() == 0) return null;
    final ArrayList<PsiElement> result = new ArrayList<>();
    // The walk climbs from the source towards the export scope and stops early at a top-level
    // container member. Each level either is a class with the requested name or is a scope
    // searched for same-named classes.
    for (PsiElement currentParent = source; currentParent != module && currentParent != null && !TypeScriptPsiUtil.isTopLevelContainerMember(currentParent); currentParent = currentParent.getParent()) {
      if (currentParent instanceof JSClass && StringUtil.equals(((JSClass)currentParent).getName(), name)) {
        result.add(currentParent);
      }
      else if (currentParent instanceof JSElement && isClassScopeElement(currentParent)) {
        for (JSElement element : JSResolveUtil.findNamedElementsInScope(name, (JSElement)currentParent)) {
          if (element instanceof JSClass) {
            result.add(element);
          }
        }
      }
      // The first level with any match is returned, so the innermost declaring scope shadows outer
      // ones.
      if (result.isEmpty()) continue;
      return result;
    }
    return null;
  }

  @NotNull
  public static Collection<JSQualifiedNamedElement> getLocalClassesForName(@NotNull String name, @NotNull PsiElement source) {
    final List<JSQualifiedNamedElement> result = ContainerUtil.newSmartList();
    Processor<JSQualifiedNamedElement> processor = Processors.cancelableCollectProcessor(result);
    JSStubBasedPsiTreeUtil
      .processElementsForFile(TypeScriptLocalClassIndex.KEY, name, source.getProject(), source.getContainingFile(),
                              JSQualifiedNamedElement.class, processor);
    return result;
  }

  @NotNull
  @Override
  public final Collection<PsiElement> postProcessResults(@NotNull Collection<PsiElement> elements) {
    // The superclass filters first. Then, in TYPES mode, only named type definitions survive, and
    // any element the module accessibility checker rejects for the context is dropped.
    Collection<PsiElement> results = super.postProcessResults(elements);
    boolean checkType = myStrictKind == StrictKind.TYPES;
    return StreamEx.of(results)
      .filter(el -> (!checkType || TypeScriptPsiUtil.isNamedTypeDefinition(el)) && checkModulesAccess(myContext, el))
      .toList();
  }

  private static boolean isAmbientModule(@Nullable final PsiElement module) {
    // A namespace counts as ambient by its declaration, and a file counts as ambient when its
    // virtual file is a definition file.
    if (module instanceof TypeScriptModule && TypeScriptPsiUtil.isAmbientDeclaration(module)) return true;

    if (module instanceof JSFile) {
      final VirtualFile file = PsiUtilCore.getVirtualFile(module);
      if (file != null && TypeScriptUtil.isDefinitionFile(file)) {
        return true;
      }
    }
    return false;
  }

  /**
   * These are the scopes that can hold a local class declaration: blocks, namespaces, files, and
   * functions that are not type members.
   */
  private static boolean isClassScopeElement(PsiElement currentParent) {
    return currentParent instanceof JSBlockStatement || currentParent instanceof TypeScriptModule || currentParent instanceof JSFile ||
           currentParent instanceof TypeScriptFunction && !(currentParent instanceof TypeScriptTypeMember);
  }

  private void addMergedAndGlobalElements(@NotNull String qName,
                                          @NotNull PsiElement currentSource,
                                          @NotNull Collection<PsiElement> result,
                                          boolean modulesOnly) {
    // The lookup is narrowed by the project configuration for currentSource. Each candidate is
    // then checked by isAcceptableMergeSymbol against the result collected so far.
    final Collection<JSQualifiedNamedElement> elementsByQName =
      TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(qName, currentSource);
    Condition<JSQualifiedNamedElement> condition = element -> isAcceptableMergeSymbol(element, currentSource, result, modulesOnly);
    result.addAll(
      ContainerUtil.filter(
        elementsByQName,
        condition
      )
    );
    if (myIncludeAugmentations) {
      addAugmentationsForModuleResults(currentSource, result);
    }
  }

  /**
   * Augmentations are processed only when at least one candidate is exported. Their declarations
   * go into the same processor, so they appear in its later getResults call.
   */
  private static void addMergedElementsFromAugmentations(@NotNull PsiElement externalModule,
                                                         @NotNull List<? extends PsiElement> possibleResults,
                                                         @NotNull PsiElement realPlace,
                                                         @NotNull PsiScopeProcessor processor) {
    boolean needAugmentations = false;

    for (PsiElement result : possibleResults) {
      if (ES6ImportHandler.isExported(result)) {
        needAugmentations = true;
        break;
      }
    }

    if (!needAugmentations) return;

    final Collection<PsiElement> augmentations =
      TypeScriptAugmentationUtil.getAugmentations(realPlace, ContainerUtil.createMaybeSingletonList(externalModule));

    for (PsiElement augmentation : augmentations) {
      processES6DeclarationsInScope((JSElement)augmentation, processor, false);
    }
  }


  /**
   * Checks run in order: reject duplicates, accept global module export declarations outright, and
   * reject non-modules when modulesOnly is true. Then reject non-exportable elements and classes
   * without an explicitly declared namespace. An element outside any external module needs only
   * module access. One inside an external module must share the source's external module, pass
   * augmentation access, or sit in a global augmentation, and must also be accessible and
   * exported.
   */
  private static boolean isAcceptableMergeSymbol(@NotNull JSQualifiedNamedElement element,
                                                 @NotNull PsiElement currentSource,
                                                 @NotNull Collection<PsiElement> result,
                                                 boolean modulesOnly) {
    if (result.contains(element)) return false;
    if (element instanceof TypeScriptGlobalModuleExportDeclaration) return true;

    if (modulesOnly) {
      if (!(element instanceof TypeScriptModule)) {
        return false;
      }
    }
    if (!(ES6PsiUtil.isElementCanBeExported(element))) {
      return false;
    }
    if (element instanceof JSClass && !((JSClass)element).isNamespaceExplicitlyDeclared()) return false;
    PsiElement externalModule = ES6PsiUtil.findExternalModule(element);

    if (externalModule == null) {
      return checkModulesAccess(currentSource, element);
    }
    else {
      final PsiElement externalSourceModule = ES6PsiUtil.findExternalModule(currentSource);
      if (!externalModulesEqual(externalModule, externalSourceModule) &&
          !checkAugmentationAccess(element, externalModule, currentSource) &&
          !checkGlobalAugmentation(element)) {
        return false;
      }
    }

    return checkModulesAccess(currentSource, element) && ES6ImportHandler.isExported(element);
  }

  /**
   * Climbs nested namespace export scopes until one is a global scope augmentation; the result is
   * true only if such a scope was reached.
   */
  private static boolean checkGlobalAugmentation(@NotNull PsiElement element) {
    JSElement scope = ES6PsiUtil.getExportScope(element);
    while (scope instanceof TypeScriptModule) {
      if (((TypeScriptModule)scope).isGlobalScopeAugmentation()) break;
      scope = ES6PsiUtil.getExportScope(scope);
    }
    return scope instanceof TypeScriptModule && ((TypeScriptModule)scope).isGlobalScopeAugmentation();
  }

  /**
   * Two modules are equal by identity, by PSI equivalence, or when both are namespaces with the
   * same non-null qualified name. Two nulls are equal through the identity check.
   */
  private static boolean externalModulesEqual(@Nullable PsiElement module, @Nullable PsiElement sourceModule) {
    if (module == sourceModule) return true;
    if (module == null) return false;
    if (module.isEquivalentTo(sourceModule)) return true;
    if (module instanceof TypeScriptModule && sourceModule instanceof TypeScriptModule) {
      final String qName = ((TypeScriptModule)module).getQualifiedName();
      return qName != null && qName.equals(((TypeScriptModule)sourceModule).getQualifiedName());
    }
    return false;
  }

  /**
   * Augmentations are looked up only when some result is, or stands for, an external module.
   */
  private static void addAugmentationsForModuleResults(@NotNull PsiElement currentSource, @NotNull Collection<PsiElement> result) {
    if (result.size() > 0) {
      Collection<PsiElement> externalModules = getModulesForAugmentations(result);
      if (!externalModules.isEmpty()) {
        result.addAll(TypeScriptAugmentationUtil.getAugmentations(currentSource, externalModules));
      }
    }
  }

  /**
   * External modules are taken as they are. An internal namespace stands for its enclosing
   * external module when that module's export assignment names the namespace by its name relative
   * to the module. For example, namespace "m.N" inside module "m" with "export = N" gives "N",
   * which matches.
   */
  private static Collection<PsiElement> getModulesForAugmentations(@NotNull Collection<PsiElement> result) {
    final ArrayList<PsiElement> modules = new ArrayList<>();
    for (PsiElement element : result) {
      if (ES6PsiUtil.isExternalModule(element)) {
        modules.add(element);
        continue;
      }

      if (element instanceof TypeScriptModule && ((TypeScriptModule)element).isInternal()) {
        final PsiElement module = ES6PsiUtil.findExternalModule(element);
        if (module != null) {
          final TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(module);
          if (assignment != null) {
            final String refName = assignment.getInitializerReference();

            if (StringUtil.equals(refName, getQualifiedNameWithoutParentModule((TypeScriptModule)element, module))) {
              modules.add(module);
            }
          }
        }
      }
    }

    return modules;
  }

  @Nullable
  private static String getQualifiedNameWithoutParentModule(@NotNull final TypeScriptModule module, @NotNull PsiElement externalModule) {
    String moduleQualifiedName = module.getQualifiedName();
    if (externalModule instanceof TypeScriptModule) {
      String name = ((TypeScriptModule)externalModule).getQualifiedName();
      if (moduleQualifiedName == null || name == null) return moduleQualifiedName;
      // indexOf finds the external module's name anywhere in the string. For "foo.Bar.Baz" and
      // "foo" the index is 0 and the position is 4, giving "Bar.Baz". A position at or past the
      // end returns the full name.
      int indexOfExternalModule = moduleQualifiedName.indexOf(name);

      if (indexOfExternalModule != -1) {
        int position = indexOfExternalModule + name.length() + 1;
        return position < moduleQualifiedName.length() ? moduleQualifiedName.substring(position) : moduleQualifiedName;
      }
    }

    return moduleQualifiedName;
  }

  private static String getQualifiedNameForModule(@NotNull String name, final PsiElement module) {
    return module instanceof TypeScriptModule ? (((TypeScriptModule)module).getQualifiedName() + "." + name) : name;
  }

  private static boolean isRealModuleOfImplicitModule(final PsiElement module, final PsiElement element) {
    // True only when the scope is an implicit module whose real module is this very element.
    return module instanceof TypeScriptImplicitModule && ((TypeScriptImplicitModule)module).getRealModule() == element;
  }

  /**
   * Returns true when the element is itself an augmentation module. Otherwise the source's
   * container is the source itself if it is a namespace, or else its export scope. Access holds
   * when the container is equivalent to the module, has the same qualified name, or is an
   * augmentation module. A null source gives a null container and therefore false.
   */
  public static boolean checkAugmentationAccess(@NotNull final PsiElement element,
                                                @NotNull PsiElement module,
                                                @Nullable final PsiElement source) {
    if (TypeScriptPsiUtil.isAugmentationModule(element)) return true;
    final PsiElement sourceContainer = source instanceof TypeScriptModule ? source : source == null ? null : ES6PsiUtil.getExportScope(source);
    if (!module.isEquivalentTo(sourceContainer)) {
      if (module instanceof JSQualifiedNamedElement &&
          sourceContainer instanceof JSQualifiedNamedElement &&
          StringUtil.equals(((JSQualifiedNamedElement)module).getQualifiedName(), ((JSQualifiedNamedElement)sourceContainer).getQualifiedName())) {
        return true;
      }

      if (sourceContainer == null || !TypeScriptPsiUtil.isAugmentationModule(sourceContainer)) return false;
    }

    return true;
  }

  /**
   * Access holds exactly when the accessibility checker reports no problem, which it signals by
   * returning null.
   */
  public static boolean checkModulesAccess(@NotNull PsiElement source, @NotNull PsiElement element) {
    return TypeScriptModuleAccessibilityChecker.INSTANCE.check(source, element) == null;
  }
}
