/*
 * Maps a TypeScript element to matching elements in sibling files that share its base file name.
 * There are three directions: from a .ts source to its declaration files, from a declaration file
 * back to its TypeScript sources, and from a declaration file to its JavaScript implementation.
 * Each lookup strips the file's extension and collects same-named files with other extensions from
 * the filename index. It then queries the qualified-name stub index inside those files and keeps
 * the candidates that areElementsEqual accepts by name, context, kind and shape. The JavaScript
 * lookup falls back first to module resolution through the type-package path mappings, then to
 * every other JavaScript file in the project. Every public entry point needs read access and
 * returns empty in dumb mode.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.nodejs.library.core.NodeCoreModulePathMapping;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSSymbolQualifiedNamesIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptDeclarationMappingsImpl implements TypeScriptDeclarationMappings {
  /**
   * Suffixes appended to a declaration's base name to find implementation files, so base name
   * "util" yields the candidates "util.js" and "util.jsx".
   */
  private static final String[] JS_GENERATED_EXTENSIONS = {".js", ".jsx"};
  private static final Logger LOGGER = Logger.getInstance(TypeScriptDeclarationMappingsImpl.class);

  @NotNull
  private final Project myProject;
  /**
   * Used by areKindsEqual: two elements count as the same kind when both are instances of one of
   * these classes.
   */
  private static final Class<?>[] ACCEPTABLE_CLASSES =
    new Class<?>[]{JSFunction.class, JSField.class, JSVariable.class, JSClass.class, TypeScriptModule.class};

  /**
   * Tried in array order by getMappedModuleFile. The first mapping whose isAvailable accepts the
   * module directory alone decides the result, even when its getMappedModules returns null.
   */
  private final TypeScriptDeclarationModulePathMapping[] myMappings = {
    new NodeCoreModulePathMapping(),
    new TypesGlobalPathMapping(),
    new TypesModulePathMapping()
  };

  public TypeScriptDeclarationMappingsImpl(@NotNull Project project) {
    myProject = project;
  }

  @Override
  @NotNull
  public Collection<JSQualifiedNamedElement> getDeclarationElements(@NotNull JSQualifiedNamedElement element) {
    // Maps a TypeScript source element to equal elements in declaration files with the same base
    // name. Exact qualified-name matches only, because weak matching is off.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (DumbService.isDumb(myProject)) {
      return ContainerUtil.emptyList();
    }
    PsiFile file = element.getContainingFile();
    if (file == null) {
      return ContainerUtil.emptyList();
    }
    String name = file.getName();
    if (!DialectDetector.isTypeScript(element)) {
      return ContainerUtil.emptyList();
    }
    VirtualFile virtualFile = file.getVirtualFile();
    // Files of the bundled TypeScript libraries are never mapped, so a library element always gets
    // an empty result.
    if (virtualFile == null || TypeScriptLibraryProvider.getAllLibraries(myProject).contains(virtualFile)) {
      return ContainerUtil.emptyList();
    }
    // Strips a TypeScript source extension, so "app.ts" becomes "app" and the candidates become
    // "app" plus each declaration extension. A null or empty base name ends the lookup.
    String fileNameWithoutExtension =
      JSFileReference.getFileNameWithoutExtension(name, TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS);
    if (StringUtil.isEmpty(fileNameWithoutExtension)) {
      return ContainerUtil.emptyList();
    }
    Collection<VirtualFile> candidates = getDeclarationFileCandidatesByName(element, fileNameWithoutExtension);
    return getEqualElementsInFiles(element, candidates, false);
  }

  @Override
  @NotNull
  public Collection<JSQualifiedNamedElement> getTSSourceElements(@NotNull JSQualifiedNamedElement element) {
    // Reverse direction: a declaration element to its TypeScript sources. The dumb-mode check runs
    // only after the base name is known.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    PsiFile file = element.getContainingFile();
    if (file == null) {
      return ContainerUtil.emptyList();
    }
    String fileNameWithoutExtension = getDeclarationFileNameWithoutExtension(file);
    if (StringUtil.isEmpty(fileNameWithoutExtension) || DumbService.isDumb(myProject)) {
      return ContainerUtil.emptyList();
    }
    Collection<VirtualFile> candidates = getTypeScriptSourceFileCandidatesByName(element, fileNameWithoutExtension);
    Collection<JSQualifiedNamedElement> tsSourceElements = getEqualElementsInFiles(element, candidates, false);
    // Tags every returned element with SOURCE_FILE_MARKER as user data. The tag stays on the PSI
    // element after this call returns.
    tsSourceElements.forEach((el) -> el.putUserData(SOURCE_FILE_MARKER, true));
    return tsSourceElements;
  }

  @Nullable
  private String getDeclarationFileNameWithoutExtension(@NotNull PsiFile file) {
    if (!TypeScriptUtil.isDefinitionFile(file.getName())) return null;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null || TypeScriptLibraryProvider.getAllLibraries(myProject).contains(virtualFile)) {
      return null;
    }
    return JSFileReference.getFileNameWithoutExtension(file.getName(), TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS);
  }

  @Override
  @NotNull
  public Collection<? extends PsiElement> getJSSourceElementsOrSearchableStub(@NotNull JSQualifiedNamedElement element) {
    // Passes a null context with the stub flag on, which bypasses the two-argument overload's
    // checks for a definition file and a JavaScript context.
    return getJSSourceElements(element, null, true);
  }

  @Override
  @NotNull
  public Collection<? extends PsiElement> getJSSourceElements(@NotNull JSQualifiedNamedElement element, @Nullable PsiElement context) {
    // Answers only when the element lives in a definition file and the query comes from a
    // JavaScript context. Otherwise the result is empty and no index is touched.
    if (!TypeScriptUtil.isDefinitionFile(element.getContainingFile()) || context == null || !DialectDetector.isJavaScript(context)) {
      return Collections.emptyList();
    }
    return getJSSourceElements(element, context, false);
  }

  @NotNull
  public Collection<? extends PsiElement> getJSSourceElements(@NotNull JSQualifiedNamedElement element,
                                                              @Nullable PsiElement context,
                                                              boolean withSearchableStub) {
    // Three lookups in order, returning the first non-empty result: sibling .js or .jsx files,
    // then module resolution, then all other JavaScript files. Weak matching is on in both index
    // searches.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Elements of TypeScriptCompileTimeType are never mapped to JavaScript.
    if (element instanceof TypeScriptCompileTimeType) return ContainerUtil.emptyList();
    PsiFile psiFile = element.getContainingFile();
    if (psiFile == null) {
      return ContainerUtil.emptyList();
    }
    String fileNameWithoutExtension = getDeclarationFileNameWithoutExtension(psiFile);
    if (StringUtil.isEmpty(fileNameWithoutExtension) || DumbService.isDumb(myProject)) {
      return ContainerUtil.emptyList();
    }
    // With sources excluded, only the stub-returning variant gets a result: a single element from
    // createIncludeSourcesElement instead of real sources.
    if (TypeScriptExcludeUtil.areSourcesExcluded(element)) {
      return withSearchableStub
             ? Collections.singletonList(TypeScriptExcludeUtil.createIncludeSourcesElement(element))
             : Collections.emptyList();
    }
    Collection<VirtualFile> candidates = getJavaScriptFileCandidatesByName(element, fileNameWithoutExtension);
    Collection<JSQualifiedNamedElement> elements = getEqualElementsInFiles(element, candidates, true);
    if (!elements.isEmpty()) {
      return elements;
    }

    // Never null here, because getDeclarationFileNameWithoutExtension already returned null for a
    // file without a virtual file, and the method exited on that.
    VirtualFile currentVirtualFile = psiFile.getVirtualFile();
    Collection<? extends PsiElement> fromModules = resolveAsModuleSymbol(element, context, currentVirtualFile);
    if (!fromModules.isEmpty()) {
      return fromModules;
    }

    GlobalSearchScope project = GlobalSearchScope.allScope(myProject);
    GlobalSearchScope projectWithFileTypeFilter =
      GlobalSearchScope.getScopeRestrictedByFileTypes(project, JavaScriptFileType.INSTANCE);

    // any other JavaScript file except the declaration itself and the already checked candidates
    GlobalSearchScope resultScope = new DelegatingGlobalSearchScope(projectWithFileTypeFilter) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return !currentVirtualFile.equals(file) &&
               !candidates.contains(file) &&
               super.contains(file);
      }
    };

    // Final fallback over every project and library JavaScript file, minus the declaration file
    // and the candidates already searched in step one.
    return getEqualElementsInScope(element, resultScope, true);
  }

  @NotNull
  private Collection<? extends PsiElement> resolveAsModuleSymbol(@NotNull JSQualifiedNamedElement element,
                                                                 @Nullable PsiElement context,
                                                                 @NotNull VirtualFile virtualFile) {
    // Only exported elements whose parent is an export scope are resolved. Their name is looked up
    // in the mapped module file, using the context as the resolve place, or the module file itself
    // when the context is null.
    PsiElement parent = JSResolveUtil.findParent(element);
    if (ES6PsiUtil.isExportScope(parent) && element.isExported()) {
      String name = element.getName();
      if (name == null) return Collections.emptyList();
      VirtualFile module = getMappedModuleFile(element, context, virtualFile);
      if (module == null) return Collections.emptyList();
      PsiFile psiFile = element.getManager().findFile(module);

      if (!(psiFile instanceof JSFile)) return Collections.emptyList();
      // The cast is guarded by the JSFile check just above. A mapped file that is not a JavaScript
      // file yields an empty result.
      ResolveResult[] results = ES6PsiUtil.resolveSymbolInModule(name, context == null ? psiFile : context, (JSElement)psiFile);

      return JSResolveResult.toElements(results);
    }
    return Collections.emptyList();
  }

  @Nullable
  private VirtualFile getMappedModuleFile(@NotNull JSQualifiedNamedElement element,
                                          @Nullable PsiElement context,
                                          @NotNull VirtualFile virtualFile) {
    // Special case for the bundled React library file: its declarations are mapped through the
    // global types mapping under the module name "react".
    VirtualFile file = JSCorePredefinedLibrariesProvider.getReactLibraryFile();
    if (virtualFile.equals(file)) {
      return TypesGlobalPathMapping.Companion.getMappedFile("react", context);
    }

    // Otherwise the declaration must sit in a node module structure whose
    // directoryToCalcModuleName passes isTypesDir. Any other file has no mapped module.
    NodeModuleUtil.NodeModuleStructure structure = NodeModuleUtil.getNodeModuleStructure(myProject, virtualFile);
    if (structure == null || !NodeModuleUtil.isTypesDir(structure.directoryToCalcModuleName)) {
      return null;
    }
    String moduleDirectory = structure.moduleDirectory.getName();
    // The module directory's own name is what each mapping tests, and the first available mapping
    // returns its file, or null.
    for (TypeScriptDeclarationModulePathMapping mapping : myMappings) {
      if (mapping.isAvailable(moduleDirectory, structure)) {
        return mapping.getMappedModules(moduleDirectory, structure, element, context);
      }
    }
    return null;
  }

  @NotNull
  private Collection<VirtualFile> getJavaScriptFileCandidatesByName(@NotNull JSQualifiedNamedElement context,
                                                                    @NotNull String fileNameWithoutExtension) {
    return getFilesByName(context, fileNameWithoutExtension, JS_GENERATED_EXTENSIONS);
  }

  @NotNull
  private Collection<VirtualFile> getTypeScriptSourceFileCandidatesByName(@NotNull JSQualifiedNamedElement context,
                                                                          @NotNull String fileNameWithoutExtension) {
    return getFilesByName(context, fileNameWithoutExtension, TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS);
  }

  private Collection<VirtualFile> getDeclarationFileCandidatesByName(@NotNull JSQualifiedNamedElement context,
                                                                     @NotNull String fileNameWithoutExtension) {
    return getFilesByName(context, fileNameWithoutExtension, TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS);
  }

  /**
   * Runs one exact filename-index query per extension over the whole project scope, libraries
   * included, and concatenates the hits in extension order. Files in any directory match, not just
   * siblings.
   */
  private Collection<VirtualFile> getFilesByName(@NotNull JSQualifiedNamedElement context,
                                                 @NotNull String fileNameWithoutExtension,
                                                 String[] extensions) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    List<VirtualFile> result = new ArrayList<VirtualFile>();


    GlobalSearchScope scope = GlobalSearchScope.allScope(myProject);
    for (String extension : extensions) {
      ContainerUtil.addAll(result, FilenameIndex.getVirtualFilesByName(myProject, fileNameWithoutExtension + extension, scope));
    }
    return result;
  }

  @NotNull
  private Collection<JSQualifiedNamedElement> getEqualElementsInFiles(@NotNull final JSQualifiedNamedElement element,
                                                                      @NotNull final Collection<VirtualFile> files,
                                                                      boolean processWeakElements) {
    // Restricts the search to exactly the candidate files, so the stub query never reaches other
    // files.
    final GlobalSearchScope scope = GlobalSearchScope.filesScope(myProject, files);
    return getEqualElementsInScope(element, scope, processWeakElements);
  }

  @NotNull
  private Collection<JSQualifiedNamedElement> getEqualElementsInScope(@NotNull final JSQualifiedNamedElement element,
                                                                      @NotNull GlobalSearchScope scope,
                                                                      boolean processWeakElements) {
    // The scope is narrowed further by a node-module filter derived from the element before any
    // index query runs.
    scope = TypeScriptUtil.createFilterByNodeModuleScope(scope, element);

    final String qualifiedName = element.getQualifiedName();
    // A null or empty qualified name has nothing to look up, so the result is empty.
    if (StringUtil.isEmpty(qualifiedName)) return ContainerUtil.emptyList();

    final Collection<JSQualifiedNamedElement> result = ContainerUtil.newSmartList();
    // Collects every candidate that areElementsEqual accepts. Cancellation is rethrown so it
    // reaches the caller, while any other runtime error is logged and stops the current
    // qualifier's iteration by returning false.
    Processor<JSElement> processor = candidate -> {
      try {
        if (candidate instanceof JSQualifiedNamedElement && areElementsEqual(element, (JSQualifiedNamedElement)candidate)) {
          result.add((JSQualifiedNamedElement)candidate);
        }
        return true;
      }
      catch (ProcessCanceledException e){
        throw e;
      }
      catch (RuntimeException e){
        LOGGER.error(e.getMessage(), e);
        return false;
      }
    };

    if (result.size() > 0) return result;
    processSymbolsWithQualifier(scope, processor, qualifiedName);
    String moduleName = qualifiedName;
    // A "module:" prefix is also searched without it, so "module:fs" queries "fs" too. The
    // stripped name stays in moduleName for the weak steps.
    if (StringUtil.startsWith(qualifiedName, "module:")) {
      moduleName = qualifiedName.substring("module:".length());
      processSymbolsWithQualifier(scope, processor, moduleName);
    }
    // nothing found by the full name: try the plain name, the class member name and CommonJS exports
    if (processWeakElements && result.size() <= 0) {
      final String name = element.getName();
      // Runs when the plain name differs from the full name. For example, "parse" with qualified
      // name "ns.Parser.parse" inside class Parser queries "Parser.parse". An element directly in
      // a TypeScript module queries just its plain name.
      if (!StringUtil.isEmpty(name) && !StringUtil.equals(moduleName, name)) {
        PsiElement parent = JSResolveUtil.findParent(element);
        if (parent instanceof TypeScriptModule) {
          moduleName = name;
          processSymbolsWithQualifier(scope, processor, moduleName);
        }
        else {
          final JSClass container = JSUtils.getMemberContainingClass(element);
          if (container != null && !StringUtil.isEmpty(container.getName())) {
            processSymbolsWithQualifier(scope, processor, container.getName() + "." + name);
          }
        }
      }
      // Reached for top-level names, or after the module branch set moduleName to the plain name.
      // For example, name "foo" also queries "exports.foo" and "module.exports.foo" to catch
      // CommonJS assignments.
      if (StringUtil.equals(moduleName, name)) {
        processSymbolsWithQualifier(scope, processor, "exports." + moduleName);
        processSymbolsWithQualifier(scope, processor, "module.exports." + moduleName);
      }
    }
    return result;
  }

  private void processSymbolsWithQualifier(@NotNull GlobalSearchScope scope,
                                           @NotNull Processor<JSElement> processor,
                                           @NotNull String qualifier) {
    // The index key is the qualifier's hash code, so a hit only means the hash matched. The
    // processor's areElementsEqual check does the actual comparison.
    Collection<JSElement> elements =
      StubIndex.getElements(JSSymbolQualifiedNamesIndex.KEY, qualifier.hashCode(), myProject, scope, JSElement.class);
    for (JSElement element : elements) {
      // A false return from the processor, which only happens after a logged error, abandons the
      // remaining elements for this qualifier.
      if (!processor.process(element)) {
        break;
      }
    }
  }

  /**
   * Checks names first, then static or instance context, then shape by kind. Pairs of different
   * kinds are handled by the specific pairings below, and every other pair is unequal.
   */
  public static boolean areElementsEqual(@NotNull JSQualifiedNamedElement original, @NotNull JSQualifiedNamedElement candidate) {
    if (!areNamesEqual(original, candidate)) return false;
    if (!areContextSimilar(original, candidate)) return false;

    // A declared function can match a variable holding a function. For example, `function f(a)`
    // against `var f = function(a) {}` compares the initializer function as if it were the
    // candidate.
    if (original instanceof JSFunction && candidate instanceof JSVariable) {
      JSExpression initializer = ((JSVariable)candidate).getInitializerOrStub();
      if (initializer instanceof JSFunction){
        candidate = (JSFunction)initializer;
      }
    }
    if (areKindsEqual(original, candidate)) {
      // Dispatches on the original's type. JSField is tested before JSVariable, so fields get the
      // class-aware field comparison.
      if (original instanceof JSFunction) {
        return TypeScriptComparingUtil.areFunctionsSimilar((JSFunction)original, (JSFunction)candidate);
      }
      if (original instanceof JSClass) {
        return areJSClassesSimilar((JSClass)original, (JSClass)candidate);
      }
      if (original instanceof JSField) {
        return areFieldsSimilar((JSField)original, (JSField)candidate);
      }
      if (original instanceof JSVariable) {
        return TypeScriptComparingUtil.areVariablesSimilar((JSVariable)original, (JSVariable)candidate);
      }
      if (original instanceof TypeScriptModule) {
        return areModulesSimilar((TypeScriptModule)original, (TypeScriptModule)candidate);
      }
      return false;
    }

    // A function and a class match in either order when the function's signature fits the class
    // constructor.
    if (original instanceof JSFunction && candidate instanceof JSClass) {
      return areFunctionAndJSClassSimilar((JSFunction)original, (JSClass)candidate);
    }

    if (candidate instanceof JSFunction && original instanceof JSClass) {
      return areFunctionAndJSClassSimilar((JSFunction)candidate, (JSClass)original);
    }

    // The candidate may be an assignment such as `exports.f = ...`, matched against a declared
    // function or variable.
    if (candidate instanceof JSDefinitionExpression && original instanceof JSFunction) {
      return areDefinitionAndFunctionSimilar((JSDefinitionExpression)candidate, (JSFunction)original);
    }

    if (candidate instanceof JSDefinitionExpression && original instanceof JSVariable) {
      return areDefinitionAndVariableSimilar((JSDefinitionExpression)candidate, (JSVariable)original);
    }

    return false;
  }

  /**
   * Modules match when both are internal or both are not, and their public member names form equal
   * sets. Order and private members are ignored, so {a, b} equals {b, a}.
   */
  private static boolean areModulesSimilar(@NotNull TypeScriptModule original, @NotNull TypeScriptModule candidate) {
    if (original.isInternal() != candidate.isInternal()) {
      return false;
    }
    Collection<String> originalMembers = getPublicModuleMembers(original);
    Collection<String> candidateMembers = getPublicModuleMembers(candidate);
    return originalMembers.equals(candidateMembers);
  }

  /**
   * Only direct PSI children that are qualified named elements with PUBLIC access count. Members
   * with null names are dropped.
   */
  private static Collection<String> getPublicModuleMembers(@NotNull TypeScriptModule original) {
    return Arrays.stream(original.getChildren())
      .filter((el) -> el instanceof JSQualifiedNamedElement)
      .map((el) -> (JSQualifiedNamedElement)el)
      .filter((el) -> el.getAccessType() == JSAttributeList.AccessType.PUBLIC)
      .map((el) -> el.getName())
      .filter((el) -> el != null)
      .collect(Collectors.toSet());
  }

  /**
   * A class without an explicit constructor matches only a function with zero parameters.
   * Otherwise the constructor and the function are compared by signature.
   */
  public static boolean areFunctionAndJSClassSimilar(@NotNull JSFunction function, @NotNull JSClass jsClass) {
    JSFunction constructor = jsClass.getConstructor();
    if (constructor == null) {
      return function.getParameters().length == 0;
    }
    return TypeScriptComparingUtil.areFunctionsSimilar(constructor, function);
  }

  /**
   * StringUtil.equals treats two null names as equal.
   */
  public static boolean areNamesEqual(@NotNull JSQualifiedNamedElement original, @NotNull JSQualifiedNamedElement candidate) {
    return StringUtil.equals(original.getName(), candidate.getName());
  }

  public static boolean areKindsEqual(@NotNull JSQualifiedNamedElement original, @NotNull JSQualifiedNamedElement candidate) {
    for (Class<?> currentClass : ACCEPTABLE_CLASSES) {
      if (currentClass.isInstance(original) && currentClass.isInstance(candidate)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches only when the assigned value is a function, as in `exports.f = function(a) {}`. Its
   * signature is then compared with the declared function.
   */
  private static boolean areDefinitionAndFunctionSimilar(@NotNull JSDefinitionExpression definition, @NotNull JSFunction candidate) {
    JSExpression expression = definition.getInitializerOrStub();
    if (expression instanceof JSFunction) {
      return TypeScriptComparingUtil.areFunctionsSimilar((JSFunction)expression, candidate);
    }
    return false;
  }

  private static boolean areDefinitionAndVariableSimilar(@NotNull JSDefinitionExpression definition, @NotNull JSVariable variable) {
    // Only instance variables that are class members are constrained: the assignment must sit in a
    // function named like the class, or in that class's constructor. For example, field x of class
    // Point matches `this.x = 1` inside `function Point()`. All other variables pass.
    JSClass fieldOwner = JSUtils.getMemberContainingClass(variable);
    if (fieldOwner != null) {
      if (variable.getJSContext() == JSContext.INSTANCE) {
        JSFunction constructorFunction = PsiTreeUtil.getParentOfType(definition, JSFunction.class);
        if (constructorFunction == null) return false;
        PsiNamedElement container = constructorFunction;
        // For a method named "constructor", the owning class name is compared instead of the
        // literal name "constructor".
        if ("constructor".equals(constructorFunction.getName())) {
          JSClass constructorOwner = JSUtils.getMemberContainingClass(constructorFunction);
          if (constructorOwner != null) {
            container = constructorOwner;
          }
        }
        return StringUtil.equals(container.getName(), fieldOwner.getName());
      }
    }
    return true;
  }

  private static boolean areContextSimilar(@NotNull JSQualifiedNamedElement element, @NotNull JSQualifiedNamedElement candidate) {
    JSContext originalContext = element.getJSContext();
    JSContext candidateContext = candidate.getJSContext();

    // UNKNOWN and STATIC are accepted against each other in either direction. Any other pair must
    // be identical, so UNKNOWN against INSTANCE fails.
    return originalContext == JSContext.UNKNOWN && candidateContext == JSContext.STATIC ||
           originalContext == JSContext.STATIC && candidateContext == JSContext.UNKNOWN ||
           element.getJSContext() == candidateContext;
  }

  private static boolean areJSClassesSimilar(@NotNull JSClass<?> originalClass, @NotNull JSClass<?> candidateClass) {
    // Extends lists must match by reference text first. Member names are compared next, and
    // implements lists only when both classes are TypeScript classes.
    if (!areReferenceListsEqual(originalClass.getExtendsList(), candidateClass.getExtendsList())) {
      return false;
    }

    List<JSElement> originalMembers = ContainerUtil.newArrayList(originalClass.getMembers());
    List<JSElement> candidateMembers = ContainerUtil.newArrayList(candidateClass.getMembers());
    Set<String> originalNames = getMethodNames(originalMembers);
    Set<String> candidateNames = getMethodNames(candidateMembers);
    boolean isTypeScriptOnly = originalClass instanceof TypeScriptClass && candidateClass instanceof TypeScriptClass;
    // Differing name sets reject two TypeScript classes outright. In a mixed pair, the TypeScript
    // side must contain every JavaScript name. Two non-TypeScript classes with different names
    // still pass, because neither branch below runs.
    if (!originalNames.equals(candidateNames)) {
      if (isTypeScriptOnly) {
        return false;
      }

      // For example, TypeScript names {a, b, c} against JavaScript names {a, b} pass, while {a, d}
      // on the JavaScript side fails because d is missing.
      if (originalClass instanceof TypeScriptClass &&
          !areTypeScriptAndJSClassMembersSimilar(originalClass, candidateClass, originalNames, candidateNames)) {
        return false;
      }

      if (candidateClass instanceof TypeScriptClass &&
          !areTypeScriptAndJSClassMembersSimilar(candidateClass, originalClass, candidateNames, originalNames)) {
        return false;
      }
    }

    if (isTypeScriptOnly && !areReferenceListsEqual(originalClass.getImplementsList(), candidateClass.getImplementsList())) {
      return false;
    }

    return true;
  }

  private static boolean areTypeScriptAndJSClassMembersSimilar(@NotNull JSClass tsClass,
                                                               @NotNull JSClass jsClass,
                                                               @NotNull Set<String> tsMembers,
                                                               @NotNull Set<String> jsMembers) {
    // Extra names on the TypeScript side are allowed. Only JavaScript names absent from the
    // TypeScript side cause a mismatch.
    return tsMembers.containsAll(jsMembers);
  }

  private static boolean areReferenceListsEqual(@Nullable JSReferenceList list, @Nullable JSReferenceList candidateExtendsList) {
    // Two null lists are equal and exactly one null list is unequal. Otherwise the reference texts
    // are compared in order as plain strings, so ["A","B"] differs from ["B","A"].
    if ((list == null || candidateExtendsList == null) && list != candidateExtendsList) {
      return false;
    }
    else if (list != null) {
      String[] texts = list.getReferenceTexts();
      String[] candidatesTexts = candidateExtendsList.getReferenceTexts();
      return Arrays.equals(texts, candidatesTexts);
    }
    return true;
  }

  @NotNull
  private static Set<String> getMethodNames(@NotNull List<JSElement> candidateMembers) {
    // Collects the name of every member, not only methods, and drops null names and "constructor".
    return candidateMembers
      .stream()
      .map((el) -> el.getName())
      .filter((el) -> el != null && !"constructor".equals(el))
      .collect(Collectors.toSet());
  }

  private static boolean areFieldsSimilar(@NotNull JSField original, @NotNull JSField candidate) {
    // Fields match only when both sit in classes that areJSClassesSimilar accepts. Fields outside
    // any class never match.
    JSClass originalClass = JSUtils.getMemberContainingClass(original);
    JSClass candidateClass = JSUtils.getMemberContainingClass(candidate);
    if (originalClass != null &&
        candidateClass != null &&
        areJSClassesSimilar(originalClass, candidateClass)) {
      PsiElement typeElement = original.getTypeElement();
      PsiElement candidateTypeElement = candidate.getTypeElement();
      // A missing type annotation on either side, or a type that skipType rejects, counts as a
      // match. Otherwise the two type texts must be equal.
      if (typeElement == null || candidateTypeElement == null) {
        return true;
      }
      JSType candidateType = candidate.getJSType();
      JSType type = original.getJSType();
      if (TypeScriptComparingUtil.skipType(type) || TypeScriptComparingUtil.skipType(candidateType)) {
        return true;
      }
      return TypeScriptComparingUtil.areTypeTextEqual(type, candidateType);
    }
    return false;
  }
}
