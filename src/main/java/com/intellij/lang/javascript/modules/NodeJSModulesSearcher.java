/*
 * Looks for modules that could supply an unresolved JavaScript reference and collects import fixes
 * for it. find() gives up when a resolve result is a global predefined element. Otherwise it
 * tries, in order, a small name-to-package map, then either the resolved parent of a qualified
 * reference or a Node core module plus matching exports. If none of that yields a fix, it tries a
 * project child module with the reference's name. Every candidate goes through processCandidate
 * and addFixFromFile into one shared ModuleFixCreator, and its isEmpty() state decides whether
 * each later fallback stage runs.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfigurationImpl;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processors;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJSModulesSearcher {

  /**
   * Extensions tried when looking up a file named after the reference: "Foo" is searched as
   * Foo.js, Foo.jsx, Foo.ts, Foo.coffee and Foo.csx.
   */
  private static final String[] FILES_WITH_EXPORTS = new String[] {"js", "jsx", "ts", "coffee", "csx"};
  /**
   * Reference names mapped straight to a package name; a mapping yields a fix only when that
   * package directory exists under the module root.
   */
  private static final Map<String, String> HARDCODED_NAME_TO_MODULE = ContainerUtil.<String, String>immutableMapBuilder().
    put("React", "react").
    put("PropTypes", "prop-types").
    build();

  private final @NotNull VirtualFile myModuleRoot;
  private final @NotNull ModuleFixCreator myModuleFixCreator;
  private final @NotNull ModuleReferenceInfo myModuleReferenceInfo;
  private final @NotNull PsiElement myNode;
  /**
   * Results of resolving the reference; used both to detect globals and as the first candidates in
   * processMatchingExports.
   */
  private final @NotNull ResolveResult[] myResolveResults;
  /**
   * When true, processMatchingExports stops after the resolve-result candidates, and the flag is
   * also passed to the node_modules association check.
   */
  private final boolean myOnlyCommonJs;

  public NodeJSModulesSearcher(final @NotNull VirtualFile moduleRoot,
                               final @NotNull ModuleReferenceInfo moduleReferenceInfo,
                               final @NotNull PsiElement node,
                               final @NotNull ResolveResult[] results,
                               @NotNull Set<VirtualFile> predefinedFiles,
                               boolean onlyCommonJs) {
    myModuleReferenceInfo = moduleReferenceInfo;
    myNode = node;
    myResolveResults = results;
    myModuleRoot = moduleRoot;
    myOnlyCommonJs = onlyCommonJs;
    // The creator is the single accumulator for all descriptors and is consulted between stages to
    // decide whether fallbacks run.
    myModuleFixCreator = new ModuleFixCreator(node.getProject(), predefinedFiles, myModuleReferenceInfo);

  }

  /**
   * Returns no fixes when the reference resolves to a global predefined element or has no context
   * name; otherwise returns whatever the stages below collected.
   */
  public @NotNull List<JSModuleFixDescriptor> find() {
    if (hasGlobalResolvedElement()) return Collections.emptyList();
    String referenceName = myModuleReferenceInfo.getContextName();
    if (StringUtil.isEmpty(referenceName)) return Collections.emptyList();
    processForName(referenceName);
    // The same-named child module is tried only as a last resort, after every name-based stage
    // found nothing.
    if (myModuleFixCreator.isEmpty()) {
      processAsNodeModuleName(referenceName);
    }
    return myModuleFixCreator.getFixDescriptors();
  }

  /**
   * The hardcoded lookup always runs first, so its fix comes before any others. When a core module
   * matches, the early return also skips the short-module pass at the end.
   */
  private void processForName(@NotNull String referenceName) {
    processHardcodedVariants();
    if (myModuleReferenceInfo.getParentName() != null) {
      processVariantsForQualifiedReference(myModuleReferenceInfo);
    }
    else {
      if (!processCoreModule(referenceName)) return;
      processMatchingExports(referenceName);
    }
    // Derives shorter module variants from all descriptors collected so far, so it must run after
    // every stage above.
    myModuleFixCreator.addShortModulesFor(myModuleFixCreator.getFixDescriptors());
  }

  /**
   * The found module's file name without extension must equal the reference exactly, so a
   * reference "lodash" only matches a module whose file is named lodash.
   */
  private void processAsNodeModuleName(@NotNull String referenceName) {
    final VirtualFile moduleFile = NodeModuleUtil.getProjectChildModuleByName(myNode.getProject(), myModuleRoot, referenceName);
    if (moduleFile != null && moduleFile.getNameWithoutExtension().equals(referenceName)) {
      myModuleFixCreator.addFix(new JSModuleFixDescriptor(ModuleFixCreator.ModuleType.nodejs, referenceName, moduleFile, referenceName, null));
    }
  }

  /**
   * Returns false when a core module with this name exists and a fix was added for it, telling the
   * caller to stop searching exports.
   */
  private boolean processCoreModule(@NotNull String referenceName) {
    VirtualFile file = NodeCoreLibraryManager.getInstance(myNode.getProject()).findCoreModuleFileByName(referenceName);
    if (file != null) {
      myModuleFixCreator.addFix(new JSModuleFixDescriptor(ModuleFixCreator.ModuleType.nodejs, file.getNameWithoutExtension(), file, referenceName, null));
      return false;
    }
    return true;
  }

  /**
   * True if any resolved element is one the creator treats as global predefined; null elements
   * from resolve results are skipped.
   */
  public boolean hasGlobalResolvedElement() {
    for (ResolveResult resolveResult : myResolveResults) {
      final PsiElement element = resolveResult.getElement();
      if (element != null && myModuleFixCreator.isGlobalPredefinedElement(element)) {
        return true;
      }
    }
    return false;
  }

  private void processHardcodedVariants() {
    String  referenceName = myModuleReferenceInfo.getContextName();
    if (referenceName == null) return;
    final String moduleName = HARDCODED_NAME_TO_MODULE.get(referenceName);
    if (moduleName != null) {
      addExplicitModuleIfExists(referenceName, moduleName);
    }
  }

  /**
   * Loads the package directory as a node_modules package to find its main file. The fix is marked
   * as a default export, so "React" becomes a default import from "react".
   */
  private void addExplicitModuleIfExists(@NotNull String referenceName, @NotNull String moduleName) {
    VirtualFile moduleDir = NodeModuleUtil.getProjectChildModuleByName(myNode.getProject(), myModuleRoot, moduleName);
    if (moduleDir != null && moduleDir.isDirectory()) {
      ResolvedModuleInfo resolvedModuleInfo = NodeModuleDirectorySearchProcessor.PROCESSOR.loadDirectory(
        myModuleRoot, moduleDir, ModuleType.NODE_MODULES_DIR, true
      );
      if (resolvedModuleInfo != null) {
        VirtualFile moduleFile = resolvedModuleInfo.getModuleMainFile();
        JSModuleFixDescriptor fixDescriptor = new JSModuleFixDescriptor(ModuleFixCreator.ModuleType.nodejs, moduleName, moduleFile, referenceName, null);
        fixDescriptor.setDefaultExport(true);
        myModuleFixCreator.addFix(fixDescriptor);
      }
    }
  }

  /**
   * Fallback search among files the current file already imports. A symbol there counts only if it
   * has no namespace and its name equals the reference exactly.
   */
  private void processCandidatesFromImportedFiles(@NotNull String referenceName) {
    PsiFile file = myNode.getContainingFile();
    if ( ! (file instanceof JSFile)) return;
    Collection<ES6ImportDeclaration> imports = findImportsInFile(file);
    Set<JSFile> filesFromImport = collectFilesFromImports(imports);
    for (JSFile f : filesFromImport) {
      ResolveResult[] resolved = ES6PsiUtil.resolveSymbolInModule(referenceName, myNode, f);
      Collection<PsiElement> candidates = JSResolveResult.toElements(resolved);
      for (PsiElement candidate : candidates) {
        if (candidate instanceof JSElementBase &&
            ((JSElementBase) candidate).getNamespace() == null &&
            referenceName.equals(((JSNamedElementBase)candidate).getName())) {
          processCandidate(candidate, true);
        }
      }
    }
  }

  /**
   * Only an import whose from-clause resolves to exactly one valid element contributes its file.
   * Ambiguous or unresolved imports are skipped, and the set removes duplicate files.
   */
  private static @NotNull Set<JSFile> collectFilesFromImports(@NotNull Collection<ES6ImportDeclaration> imports) {
    Set<JSFile> filesFromImport = new HashSet<>();
    for (ES6ImportDeclaration anImport : imports) {
      ES6FromClause fromClause = anImport.getFromClause();
      if (fromClause == null) continue;
      Collection<PsiElement> importedObjects = fromClause.resolveReferencedElements();
      importedObjects = ContainerUtil.filter(importedObjects, element -> element != null && element.isValid());
      if (importedObjects.size() == 1) {
        PsiElement element = importedObjects.iterator().next();
        final PsiFile containingFile = element.getContainingFile();
        if (containingFile instanceof JSFile) {
          filesFromImport.add((JSFile)containingFile);
        }
      }
    }
    return filesFromImport;
  }

  private static Collection<ES6ImportDeclaration> findImportsInFile(@NotNull PsiFile file) {
    return ES6ImportPsiUtil.getImportDeclarations(file);
  }

  /**
   * Resolve results count as candidates when they are valid or only lack an import. ES6
   * candidates, default exports by file name and imported files follow, each later stage running
   * only while nothing has been found.
   */
  private void processMatchingExports(@NotNull String referenceName) {
    Set<PsiElement> candidates = StreamEx.of(myResolveResults).map((el) -> ObjectUtils.tryCast(el, JSResolveResult.class)).nonNull().
      filter((el) -> el.isValidResult() || "javascript.element.need.to.be.imported".equals(el.getResolveProblemKey())).
      map((el) -> el.getElement()).nonNull().toSet();

    for (PsiElement el : candidates) {
      processCandidate(el, true);
    }

    if (myOnlyCommonJs) {
      return;
    }
    Set<JSElement> es6OnlyCandidates = new HashSet<>(getES6OnlyCandidates(referenceName));
    // Drops elements already handled through the resolve results so they do not produce duplicate
    // descriptors.
    es6OnlyCandidates.removeAll(candidates);
    processES6Candidates(es6OnlyCandidates, referenceName);

    if (myModuleFixCreator.isEmpty()) {
      processDefaultExportsByFileNames(referenceName);
    }
    if (myModuleFixCreator.isEmpty()) {
      processCandidatesFromImportedFiles(referenceName);
    }
  }

  /**
   * For each file named reference plus one of the extensions, within the reference's resolve
   * scope, a JS file with a default export yields an es6 fix marked as default. No import element
   * is passed, so the module name comes from the file alone.
   */
  private void processDefaultExportsByFileNames(@NotNull String referenceName) {
    List<PsiFile> tsFiles = new ArrayList<>();
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(myNode);
    for (String ext : FILES_WITH_EXPORTS) {
      ContainerUtil.addAll(
        tsFiles,
        FilenameIndex.getFilesByName(myNode.getProject(), referenceName + "." + ext, scope)
      );
    }
    for (PsiFile file : tsFiles) {
      if (!(file instanceof JSFile)) continue;
      JSElement element = ES6PsiUtil.findDefaultExport(file);
      if (element != null) {
        JSModuleFixDescriptor descriptor = addFixFromFile(null, file, null, ModuleFixCreator.ModuleType.es6);
        if (descriptor != null) {
          descriptor.setDefaultExport(true);
        }
      }
    }
  }

  /**
   * Used when a qualified reference's parent did not resolve. It collects stub-index symbols named
   * id, limited to CommonJS module files, and processes them as qualified candidates.
   */
  private void searchWithSymbolNameIndex(@NotNull Project project,@NotNull String id) {
    List<JSElement> result = new ArrayList<>();

    DelegatingGlobalSearchScope modulesOnlyScope = getModulesOnlyScope();
    StubIndex.getInstance().processElements(JSSymbolIndex2.KEY, id, project, modulesOnlyScope, JSElement.class, Processors.cancelableCollectProcessor(result));
    for (JSElement element : result) {
      processCandidate(element,false);
    }
  }

  /**
   * Candidates come from ES6ImportAction with the filter below applied to its results.
   */
  private @NotNull List<JSElement> getES6OnlyCandidates(@NotNull String refName) {
    return new ES6ImportAction(myNode, refName, getES6ImportFilter()).getCandidates();
  }

  private @NotNull ES6ImportAction.ImportElementFilter getES6ImportFilter() {
    return new ES6ImportAction.ImportElementFilter() {
      @Override
      public @NotNull List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result) {
        // Keeps only elements the reference info accepts.
        return StreamEx.of(result).filter(myModuleReferenceInfo::isAcceptable).toList();
      }

      @Override
      public boolean isValidContext(@NotNull PsiElement context) {
        return context.isValid();
      }
    };
  }

  /**
   * Export assignments are always treated as default exports. Other JSElementBase candidates use
   * their own default-export flag, and any remaining element is ignored.
   */
  private void processES6Candidates(@NotNull Collection<JSElement> es6OnlyCandidates, @NotNull String name) {
    for (JSElement candidate : es6OnlyCandidates) {
      if (candidate instanceof JSExportAssignment) {
        addDescriptorForES6Element(candidate, name, true);
      }
      else if (candidate instanceof JSElementBase) {
        addDescriptorForES6Element(candidate, name, ((JSElementBase) candidate).isExportedWithDefault());
      }
    }
  }

  /**
   * The scope keeps only files in the project-wide scope whose PSI is a JSFile marked as a
   * CommonJS module; each check looks the PSI file up through the manager.
   */
  @NotNull
  private DelegatingGlobalSearchScope getModulesOnlyScope() {
    final PsiManager manager = myNode.getManager();
    DelegatingGlobalSearchScope modulesOnlyScope = new DelegatingGlobalSearchScope(GlobalSearchScope.allScope(myNode.getProject())) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) return false;
        PsiFile psiFile = manager.findFile(file);
        return psiFile instanceof JSFile && ((JSFile)psiFile).isCommonJSModule();
      }
    };
    return modulesOnlyScope;
  }

  /**
   * Candidates must be valid, lie in a valid JSFile, be qualified-named and be accepted by the
   * reference info. A CommonJS export fix takes precedence, and ES6 exports are tried only if none
   * was added and the file is ES6 or TypeScript.
   */
  private void processCandidate(@NotNull PsiElement element, boolean unqualifiedReference) {
    PsiFile file = element.getContainingFile();
    if (!(file instanceof JSFile) || !element.isValid() || !file.isValid()) return;
    if (!(element instanceof JSQualifiedNamedElement)) return;
    final JSQualifiedName elementNamespace = ((JSQualifiedNamedElement)element).getJSNamespace().getQualifiedName();

    if ( !myModuleReferenceInfo.isAcceptable(element)) return;

    final JSFile jsFile = (JSFile)file;
    if (!processModuleExports(element, unqualifiedReference, elementNamespace, jsFile)) return;

    if (!isES6Context(file)) return;

    processES6Exports((JSQualifiedNamedElement) element, unqualifiedReference);
  }

  /**
   * Handles elements in the "exports" or "module.exports" namespace, or in the file's exports
   * inner alias. For example, exports.foo gets namespace "exports". Returns false once a nodejs
   * fix was produced so the caller stops, and true to let ES6 handling continue.
   */
  private boolean processModuleExports(@NotNull PsiElement element,
                                       boolean unqualifiedReference,
                                       @Nullable JSQualifiedName elementNamespace,
                                       @NotNull JSFile jsFile) {

    final String aliasText = jsFile.getExportsInnerAlias() == null? null :jsFile.getExportsInnerAlias().getTypeText();
    final String namespace = elementNamespace == null ? null : elementNamespace.getName();

    if (elementNamespace != null) {
      boolean canBeImported = namespace.equals(aliasText);
      if (isExports(namespace) || canBeImported) {

        String featureNameInExportsObject = null;

        // For an unqualified reference the fix names the member inside the exports object and is
        // flagged as missing from the module.
        if (unqualifiedReference) {
          featureNameInExportsObject = ((JSQualifiedNamedElement)element).getName();
        }

        JSModuleFixDescriptor fix = addFixFromFile(element, jsFile, featureNameInExportsObject, ModuleFixCreator.ModuleType.nodejs);
        if (fix != null) {
          if (unqualifiedReference) {
            fix.moduleElementIsMissing();
          }
          if (ES6ImportPsiUtil.isFlowTypeDefinition(element)) {
            fix.setIsFlowType(true);
          }
          return false;
        }
      }
    }

    return true;
  }

   /**
    * ES6 handling applies to ES6 and TypeScript dialects only.
    */
   private static boolean isES6Context(@NotNull PsiFile file) {
    return DialectDetector.isES6(file) || DialectDetector.isTypeScript(file);
  }

  /**
   * ContextInfo is built only when the element itself is not exported, because of the
   * short-circuit. A non-null contextStatement therefore means the export came from an enclosing
   * element or statement.
   */
  private void processES6Exports(@NotNull JSQualifiedNamedElement element, boolean unqualifiedReference) {
    final String name = unqualifiedReference ? element.getName() : null;
    ContextInfo contextStatement = null;

    if (element.isExported() || (contextStatement = new ContextInfo(element)).isExported()) {
      // An exported name found in the context wins, as with a default-exported class or "export
      // default foo;", together with that context's default flag.
      if (!element.isExported() && contextStatement != null && contextStatement.getExportedName() != null) {
        addDescriptorForES6Element(element, contextStatement.getExportedName(), contextStatement.myIsDefaultExported);
      }
      else {
        // The element is exported directly, or its context is exported without a name; the name is
        // the element's own only for unqualified references.
        addDescriptorForES6Element(element, name, contextStatement != null && contextStatement.myIsDefaultExported);
      }
    }
  }

  /**
   * Descriptors are annotated only when the creator still accepts fixes, since addFixFromFile
   * returns null otherwise.
   */
  private void addDescriptorForES6Element(@NotNull PsiElement element, @Nullable String exportedName, boolean exportedDefault) {
    JSModuleFixDescriptor fix = addFixFromFile(element, element.getContainingFile(), exportedName, ModuleFixCreator.ModuleType.es6);
    if (fix != null) {
      fix.setDefaultExport(exportedDefault);
      fix.setIsFlowType(ES6ImportPsiUtil.isFlowTypeDefinition(element));
    }
  }

  /**
   * The two namespace spellings under which CommonJS exports are recognised.
   */
  private static boolean isExports(String namespace) {
    return "exports".equals(namespace) || "module.exports".equals(namespace);
  }

  /**
   * Resolved parent elements are processed as qualified candidates, and the symbol index is
   * searched only when the parent resolved to nothing.
   */
  private void processVariantsForQualifiedReference(@NotNull ModuleReferenceInfo moduleReferenceInfo) {
    final Collection<PsiElement> elements = myModuleReferenceInfo.getResolvedParent();
    for (PsiElement resolved : elements) {
      processCandidate(resolved, false);
    }
    if (moduleReferenceInfo.getParentName() != null && elements.isEmpty()) {
      searchWithSymbolNameIndex(myNode.getProject(), myModuleReferenceInfo.getParentName());
    }
  }

  /**
   * Returns null when the target is the current file, or when it is neither associated with
   * node_modules under the CommonJS flag nor a core module file. The descriptor is added before
   * the last check, so a null result can still mean it was stored, when the creator says no fixes
   * should be suggested.
   */
  private JSModuleFixDescriptor addFixFromFile(@Nullable PsiElement importElement,
                                               @NotNull PsiFile targetPsiFile,
                                               @Nullable String featureNameInExportsObject,
                                               @NotNull ModuleFixCreator.ModuleType moduleType) {
    VirtualFile currentFile = myNode.getContainingFile().getVirtualFile();
    VirtualFile targetFile = targetPsiFile.getVirtualFile();
    if (currentFile.equals(targetFile)) return null;
    if ( ! NodeModuleUtil.checkNodeModulesAssociation(targetPsiFile, myOnlyCommonJs) &&
         ! isCoreModuleFile(myNode, targetFile)
      ) {
      return null;
    }

    JSModuleNameInfo moduleNameInfo = getModuleInfo(myNode, importElement, targetPsiFile);
    JSModuleFixDescriptor descriptor = createFixDescriptionFromFile(moduleNameInfo, moduleType,
                                                                    myModuleReferenceInfo.getContextName(),
                                                                    featureNameInExportsObject);
    if (descriptor != null) {
      myModuleFixCreator.addFix(descriptor);
    }
    return myModuleFixCreator.isNoFixesShouldBeSuggested() ? null: descriptor;
  }


  /**
   * Returns null when no module name could be computed or the reference has no name. The
   * descriptor combines the module name, its resolved file, the reference name and the optional
   * member inside the exports object.
   */
  public static JSModuleFixDescriptor createFixDescriptionFromFile(@Nullable JSModuleNameInfo moduleNameInfo,
                                                                   @NotNull ModuleFixCreator.ModuleType moduleType,
                                                                   @Nullable String referenceName,
                                                                   @Nullable String featureNameInExportsObject) {
    if (moduleNameInfo == null) return null;
    VirtualFile resolvedContextFile = moduleNameInfo.getResolvedFile();
    if (referenceName == null) return null;
    return new JSModuleFixDescriptor(moduleType, moduleNameInfo.getModuleName(),
                                     resolvedContextFile,
                                     referenceName,
                                     featureNameInExportsObject);
  }


  /**
   * Builds an import path configuration from the reference, the optional element being imported
   * and the target file, then asks for the external module name; the result may be null.
   */
  @Nullable
  public static JSModuleNameInfo getModuleInfo(@NotNull PsiElement ref,
                                               @Nullable PsiElement importElement,
                                               @NotNull PsiFile targetPsiFile) {
    VirtualFile targetFile = targetPsiFile.getVirtualFile();
    final JSImportPathConfiguration configuration =
      new JSImportPathConfigurationImpl(ref, importElement, targetFile, false);
    return ES6CreateImportUtil.getExternalFileModuleName(JSImportPathBuilder.createBuilder(configuration));
  }

  /**
   * True if the file belongs to the Node core module library for the reference's project.
   */
  public static boolean isCoreModuleFile(@NotNull PsiElement ref, @NotNull VirtualFile targetFile) {
    return NodeCoreLibraryManager.getInstance(ref.getProject()).isCoreModuleLibraryFile(targetFile);
  }

  /**
   * Finds an export in the element's surroundings by walking up the context chain from the element
   * until a statement or file is reached. The first named JSElementBase that is exported or
   * default-exported supplies the name. If the walk stops on an export default assignment, its
   * initializer reference becomes the name and the export counts as default.
   */
  private static class ContextInfo {

    private boolean myIsExported;
    private boolean myIsDefaultExported;
    private final PsiElement myContextElement;
    private String myExportedName;


    ContextInfo(@NotNull JSQualifiedNamedElement element) {
      PsiElement context = element;

      while (!(context instanceof JSStatement) && !(context instanceof JSFile) && context != null) {
        if (!myIsExported && context instanceof JSElementBase && context instanceof JSNamedElement) {
          JSElementBase elementBase = (JSElementBase) context;
          boolean exported = elementBase.isExported();
          // Overwritten for each named JSElementBase seen until one is found exported, so it holds
          // the default flag of that element or of the last one checked.
          myIsDefaultExported = elementBase.isExportedWithDefault();

          if (exported || myIsDefaultExported) {
            myExportedName = ((JSNamedElement)context).getName();
            myIsExported = true;
          }
        }
        context = context.getContext();
      }
      // Can be null if the context chain ends without reaching a statement or file.
      myContextElement = context;

      if (myContextElement instanceof ES6ExportDefaultAssignment) {
        myExportedName = ((ES6ExportDefaultAssignment) myContextElement).getInitializerReference();
        myIsExported = true;
        myIsDefaultExported = true;
      }
    }

    public boolean isExported() {
      return myIsExported;
    }

    public String getExportedName() {
      return myExportedName;
    }
  }
}
