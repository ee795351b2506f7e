/*
 * Adds an import to the file that contains a place element so that a given JavaScript or
 * TypeScript element becomes reachable there under a chosen local name. execute calls executeImpl,
 * shows an error if it fails, and then restarts code analysis for the file. executeImpl compares
 * the export scopes of the element and the place, and getImportType picks the kind of import.
 * executeForImportType works out the module path or namespace name, and createImportOrUseExisting
 * either extends an existing import through tryToUseExistingImport or builds and inserts a new
 * one. For TS_NS_AND_MODULE, a second executor first imports the outer namespace and then a
 * namespace import is added.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptAddImportExecutor {
  /**
   * Local name the import binds. It is passed as the imported name when an import is created and
   * when one is merged into an existing declaration, and it is appended to the namespace for
   * TS_NAMESPACE imports.
   */
  @NotNull private final String myImportedName;
  @Nullable private final Editor myEditor;
  @NotNull private final PsiElement myPlace;
  @NotNull private final Project myProject;

  public TypeScriptAddImportExecutor(@NotNull final String name, @Nullable final Editor editor, @NotNull final PsiElement place) {
    myImportedName = name;
    myEditor = editor;
    myPlace = place;
    myProject = place.getProject();
  }

  /**
   * The daemon restart runs whether or not the import succeeded, so highlighting for the place's
   * file is recomputed in both cases.
   */
  public final void execute(@NotNull final JSElement elementToImport) {
    PsiFile file = myPlace.getContainingFile();
    if (!executeImpl(elementToImport)) {
      TypeScriptAutoImportUtil.showError(myProject, myEditor);
    }
    DaemonCodeAnalyzer.getInstance(myProject).restart(file);
  }

  /**
   * Handles an element nested in a namespace inside an external module, which needs both a module
   * import and a namespace import. The outer namespace must be a named JSQualifiedNamedElement, or
   * the method fails with false.
   */
  private boolean executeForNamespaceAndModuleImport(@NotNull final JSElement elementToImport) {
    // find the outermost ancestor that sits directly inside an external module
    PsiElement nsOrModule = null;
    for (PsiElement e = elementToImport.getParent(); e != null; e = e.getParent()) {
      PsiElement parent = e.getParent();
      if (parent != null && ES6PsiUtil.isExternalModule(parent)) {
        nsOrModule = e;
        break;
      }
    }
    if (!(nsOrModule instanceof JSQualifiedNamedElement)) {
      return false;
    }
    JSQualifiedNamedElement element = (JSQualifiedNamedElement)nsOrModule;
    String moduleName = element.getName();
    if (moduleName == null) {
      return false;
    }

    // If the outer namespace name already resolves at the place to this very namespace, only the
    // namespace-qualified import is still needed.
    if (hasImportForNamespace(element, moduleName)) {
      return executeForImportType(elementToImport, ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE);
    }

    // A fresh executor imports the outer namespace under its own name; because of the &&, the
    // namespace import is attempted only after that import succeeds.
    return new TypeScriptAddImportExecutor(moduleName, myEditor, myPlace).executeImpl(element)
           && executeForImportType(elementToImport, ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE);
  }

  /**
   * True only when the name, resolved at the place through the TypeScript import handler, yields
   * this exact namespace element among its results. The scope is used only to return false when
   * there is nowhere to add an import.
   */
  private boolean hasImportForNamespace(@NotNull JSQualifiedNamedElement element, @NotNull String name) {
    PsiElement scope = ES6CreateImportUtil.getScopeToAdd(myPlace, false);
    if (scope == null) {
      return false;
    }
    final JSTypeResolveResult resolveResult = TypeScriptImportHandler.getInstance().resolveName(name, myPlace);
    return resolveResult.getElements().contains(element);
  }


  /**
   * Returns true without changes when the element has no export scope or shares its export scope
   * with the place, since no import is needed then. A null import type from getImportType turns
   * into false, which makes execute show the error.
   */
  private boolean executeImpl(@NotNull final JSElement elementToImport) {
    // Must run on the event dispatch thread; the assertion fails otherwise.
    ApplicationManager.getApplication().assertIsDispatchThread();

    PsiElement elementContainer = ES6PsiUtil.getExportScope(elementToImport);

    PsiElement placeContainer = ES6PsiUtil.getExportScope(myPlace);
    if (elementContainer != null && !elementContainer.isEquivalentTo(placeContainer)) {
      JSQualifiedName namespace = getElementNamespace(elementToImport);

      ES6ImportPsiUtil.ImportExportType importType = getImportType(elementToImport, elementContainer, namespace);

      if (importType == null) {
        return false;
      }

      return executeForImportType(elementToImport, importType);
    }

    return true;
  }

  @Nullable
  private static JSQualifiedName getElementNamespace(@NotNull final JSElement elementToImport) {
    if (elementToImport instanceof JSQualifiedNamedElement) {
      return ((JSQualifiedNamedElement)elementToImport).getNamespace();
    }
    if (elementToImport instanceof ES6ImportExportDeclarationPart) {
      PsiElement module = ES6PsiUtil.findExternalModule(elementToImport);

      if (module instanceof TypeScriptModule &&
          ((TypeScriptModule)module).isExternal() &&
          !((TypeScriptModule)module).isAugmentation()) {
        String name = ((TypeScriptModule)module).getName();
        if (name != null) {
          return JSQualifiedNameImpl.fromQualifiedName(name);
        }
      }
    }
    return null;
  }

  /**
   * Builds the target name for the import. For TS_NAMESPACE it is the namespace's string form, a
   * dot and the imported name, or just the imported name when there is no namespace. For other
   * types it is a module specifier taken from a file path or from an ambient module's text.
   */
  public boolean executeForImportType(@NotNull final JSElement elementToImport, @NotNull final ES6ImportPsiUtil.ImportExportType importType) {
    if (importType == ES6ImportPsiUtil.ImportExportType.TS_NS_AND_MODULE) {
      return executeForNamespaceAndModuleImport(elementToImport);
    }

    JSQualifiedName namespace = getElementNamespace(elementToImport);
    PsiElement elementContainer = ES6PsiUtil.getExportScope(elementToImport);

    if (elementContainer == null) {
      return false;
    }

    PsiElement externalModule = null;
    String moduleOrNamespaceName;
    if (importType == ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE) {
      moduleOrNamespaceName = namespace == null ? myImportedName : namespace + "." + myImportedName;
    }
    else {
      String externalModuleName = null;
      PsiElement rawExternalModule = getRawExternalModule(elementToImport, elementContainer, namespace);
      if (rawExternalModule == null) return false;
      // For a file, the module path is computed relative to the place with resolution enabled. The
      // resolved file, not the raw one, becomes externalModule, so matching against existing
      // imports uses the resolved target.
      if (rawExternalModule instanceof PsiFile) {
        PsiFile moduleFile = (PsiFile)rawExternalModule;
        JSModuleNameInfo moduleNameWithResolve = ES6CreateImportUtil.getExternalFileModuleName(elementToImport, moduleFile.getVirtualFile(), myPlace, true);
        if (moduleNameWithResolve != null) {
          externalModuleName = moduleNameWithResolve.getPath();
          VirtualFile module = moduleNameWithResolve.getResolvedFile();
          externalModule = PsiManager.getInstance(myProject).findFile(module);
        }
      }
      else if (rawExternalModule instanceof TypeScriptModule) {
        externalModule = rawExternalModule;
        String rawName = ((TypeScriptModule)rawExternalModule).getExternalModuleText();
        if (rawName == null) {
          return false;
        }
        // The module text is unquoted and then requoted with the quote style from the code style
        // settings.
        externalModuleName = ES6ImportPsiUtil.wrapWithQuotesFromSettings(StringUtil.unquoteString(rawName), elementToImport);
      }

      if (externalModuleName == null) {
        return false;
      }
      moduleOrNamespaceName = externalModuleName;
    }
    // The element's own name is passed as the exported name, while myImportedName stays the local
    // binding.
    return createImportOrUseExisting(elementToImport.getName(), externalModule, moduleOrNamespaceName, importType);
  }

  /**
   * Finds the module an import must point at, checking in this order: the element itself when it
   * is a module; the parent of an augmenting container; the containing file for a plain,
   * non-default element with no namespace. Otherwise it uses the nearest external module, which is
   * either the container or its parent.
   */
  @Nullable
  public PsiElement getRawExternalModule(@NotNull final JSElement elementToImport,
                                         @NotNull PsiElement elementContainer,
                                         @Nullable JSQualifiedName namespace) {
    if (ES6PsiUtil.isExternalModule(elementToImport)) {
      return elementToImport;
    }
    if (elementContainer instanceof TypeScriptModule && ((TypeScriptModule)elementContainer).isAugmentation()) {
      return elementContainer.getParent();
    }

    boolean isDefaultExport =
      elementToImport instanceof JSPsiElementBase && ((JSPsiElementBase)elementToImport).isExportedWithDefault();

    if (namespace == null && !isDefaultExport) {
      return elementContainer.getContainingFile();
    }
    else {
      PsiElement externalModuleForContainer =
        ES6PsiUtil.isExternalModule(elementContainer) ? elementContainer : elementContainer.getParent();

      // Neither the container nor its parent is an external module, so there is no module to
      // import from.
      if (!ES6PsiUtil.isExternalModule(externalModuleForContainer)) return null;

      if (externalModuleForContainer instanceof TypeScriptModule) {
        String currentModuleName = ((TypeScriptModule)externalModuleForContainer).getExternalModuleText();
        // An ambient module without module text gives nothing to put in the from clause.
        if (currentModuleName == null) {
          return null;
        }
        return externalModuleForContainer;
      }
      else {
        return elementContainer.getContainingFile();
      }
    }
  }

  /**
   * Existing imports are tried before a new one is created, so the same module is not imported
   * twice. The last argument to getScopeToAdd is true for every type except TS_NAMESPACE.
   */
  public boolean createImportOrUseExisting(@Nullable final String exportedName,
                                           @Nullable final PsiElement externalModule,
                                           @NotNull final String quotedModuleOrNamespaceName,
                                           @NotNull final ES6ImportPsiUtil.ImportExportType importType) {
    PsiElement scope = ES6CreateImportUtil.getScopeToAdd(myPlace, importType != ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE);
    if (scope == null) {
      return false;
    }

    if (tryToUseExistingImport(quotedModuleOrNamespaceName, externalModule, importType, scope)) {
      return true;
    }

    PsiElement importPsi = createTypeScriptOrES6Import(exportedName, quotedModuleOrNamespaceName, importType);
    if (importPsi == null) {
      return false;
    }

    if (importPsi instanceof ES6ImportDeclaration && importType != ES6ImportPsiUtil.ImportExportType.BARE) {
      // ES6 declarations other than BARE are positioned by their unquoted module name, for example
      // "'./a'" becomes "./a". Everything else goes through the generic insertion.
      ES6CreateImportUtil.findPlaceAndInsertES6Import(scope, importPsi, StringUtil.unquoteString(quotedModuleOrNamespaceName), myEditor);
    }
    else {
      ES6CreateImportUtil.findPlaceAndInsertAnyImport(scope, importPsi, myEditor);
    }
    return true;
  }

  @Nullable
  private PsiElement createTypeScriptOrES6Import(@Nullable String exportedName,
                                                 @NotNull final String externalModuleName,
                                                 @NotNull final ES6ImportPsiUtil.ImportExportType importType) {
    // ES6 import types carry both the exported name and the local name. TypeScript-only types
    // carry just the local name and are built by TypeScriptAutoImportUtil.
    if (importType.isES6()) {
      ES6ImportPsiUtil.CreateImportExportInfo info = new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, myImportedName, importType);
      return ES6ImportPsiUtil.createImportExport(myPlace, info, externalModuleName);
    }
    else {
      ES6ImportPsiUtil.CreateImportExportInfo info = new ES6ImportPsiUtil.CreateImportExportInfo(myImportedName, importType);
      return TypeScriptAutoImportUtil.createTypeScriptImport(myPlace, info, externalModuleName);
    }
  }

  /**
   * The checks run in priority order. Module, then export specifier, then augmentation, then
   * `export =`, then nested namespace, then default. The fallback is DEFAULT unless the element
   * carries an attribute list and its module does not export it as default.
   */
  @Nullable
  public ES6ImportPsiUtil.ImportExportType getImportType(@NotNull final JSElement elementToImport,
                                                         @NotNull final PsiElement elementContainer,
                                                         @Nullable final JSQualifiedName namespace) {
    // A module element is imported whole.
    if (ES6PsiUtil.isExternalModule(elementToImport)) {
      return ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL;
    }
    if (elementToImport instanceof ES6ExportSpecifier) {
      return ((ES6ExportSpecifier)elementToImport).isExportDefault()
        ? ES6ImportPsiUtil.ImportExportType.DEFAULT
        : ES6ImportPsiUtil.ImportExportType.SPECIFIER;
    }
    if (elementContainer instanceof TypeScriptModule) {
      TypeScriptModule container = (TypeScriptModule)elementContainer;
      if (container.isAugmentation()) {
        if (TypeScriptAutoImportUtil.isSelfExportedAugmentationModule(container)) {
          return ES6ImportPsiUtil.ImportExportType.SPECIFIER;
        }
        // A null result here makes executeImpl return false, so the caller reports an error.
        return null;
      }
    }
    // For a TypeScript `export =`, the place file's tsconfig decides the outcome:
    // allowSyntheticDefaultImports gives a default import. Without it, a module element gets a
    // whole-module binding and anything else gets a require-style import.
    JSExportAssignment exportAssignment = TypeScriptAutoImportUtil.getExportAssignment(elementContainer);
    if (exportAssignment instanceof TypeScriptExportAssignment) {
      TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(myPlace.getContainingFile());
      if (config != null && config.allowSyntheticDefaultImports()) {
        return ES6ImportPsiUtil.ImportExportType.DEFAULT;
      }

      if (elementToImport instanceof TypeScriptModule) {
        return ES6ImportPsiUtil.ImportExportType.IMPORT_BINDING_ALL;
      }
      return ES6ImportPsiUtil.ImportExportType.TS_REQUIRE_IMPORT;
    }

    // Handles a namespace declared in a non-external TypeScript module. With no enclosing external
    // module, the namespace is global and a namespace import is enough. If the external module has
    // no export assignment, or the namespace is not directly inside that module, both a module
    // import and a namespace import are needed. Otherwise the checks below decide.
    if (namespace != null && elementContainer instanceof TypeScriptModule && !ES6PsiUtil.isExternalModule(elementContainer)) {
      PsiElement module = ES6PsiUtil.findExternalModule(elementContainer);
      if (module == null) {
        return ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE;
      }

      JSExportAssignment externalModuleExportAssignment = TypeScriptAutoImportUtil.getExportAssignment(module);
      if (externalModuleExportAssignment == null || elementContainer.getParent() != module) {
        return ES6ImportPsiUtil.ImportExportType.TS_NS_AND_MODULE;
      }
    }

    if (elementToImport instanceof JSElementBase && ((JSElementBase)elementToImport).isExportedWithDefault()) {
      return ES6ImportPsiUtil.ImportExportType.DEFAULT;
    }

    // Holds the resulting type despite its name; it starts as DEFAULT.
    ES6ImportPsiUtil.ImportExportType isExportDefault = ES6ImportPsiUtil.ImportExportType.DEFAULT;
    if (elementToImport instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)elementToImport).getAttributeList();
      // A specifier import is chosen only for an element that has an attribute list, is not the
      // operand of an export assignment, and is not exported as default.
      if (!(elementToImport.getParent() instanceof JSExportAssignment) &&
          attributeList != null &&
          !ES6ImportHandler.isExportedWithDefault(elementToImport)) {
        isExportDefault = ES6ImportPsiUtil.ImportExportType.SPECIFIER;
      }
    }
    return isExportDefault;
  }

  /**
   * Returns true when the place's own import statement was completed or an existing declaration
   * absorbed the name. False tells the caller to create a new import.
   */
  public boolean tryToUseExistingImport(@NotNull final String externalModuleName,
                                        @Nullable PsiElement externalModule,
                                        @NotNull final ES6ImportPsiUtil.ImportExportType importType,
                                        @NotNull PsiElement scope) {
    PsiElement parent = myPlace.getParent();
    if (parent instanceof ES6ImportExportDeclarationPart) {
      final ES6ImportExportDeclaration grandParent = ((ES6ImportExportDeclarationPart)parent).getDeclaration();
      // The place sits in an import declaration that has no from clause yet; a from clause naming
      // the module completes it instead of adding a second import.
      if (grandParent instanceof ES6ImportDeclaration && grandParent.getFromClause() == null) {
        ES6CreateImportUtil.insertFromClause((ES6ImportExportDeclarationPart)parent, grandParent, externalModuleName);
        return true;
      }
    }

    // Merging applies only to ES6 import types when the code style enables it. The existing import
    // is matched by resolved module or by module name, and the result reflects whether the name
    // could be added to it.
    if (JSCodeStyleSettings.isMergeImports(myPlace) && importType.isES6()) {
      ES6ImportDeclaration possibleImport = ES6ImportPsiUtil.findExistingES6Import(scope, externalModule, externalModuleName, true);
      return possibleImport != null && ES6ImportPsiUtil.tryToAddImportToExistingDeclaration(
        possibleImport, myImportedName, null, importType);
    }
    return false;
  }
}
