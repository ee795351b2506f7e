/*
 * Decides whether a JavaScript or TypeScript element can be imported from a module, resolves it
 * there by its exported name, and computes module paths and search scopes for imports. It also
 * builds import and export statements and inserts them into the right scope, completes unfinished
 * import declarations with a from clause, and runs an import optimizer. Insertions go through
 * insertPsiElementToScope, which needs read access on entry and does the edit inside a write
 * command after committing the document. The batch addRequiredImports overload instead needs write
 * access already held. Anchors come from ES6ImportPsiUtil as a pair whose Boolean selects
 * insertion after (TRUE) or before the anchor element.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.LanguageImportStatements;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.imports.ES6ImportOptimizer;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.NodeJSModulesSearcher;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.intentions.TypeScriptImportAction;
import com.intellij.lang.typescript.psi.TypeScriptAddImportExecutor;
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6CreateImportUtil {
  /**
   * File name prefix used by isIndexFile: "index.ts" and "index.js" match, while "indexer.ts" does
   * not because the dot is part of the prefix.
   */
  public static final String INDEX_WITH_DOT = "index.";
  /**
   * Passed to findAnchorToInsert so that new export statements are positioned relative to the
   * existing export declarations of the scope.
   */
  private static final TokenSet EXPORT_ELEMENT_TYPES = TokenSet.create(ES6StubElementTypes.EXPORT_DECLARATION);

  /**
   * Check if some element can be imported in a specific file
   *
   * @param fileToCheck     real element origin to search, not lightweight file copy
   * @param elementToImport element to check
   * @param place           place where import is added
   * @return true if symbol can be imported to fileToCheck
   */
  public static boolean checkSymbolInFile(@NotNull final Project project,
                                          @NotNull final VirtualFile fileToCheck,
                                          @NotNull final PsiElement elementToImport,
                                          @NotNull final PsiElement place) {
    // The PSI file is looked up from the real virtual file; any file that does not parse as a
    // JSFile cannot provide the symbol.
    final PsiFile possiblePsiFile = PsiManager.getInstance(project).findFile(fileToCheck);
    if (!(possiblePsiFile instanceof JSFile)) return false;
    JSFile file = (JSFile)possiblePsiFile;


    // Non-JS elements such as whole files can only be "found" in fileToCheck when they are that
    // very file.
    if (!(elementToImport instanceof JSElement)) {
      return elementToImport instanceof PsiFile && possiblePsiFile.isEquivalentTo(elementToImport);
    }

    // A file whose dialect is unknown or lacks import declarations is rejected before any name
    // resolution is attempted.
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder == null || !holder.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) {
      return false;
    }
    final ResolveResult resolveResult = resolveSymbolInModule((JSElement)elementToImport, place, file);
    return resolveResult != null;
  }


  @Nullable
  public static ResolveResult resolveSymbolInModule(@NotNull final JSElement elementToImport,
                                                    @NotNull final PsiElement place,
                                                    @NotNull final JSElement module) {
    // An element with no usable exported name (null) cannot be matched by name, so resolution
    // stops here.
    String name = getExportedNameForResolveInModule(elementToImport);
    if (name == null) return null;
    final ResolveResult[] results = ES6PsiUtil.resolveSymbolInModule(name, place, module);
    // Resolving by name yields the target of an export specifier rather than the specifier itself,
    // so the comparison uses its alias or resolved element instead.
    final JSElement toCheck = elementToImport instanceof ES6ExportSpecifier ?
                              expandExportSpecifierForResolveSymbolInModule((ES6ExportSpecifier)elementToImport) : elementToImport;
    // Any valid result that matches, directly or through a proxy or default export, is enough;
    // null means the module does not expose this element.
    return StreamEx.of(results)
      .filter(ResolveResult::isValidResult)
      .filter(el -> isDirectOrIndirectEquivalent(toCheck, el.getElement()))
      .findAny()
      .orElse(null);
  }

  /**
   * Compares the element to import with an element found by name lookup; besides plain equivalence
   * it accepts a proxy standing for the element and an export default assignment wrapping it.
   */
  private static boolean isDirectOrIndirectEquivalent(@NotNull JSElement toImport, @Nullable PsiElement resolvedByName) {
    if (toImport.isEquivalentTo(resolvedByName)) {
      return true;
    }

    // a proxy element stands for its explicit element
    if (resolvedByName instanceof TypeScriptProxyImplicitElement) {
      PsiElement explicit = ((TypeScriptProxyImplicitElement)resolvedByName).getExplicitElement();
      if (explicit != null && explicit.isEquivalentTo(toImport)) {
        return true;
      }
    }

    // For `export default class A`, resolving "default" finds the export default assignment; it
    // matches when the assignment's meaningful elements contain the class.
    if (toImport instanceof JSElementBase && ((JSElementBase)toImport).isExportedWithDefault()) {
      if (resolvedByName instanceof ES6ExportDefaultAssignment) {
        Collection<PsiElement> elements = JSStubBasedPsiTreeUtil.calculateMeaningfulElements(resolvedByName);
        return elements.contains(toImport);
      }
    }

    return false;
  }

  @Nullable
  private static String getExportedNameForResolveInModule(@NotNull JSElement element) {
    // Import and export specifiers use their declared name, and export default assignments use
    // "default".
    if (element instanceof ES6ImportExportSpecifier) return ((ES6ImportExportSpecifier)element).getDeclaredName();
    if (element instanceof ES6ExportDefaultAssignment) return "default";
    if (element instanceof JSElementBase) {
      JSElementBase elementBase = (JSElementBase)element;
      // Only default-exported elements use "default": `export default class A` gives "default",
      // while a class also exported by name keeps "A".
      if (elementBase.isExportedWithDefault() && !elementBase.isExported()) return "default";
    }
    return element.getName();
  }

  @NotNull
  private static JSElement expandExportSpecifierForResolveSymbolInModule(@NotNull ES6ExportSpecifier elementToImport) {
    // An alias is what the module exposes under the new name, so it is the element that name
    // resolution returns.
    ES6ExportSpecifierAlias alias = elementToImport.getAlias();
    if (alias != null) {
      return alias;
    }

    // Multi-resolution may return several targets; only JS elements are kept for comparison.
    List<JSElement>
      elements = JSResolveResult.toElements(elementToImport.multiResolve(false), true)
      .stream().filter(el -> el instanceof JSElement).map(el -> (JSElement)el).collect(Collectors.toList());
    if (!elements.isEmpty()) {
      // Prefers a target inside a real external module that is not a module augmentation, then
      // falls back to the first target, and finally to the specifier itself when nothing resolved.
      for (JSElement element : elements) {
        PsiElement module = ES6PsiUtil.findExternalModule(element);
        if (module != null && !TypeScriptAugmentationUtil.isExternalModuleAugmentation(module)) {
          return element;
        }
      }

      return ContainerUtil.getFirstItem(elements, elementToImport);
    }

    return elementToImport;
  }

  @Nullable
  public static Pair<VirtualFile, VirtualFile> findParentLibraryDirectory(@NotNull Project project,
                                                                          @NotNull VirtualFile dstFile,
                                                                          @NotNull final String[] directories) {
    // Walks up from dstFile's parent looking for a directory whose name is in directories, and
    // returns the pair (module directory, matched directory). For /p/node_modules/pkg/lib/a.js
    // with package.json in pkg and directories ["node_modules"]: lib is passed, pkg is recorded as
    // having package.json, node_modules matches, so the result is (pkg, node_modules).
    VirtualFile currentDirectory = dstFile.getParent();
    // A directory argument counts as the level below the first parent; for a file this starts as
    // null, so a match at the file's own parent returns null.
    VirtualFile prevDirectory = dstFile.isDirectory() ? dstFile : null;
    // Overwritten at each higher directory that has package.json, so it ends up as the one closest
    // to the matched directory.
    VirtualFile prevDirectoryWithPackageJson = null;
    VirtualFile[] stopCandidates = ProjectRootManager.getInstance(project).getContentRoots();
    VirtualFile dir = project.getBaseDir();
    // Stop directories are content roots equal to the project base directory or lying outside it;
    // with no base directory the list is empty and the walk runs up to the file system root.
    List<VirtualFile> stopDirs = StreamEx.of(stopCandidates)
      .filter(el -> dir != null && (el.equals(dir) || !VfsUtilCore.isAncestor(dir, el, true)))
      .toList();
    while (currentDirectory != null) {
      // The name match is tested before the stop check, so a content root named like a library
      // directory still produces a result.
      if (ArrayUtil.contains(currentDirectory.getName(), directories)) {
        VirtualFile module = prevDirectoryWithPackageJson == null ? prevDirectory : prevDirectoryWithPackageJson;
        return module == null ? null : Pair.create(module, currentDirectory);
      }
      else if (stopDirs.contains(currentDirectory)) {
        break;
      }
      else if (null != currentDirectory.findChild("package.json")) {
        prevDirectoryWithPackageJson = currentDirectory;
      }

      prevDirectory = currentDirectory;
      currentDirectory = currentDirectory.getParent();
    }

    return null;
  }

  @NotNull
  public static GlobalSearchScope createSymbolToImportSearchScope(@NotNull Project project, @NotNull PsiElement context) {
    // The original file is used because context may sit in a copy of the file; without a virtual
    // file nothing can be imported, hence the empty scope.
    VirtualFile contextFile = context.getContainingFile().getOriginalFile().getVirtualFile();
    if (contextFile == null) return GlobalSearchScope.EMPTY_SCOPE;
    VirtualFile parent = contextFile.getParent();
    GlobalSearchScope baseScope = JSResolveUtil.getResolveScope(context);

    // A file without a parent directory keeps the plain resolve scope; otherwise the scope is
    // wrapped in a TypeScript-specific or an ES6 JavaScript import scope.
    if (parent == null) return baseScope;
    if (DialectDetector.isTypeScript(context)) return new TypeScriptImportScope(project, contextFile, baseScope);
    return new JSImportScope(project, contextFile, baseScope, JSFile.ModuleStatus.ES6);
  }

  public static boolean isAvailableForImport(@NotNull final PsiElement candidate, @NotNull final PsiElement context) {
    // The place info is built from the original element, so checks see the real file rather than a
    // completion copy.
    return isAvailableForImport(candidate, new JSImportPlaceInfo(context.getOriginalElement()));
  }

  public static ES6ImportAction createImportAction(@Nullable Editor editor,
                                                   @NotNull PsiElement context,
                                                   @Nullable String name,
                                                   @Nullable JSQualifiedNamedElement toImport,
                                                   @NotNull ES6ImportAction.ImportElementFilter filter) {
    // A TypeScript context always gets the TypeScript action; a JavaScript context also gets it
    // when the target lives in an external TypeScript module, and otherwise the ES6 action is
    // used.
    if (DialectDetector.isTypeScript(context)) {
      return new TypeScriptImportAction(editor, context, name, filter);
    }

    if (toImport != null && DialectDetector.isTypeScript(toImport)) {
      PsiElement module = ES6PsiUtil.findExternalModule(toImport);
      if (module instanceof TypeScriptModule && ((TypeScriptModule)module).isExternal()) {
        return new TypeScriptImportAction(editor, context, name, filter);
      }
    }

    return new ES6ImportAction(editor, context, name, filter);
  }


  /**
   * Export element
   *
   * @param elementToImport element to export
   * @param type            of import type
   * @param importedName    name to import
   * @param exportedName    name to export
   * @param place           context
   */
  public static void insertExport(@NotNull JSQualifiedNamedElement elementToImport,
                                  @NotNull ES6ImportPsiUtil.ImportExportType type,
                                  @NotNull String importedName,
                                  @Nullable String exportedName,
                                  @NotNull PsiElement place) {
    // Builds an export-from statement whose module path is computed from place to the element,
    // then inserts it near existing exports; it returns silently when no path, scope or
    // declaration can be produced.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSModuleNameInfo moduleNameInfo = getModuleNameInfo(elementToImport, place);
    if (moduleNameInfo == null) return;
    PsiElement scope = getScopeToAdd(place, true);
    if (scope == null) return;
    ES6ImportPsiUtil.CreateImportExportInfo createInfo =
      new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, importedName, type, false, false);
    final ES6ImportExportDeclaration anImport = ES6ImportPsiUtil.createImportExport(place, createInfo, moduleNameInfo.getPath());
    if (anImport == null) return;

    // The anchor is chosen among export declarations so the new statement joins the existing group
    // of exports.
    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(anImport, scope, placeForAnchor, null);
  }

  public static void insertExportName(@NotNull ES6ImportPsiUtil.ImportExportType type,
                                      @NotNull String importedName,
                                      @Nullable String exportedName,
                                      @NotNull PsiElement place) {
    // Unlike insertExport, no module path is computed; the statement text is assembled by hand and
    // parsed as a source element.
    PsiElement scope = getScopeToAdd(place, true);
    if (scope == null) return;
    ES6ImportPsiUtil.CreateImportExportInfo info = new ES6ImportPsiUtil.CreateImportExportInfo(exportedName, importedName, type, true, false);
    // Resulting text looks like "export default " plus the raw specifier text plus a semicolon
    // when the code style asks for one.
    StringBuilder builder = new StringBuilder("export ");
    if (type == ES6ImportPsiUtil.ImportExportType.DEFAULT) {
      builder.append("default ");
    }
    builder.append(info.getRawText(JSCodeStyleSettings.getSettings(place).SPACES_WITHIN_IMPORTS)).append(JSCodeStyleSettings.getSemicolon(place.getContainingFile()));
    Pair<Boolean, PsiElement> placeForAnchor = ES6ImportPsiUtil.findAnchorToInsert(scope, EXPORT_ELEMENT_TYPES, false);
    insertPsiElementToScope(JSPsiElementFactory.createJSSourceElement(builder.toString(), place), scope, placeForAnchor, null);
  }

  /**
   * Util method to calculate import string from module to module
   *
   * @param elementToImport element required to import
   * @param place           place where to import
   * @return information about import
   */
  @Nullable
  public static JSModuleNameInfo getModuleNameInfo(@NotNull final JSQualifiedNamedElement elementToImport, @NotNull PsiElement place) {
    // TypeScript places get a path computed from the element's file with existing imports taken
    // into account.
    if (DialectDetector.isTypeScript(place)) {
      return getExternalFileModuleName(elementToImport, place, true);
    }

    final PsiFile targetPsiFile = elementToImport.getContainingFile();
    VirtualFile targetFile = targetPsiFile.getVirtualFile();
    final VirtualFile root = NodeModuleUtil.getMainModuleRoot(place);
    // Without a main Node module root, the path is computed from the target file; otherwise the
    // Node modules searcher decides the module name.
    if (root == null) {
      return getExternalFileModuleName(elementToImport, targetFile, place, true);
    }

    return NodeJSModulesSearcher.getModuleInfo(place, elementToImport, elementToImport.getContainingFile());
  }

  public static boolean isAvailableForImport(@NotNull PsiElement candidate, @NotNull JSImportPlaceInfo info) {
    // Only exportable elements or export specifiers can be auto-imported, and the place's dialect
    // must be known.
    if (!ES6PsiUtil.isElementCanBeExported(candidate) && !(candidate instanceof ES6ExportSpecifier)) return false;
    DialectOptionHolder holder = DialectDetector.dialectOfElement(info.getPlace());
    if (holder == null) return false;
    if (holder.isTypeScript && !TypeScriptAutoImportUtil.isContextAcceptable(candidate, info)) {
      return false;
    }

    JSElement scope = ES6PsiUtil.getExportScope(candidate);
    // An element whose export scope is the place's own container is never offered, so a module is
    // not imported into itself.
    if (scope == null || scope == info.getContainer()) {
      return false;
    }

    if (holder.isECMA6) {
      if (!holder.isFlow && candidate instanceof TypeScriptCompileTimeType) return false;
      if (TypeScriptPsiUtil.isAugmentationModule(scope)) return false;
      if (scope instanceof TypeScriptModule) {
        if (!((TypeScriptModule)scope).isExportedWithDefault()) return false;
        if (!((TypeScriptModule)scope).isInternal()) return false;
      }
      else if (scope instanceof JSFile && ((JSFile)scope).isCommonJSModule());
      else {
        return false;
      }
    }

    // Final word on whether the candidate is actually exported in a form reachable from the place.
    return TypeScriptAutoImportUtil.isExportedElement(candidate, info);
  }

  public static void insertImport(@NotNull PsiElement place, @NotNull JSQualifiedNamedElement toImport, @Nullable String importedName) {
    // The filter accepts every candidate and context, so the action imports exactly toImport
    // without asking the user to choose.
    ES6ImportAction action = ES6CreateImportUtil.createImportAction(null, place, importedName, toImport, new ES6ImportAction.ImportElementFilter() {
      @NotNull
      @Override
      public List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result) {
        return result;
      }

      @Override
      public boolean isValidContext(@NotNull PsiElement context) {
        return true;
      }
    });
    // executeWithoutPrepare skips the candidate search and imports the given element directly.
    action.executeWithoutPrepare(toImport);
  }

  public static PsiElement getExternalModuleScope(@NotNull PsiElement place) {
    return getScopeToAdd(place, true);
  }

  /**
   * Get actual scope for import insertion
   *
   * @param place              - context
   * @param fromExternalModule - if false place can be from same file, remote otherwise
   * @return PsiElement parent scope to insert import
   */
  @Nullable
  public static PsiElement getScopeToAdd(@NotNull PsiElement place, final boolean fromExternalModule) {
    // For non-JS host files (for example a script inside markup), imports go into the nearest
    // embedded JS content.
    if (!(place.getContainingFile() instanceof JSFile)) {
      JSEmbeddedContent content = PsiTreeUtil.getParentOfType(place, JSEmbeddedContent.class);
      if (content != null) return content;
    }

    // Imports from another module go to the enclosing external module, or the file when there is
    // none; otherwise the nearest file or TypeScript module ancestor is used.
    if (fromExternalModule) {
      PsiElement module = ES6PsiUtil.findExternalModule(place);
      return module != null ? module : place.getContainingFile();
    }
    else {
      return PsiTreeUtil.getParentOfType(place, PsiFile.class, TypeScriptModule.class);
    }
  }

  public static void insertPsiElementToScope(@NotNull PsiElement createdPsi,
                                             @NotNull PsiElement scope,
                                             @NotNull Pair<Boolean, PsiElement> placeFor, @Nullable final Editor editor) {
    // Read access is asserted here, while the actual change runs inside a write command named
    // after the add-import action.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final PsiFile file = scope.getContainingFile();
    final Project project = scope.getProject();

    WriteCommandAction.writeCommandAction(project, file)
      .withName(JSBundle.message("ts.add.import.statement.family.name"))
      .run(() -> {
        PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
        // The editor's document is preferred; committing it first keeps the PSI in step with
        // pending text changes before the tree is modified.
        Document document = editor != null ? editor.getDocument() : manager.getDocument(file);
        if (document != null) {
          manager.commitDocument(document);
        }

        // A TRUE flag inserts after the anchor; FALSE or null inserts before it.
        if (Boolean.TRUE.equals(placeFor.first)) {
          scope.addAfter(createdPsi, placeFor.second);
        }
        else {
          PsiElement nodeInsertBefore = placeFor.second;

          // Computed before the insertion: when only whitespace precedes the anchor, the new
          // element becomes the first in the scope.
          boolean isFirstElement = PsiTreeUtil.skipSiblingsBackward(nodeInsertBefore, PsiWhiteSpace.class) == null;
          PsiElement added = JSChangeUtil.doAddBefore(scope, createdPsi, nodeInsertBefore);
          if (isFirstElement) {
            // A newline is placed before the old first element so the new statement does not share
            // its line.
            JSChangeUtil.addWs(scope.getNode(), nodeInsertBefore.getNode(), "\n");
            // In embedded content with nothing before the added element, a newline is also added
            // so the statement starts on its own line.
            if (added.getPrevSibling() == null && scope instanceof JSEmbeddedContent) {
              JSChangeUtil.addWs(scope.getNode(), added.getNode(), "\n");
            }
          }
        }
      });
  }

  public static void findPlaceAndInsertES6Import(@NotNull PsiElement scope,
                                                 @NotNull PsiElement created,
                                                 @NotNull String moduleName, @Nullable Editor editor) {
    // The anchor depends on the module name, so imports can be placed relative to imports of
    // related modules.
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceByModuleName(scope, moduleName);
    insertPsiElementToScope(created, scope, anchor, editor);
  }

  public static void findPlaceAndInsertAnyImport(@NotNull PsiElement scope, @NotNull PsiElement created, @Nullable Editor editor) {
    // Uses the generic import anchor without regard to the module name.
    Pair<Boolean, PsiElement> anchor = ES6ImportPsiUtil.findPlaceForImport(scope);
    insertPsiElementToScope(created, scope, anchor, editor);
  }


  /**
   * Completes a bare binding by appending the from clause to its text and replacing the whole
   * declaration: `import foo` with "'./foo'" becomes `import foo from './foo';` when the code
   * style uses semicolons.
   */
  private static boolean insertFromClauseForBinding(@NotNull ES6ImportExportDeclaration originalDeclaration, @NotNull String quotedRefText) {
    String currentText = originalDeclaration.getText();
    String importText = currentText + " from " + quotedRefText + JSCodeStyleSettings.getSemicolon(originalDeclaration);
    Project project = originalDeclaration.getProject();
    // The new text is parsed outside the file; a parse that is not a single import declaration
    // returns false without any write.
    ES6ImportDeclaration importDeclaration = createImportByText(project, originalDeclaration, importText);
    if (importDeclaration == null) {
      return false;
    }

    WriteCommandAction
      .writeCommandAction(project, originalDeclaration.getContainingFile())
      .withName("Complete import binding")
      .run(() -> originalDeclaration.replace(importDeclaration));
    return true;
  }

  private static boolean importFromClauseForSpecifier(@NotNull ES6ImportExportDeclaration originalDeclaration, @NotNull String quotedRefText) {
    // Completion applies only when the declaration ends in a parse error, either directly or as
    // the last child of its named imports.
    PsiElement errorCandidate =  originalDeclaration.getLastChild();
    if (errorCandidate instanceof ES6NamedImports) errorCandidate = errorCandidate.getLastChild();
    if (!(errorCandidate instanceof PsiErrorElement)) return false;

    String currentText = originalDeclaration.getText();
    ASTNode originalNamedImports = originalDeclaration.getNode().findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert originalNamedImports != null : currentText;
    final PsiElement anchor = originalNamedImports.getPsi();

    // Any "}" in the text counts as present; otherwise one is added, so `import {a` becomes
    // `import {a} from './m';`.
    final boolean hasCloseBrace = currentText.contains("}");
    String newText = currentText + (hasCloseBrace ? "" : "}") + " from " + quotedRefText + JSCodeStyleSettings.getSemicolon(originalDeclaration);
    Project project = originalDeclaration.getProject();
    // The parsed copy is a template: its closing brace and from clause are grafted into the
    // original, which keeps the original named imports nodes in place.
    ES6ImportDeclaration declaration = createImportByText(project, originalDeclaration, newText);
    if (declaration == null) {
      return false;
    }

    ES6FromClause fromClause = declaration.getFromClause();
    assert fromClause != null : newText;

    ASTNode node = declaration.getNode();
    final ASTNode importsNode = node.findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert importsNode != null : newText;
    // Nodes from the parsed copy are located before the write command, since the lambda only moves
    // them into the original tree.
    final ASTNode closeBrace = hasCloseBrace ? null : importsNode.findChildByType(JSTokenTypes.RBRACE);
    // The range starts at the node after the named imports and ends at the last child, so it
    // covers the from clause and any semicolon.
    PsiElement fromPartStartRange = importsNode.getTreeNext().getPsi();
    assert fromPartStartRange != null : newText;
    PsiElement fromPartEndRange = declaration.getLastChild();
    PsiElement errorElement = errorCandidate;
    WriteCommandAction
      .writeCommandAction(project, originalDeclaration.getContainingFile())
      .withName("Complete import name")
      .run(() -> {
        if (!hasCloseBrace) {
          assert closeBrace != null;
          originalNamedImports.addChild(closeBrace);
        }

        originalDeclaration.addRangeAfter(fromPartStartRange, fromPartEndRange, anchor);


        // Deleted last, once the grafted brace and from clause make the declaration complete.
        errorElement.delete();
      });
    return true;
  }

  public static boolean insertFromClause(@NotNull ES6ImportExportDeclarationPart toComplete,
                                         @NotNull ES6ImportExportDeclaration originalDeclaration,
                                         @NotNull String quotedRefText) {

    // An imported binding is completed by replacing the declaration; any other part is handled as
    // a named-imports specifier.
    if (toComplete instanceof ES6ImportedBinding) {
      return insertFromClauseForBinding(originalDeclaration, quotedRefText);
    }

    return importFromClauseForSpecifier(originalDeclaration, quotedRefText);
  }

  @Nullable
  private static ES6ImportDeclaration createImportByText(Project project, @NotNull ES6ImportExportDeclaration originalDeclaration, String newText) {
    PsiFileFactory psiFileFactory = PsiFileFactory.getInstance(project);
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(originalDeclaration);
    if (dialect == null) return null;
    PsiFile dummy = psiFileFactory.createFileFromText("dummy", dialect, newText);
    // Requires the first child to be an import declaration and at most one child, so trailing
    // content in newText is rejected.
    if (dummy.getFirstChild() instanceof ES6ImportDeclaration && dummy.getChildren().length <= 1) {
      return (ES6ImportDeclaration)dummy.getFirstChild();
    }

    Logger.getInstance(ES6CreateImportUtil.class).error("Incorrect new import text", new Attachment("newText.txt", newText));
    return null;
  }

  @Nullable
  public static JSModuleNameInfo getExactExternalFileModuleName(@NotNull final PsiElement place, @NotNull final VirtualFile dstFile) {
    // Only direct module names are considered and nothing is excluded; the first name the search
    // processor accepts is kept in ref.
    final JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(new JSImportPathConfigurationImpl(place, dstFile));

    final Ref<JSModuleNameInfo> ref = Ref.create();
    final Processor<JSModuleNameInfo> processor =
      JSImportPathBuilder.createSearchProcessor(ref, ArrayUtilRt.EMPTY_STRING_ARRAY, dstFile);
    builder.processDirectModuleNames(false, processor);

    return ref.get();
  }

  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@NotNull final JSElement elementToImport, @NotNull PsiElement place,
                                                           boolean useExistingImports) {
    // The original file is used because elementToImport may sit in a copy without a real virtual
    // file.
    PsiFile originalFile = elementToImport.getContainingFile().getOriginalFile();
    return getExternalFileModuleName(elementToImport, originalFile.getVirtualFile(), place, useExistingImports);
  }

  @Nullable
  public static JSModuleNameInfo getExternalFileModuleName(@Nullable PsiElement elementToImport,
                                                           @NotNull VirtualFile dstFile,
                                                           @NotNull PsiElement place,
                                                           boolean useExistingImports) {
    final JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(
      new JSImportPathConfigurationImpl(place, elementToImport, dstFile, useExistingImports));
    return getExternalFileModuleName(builder);
  }

  public static JSModuleNameInfo getExternalFileModuleName(@NotNull final JSImportPathBuilder builder) {
    final Ref<JSModuleNameInfo> ref = Ref.create();
    // Module names listed in the code style's blacklist of imports are excluded; the result is
    // null when no name is accepted.
    String[] excludedNames = JSCodeStyleSettings.getSettings(builder.myPlace).getBlacklistImports();
    builder.processModuleNames(JSImportPathBuilder.createSearchProcessor(ref, excludedNames, builder.myPlaceFile));
    return ref.get();
  }

  public static void addRequiredImports(@NotNull ES6ReferenceExpressionsInfo info, @NotNull PsiElement destinationModule) {
    // A single info with nothing excluded by the filter.
    addRequiredImports(Collections.singletonList(info), Conditions.alwaysFalse(), destinationModule);
  }

  public static void addRequiredImports(@NotNull Collection<? extends ES6ReferenceExpressionsInfo> infos, @NotNull Condition<? super PsiElement> excludedFilter, @NotNull PsiElement destinationModule) {
    // Collects referenced imports whose target module differs from destinationModule, so no module
    // imports from itself.
    List<Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>> imports =
    infos.stream()
      .flatMap(i -> i.getReferencedImports().entrySet().stream())
      .filter((pair) -> {
        PsiElement toImport = pair.getValue();
        PsiElement targetModule = ES6PsiUtil.findExternalModule(toImport, false);
        return !destinationModule.isEquivalentTo(targetModule);
      })
      .map(entry -> Pair.create(entry.getKey(), entry.getValue())).collect(Collectors.toList());
    addRequiredImports(destinationModule, imports);

    // Exported local elements not rejected by excludedFilter are imported one by one under their
    // own names after the batch above.
    List<PsiElement> elements = infos.stream().flatMap(info -> info.getExportedLocalReferencedElements().stream()).filter(e -> !excludedFilter.value(e)).collect(Collectors.toList());
    for (PsiElement element : elements) {
      if (element instanceof JSQualifiedNamedElement) {
        insertImport(destinationModule, (JSQualifiedNamedElement)element, ((JSQualifiedNamedElement)element).getName());
      }
    }
  }

  public static void addRequiredImports(@NotNull PsiElement destinationModule,
                                        @NotNull Collection<? extends Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>> imports) {
    // Unlike insertPsiElementToScope, this path needs write access already, since each import is
    // added in place.
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    for (Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> entry : imports) {
      ES6ImportPsiUtil.CreateImportExportInfo createInfo = entry.getFirst();
      PsiElement element = entry.getSecond();

      PsiElement module = ES6PsiUtil.findExternalModule(element, false);
      // Targets in TypeScript modules go through the TypeScript executor, which can reuse an
      // existing import; all others use the JS insertion.
      if (module instanceof TypeScriptModule) {
        String exportedName = createInfo.getExportedName();
        String importedName = createInfo.getImportedName();

        // Each missing name falls back to the other: exported null and imported "x" gives "x" for
        // both; the import is skipped when both are null or the module has no external module
        // text.
        String actualExportedName = ObjectUtils.coalesce(exportedName, importedName);
        String actualImportedName = ObjectUtils.coalesce(importedName, exportedName);
        String externalModuleText = ((TypeScriptModule)module).getExternalModuleText();

        if (externalModuleText != null && actualExportedName != null) {
          new TypeScriptAddImportExecutor(actualImportedName, null, destinationModule)
            .createImportOrUseExisting(actualExportedName, module, externalModuleText, createInfo.getImportType());
        }
      }
      else {
        ES6ImportPsiUtil.insertJSImport(destinationModule, createInfo, element, null);
      }
    }
  }

  /**
   * Runs only the first registered optimizer that supports the file; ES6ImportOptimizer is the
   * fallback when none does.
   */
  public static void optimizeImports(@NotNull PsiElement toOptimize) {
    final PsiFile file = toOptimize.getContainingFile();
    Set<ImportOptimizer> optimizers = LanguageImportStatements.INSTANCE.forFile(file);
    for (ImportOptimizer optimizer : optimizers) {
      if (optimizer.supports(file)) {
        optimizer.processFile(file).run();
        return;
      }
    }

    new ES6ImportOptimizer().processFile(file).run();
  }

  public static boolean isAcceptableExportSpecifier(@NotNull ES6ExportSpecifier specifier) {
    // A specifier without a declaration is rejected, while an aliased specifier is always
    // accepted.
    ES6ExportDeclaration declaration = specifier.getDeclaration();
    if (declaration == null) return false;
    if (specifier.getAlias() != null) return true;
    PsiElement context = declaration.getContext();
    if (!(context instanceof PsiFile)) return true;
    final VirtualFile vFile = ((PsiFile)context).getVirtualFile();
    // Re-exports from index files or probable library files are rejected; other exports, and
    // exports not directly in a file, are accepted.
    if (declaration.isReExport()) {
      return !isIndexFile(context) && !JSLibraryUtil.isProbableLibraryFile(vFile);
    }
    return true;
  }

  private static boolean isIndexFile(@Nullable PsiElement element) {
    if (!(element instanceof PsiFile)) return false;
    return ((PsiFile)element).getName().startsWith(INDEX_WITH_DOT);
  }

  @NotNull
  public static String convertScopedTypesName(@NotNull String name) {
    // Turns "babel__core" into "@babel/core"; a name without "__", or starting with it, is
    // returned unchanged.
    final int separatorIndex = name.indexOf("__");
    if (separatorIndex <= 0) return name;

    String scope = name.substring(0, separatorIndex);
    // Only the first "__" splits, so "a__b__c" becomes "@a/b__c", and a name ending in "__" is
    // returned unchanged because its module part is empty.
    String module = name.substring(separatorIndex + 2);

    if (scope.isEmpty() || module.isEmpty()) return name;
    return "@" + scope + "/" + module;
  }
}
