/*
 * Builds a module dependency graph over the JavaScript, HTML, Vue and CSS files of a search scope
 * and turns it into diagram nodes and edges. calculate walks every indexable file in the scope
 * inside a smart-mode read action. It records ES6 imports, require and define calls, HTML and CSS
 * includes, and links reported by connection-provider extensions, each as an ImportedData on the
 * ES6ModuleDataNode of the importing file. Targets that resolve to a file share that file's node
 * in one map, and unresolved targets get nodes in a second map keyed by their text.
 * getNodesAndEdges reads both maps, so it returns an empty pair unless calculate has already
 * filled them.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.frameworks.amd.JSAmdUtil;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.library.JSLibReferenceResolver;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.linter.JSLinterUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.impl.include.FileIncludeManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.xml.util.HtmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModuleDependencyData {

  @NotNull private final Project myProject;
  @NotNull private final GlobalSearchScope myScope;
  /**
   * One node per file, created on demand by getNode and keyed by the VirtualFile of whatever
   * element was passed in, so both importing files and resolved import targets end up here.
   */
  @NotNull private final Map<VirtualFile, ES6ModuleDataNode> myNodes;
  /**
   * Nodes for targets that could not be resolved, keyed by the trimmed and unquoted specifier
   * text, so 'lodash' and lodash written in different files share one node.
   */
  @NotNull private final Map<String, ES6ModuleDataNode> myNotResolvedNodes;
  /**
   * Every recorded source and target element is stored as a smart pointer from this manager, and
   * getNodesAndEdges later dereferences those pointers instead of raw PSI.
   */
  @NotNull private final SmartPointerManager mySpm;

  public JSModuleDependencyData(@NotNull Project project, @NotNull GlobalSearchScope scope) {
    myProject = project;
    myScope = scope;
    mySpm = SmartPointerManager.getInstance(myProject);
    myNodes = new HashMap<>();
    myNotResolvedNodes = new HashMap<>();
  }

  public void calculate() {
    List<JSModuleConnectionProvider> extensions = JSModuleConnectionProvider.EXTENSION_POINT_NAME.getExtensionList();
    final PsiManager psiManager = PsiManager.getInstance(myProject);
    // Resolving references and iterating the file index both need indexes, so all work runs as a
    // read action once the project is out of dumb mode.
    DumbService.getInstance(myProject).runReadActionInSmartMode(
      () -> {
        final ContentIterator contentIterator = fileOrDir -> {
          // Directories and files outside the scope are skipped, and the iterator always returns
          // true so the walk never stops early.
          if (myScope.contains(fileOrDir) && !fileOrDir.isDirectory()) {

            final PsiFile psiFile = psiManager.findFile(fileOrDir);
            if (psiFile == null) return true;

            setProgressText(psiFile);

            // Files whose language is JavaScript or a dialect of it are scanned whole for ES6
            // imports and require and define calls.
            if (fileOrDir.getFileType() instanceof LanguageFileType &&
                ((LanguageFileType)fileOrDir.getFileType()).getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) {
                jsDetection(psiFile);
            } else if (psiFile.getViewProvider().getLanguages().contains(HTMLLanguage.INSTANCE) ||
                       JSLinterUtil.isVueFile(psiFile)
            ) {

                // In HTML or Vue files each embedded script block is scanned on its own; getNode
                // maps every block back to the node of the enclosing file.
                final Collection<JSEmbeddedContent> embeddedContents = PsiTreeUtil.findChildrenOfType(psiFile, JSEmbeddedContent.class);
                if (!embeddedContents.isEmpty()) {
                  for (JSEmbeddedContent content : embeddedContents) {
                      jsDetection(content);
                  }
                }

                // The HTML view of the file is preferred, so processHtmlIncludes (the XmlFile
                // branch) handles script and link paths; without an HTML view the file itself is
                // passed.
                includedFilesDetection(ObjectUtils.notNull(psiFile.getViewProvider().getPsi(HTMLLanguage.INSTANCE)
                  , psiFile));
            } else {
              // CSS files take part only through the include index of FileIncludeManager.
              if (CssFileType.INSTANCE.equals(fileOrDir.getFileType()))
                includedFilesDetection(psiFile);
            }

            // Connection providers run for every file in scope, including files that matched none
            // of the branches above.
            for (JSModuleConnectionProvider extension : extensions) {
              final List<JSModuleConnectionProvider.Link> dependencies = extension.getDependencies(psiFile);
              if (dependencies != null)
                for (JSModuleConnectionProvider.Link dependency : dependencies) {
                  final ES6ModuleDataNode file = getNode(psiFile);
                  ES6ModuleDataNode target = getNode(dependency.getTarget().getElement());
                  final ImportedData importedData =
                    new ImportedData(dependency.getSourceName(), dependency.getTargetName(), dependency.getTarget(), target);
                  // Provider and icon are kept so getNodesAndEdges can name and color the edge and
                  // mark the detail items with the icon.
                  importedData.setProvider(extension);
                  importedData.setIcon(dependency.getIcon());
                  file.dependsOn(dependency.getSource(), importedData);
                }
            }
          }
          return true;
        };

        FileBasedIndex.getInstance()
          .iterateIndexableFiles(contentIterator, myProject, ProgressManager.getInstance().getProgressIndicator());

        // getNode also creates nodes for import targets that lie outside the scope, so only nodes
        // whose file is inside are flagged; the flag reaches the diagram item through setInScope.
        myNodes.forEach((key, value) -> {
          if (myScope.contains(key)) {
            // mark nodes whose files lie inside the scope
            value.inScope();
          }
        });
      });
  }

  private static void setProgressText(final @NotNull PsiFile psiFile) {
    final ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
    if (pi != null) {
      // The parent directory path is added when there is one, giving text such as Processing
      // app.js (/project/src).
      pi.setText("Processing " + psiFile.getName() +
                 (psiFile.getParent() == null ? "" : " (" + psiFile.getParent().getVirtualFile().getPath() + ")"));
    }
  }

  /**
   * Adds include edges for one file: HTML-based XmlFile instances go through path attributes, and
   * all other files through the include index.
   */
  private void includedFilesDetection(@NotNull final PsiFile file) {
    if (file instanceof XmlFile) {
      processHtmlIncludes((XmlFile)file);
      return;
    }
    final VirtualFile[] files = FileIncludeManager.getManager(file.getProject()).getIncludedFiles(file.getVirtualFile(), true);
    final List<VirtualFile> filesList = new ArrayList<>(Arrays.asList(files));
    for (VirtualFile virtualFile : filesList) {
      PsiFile dependencyFile = file.getManager().findFile(virtualFile);
      // Included files without PSI are skipped and produce no edge.
      if (dependencyFile == null) continue;
      final ES6ModuleDataNode node = getNode(file);
      final ES6ModuleDataNode target = getNode(dependencyFile);
      fileInclusion(file, dependencyFile, node, target);
    }
  }

  /**
   * Records a physical inclusion: with no dependency file the label falls back to the target
   * node's name and no member pointer is stored. setLogicalImport(false) keeps getNodesAndEdges
   * from adding a source-side detail item for it.
   */
  private void fileInclusion(@NotNull PsiFile file,
                             @Nullable PsiFile dependencyFile,
                             @NotNull ES6ModuleDataNode node,
                             @NotNull ES6ModuleDataNode target) {
    String name = dependencyFile == null ? target.getName() : dependencyFile.getName();
    ImportedData referenced = new ImportedData(name, name, dependencyFile == null ? null : mySpm.createSmartPsiElementPointer(dependencyFile),
                                               target).setLogicalImport(false);
    node.dependsOn(mySpm.createSmartPsiElementPointer(file), referenced);
  }

  /**
   * Each non-blank include path is tried first as an absolute path and then relative to the HTML
   * file's directory. Failing both, it is tried as a library reference, and otherwise it becomes
   * an unresolved node named by the path.
   */
  private void processHtmlIncludes(@NotNull final XmlFile psiFile) {
    final LocalFileSystem lfs = LocalFileSystem.getInstance();
    List<XmlAttributeValue> elements = HtmlUtil.getIncludedPathsElements(psiFile);
    elements.stream().filter(el -> el != null && !StringUtil.isEmptyOrSpaces(el.getValue())).forEach(el -> {
      String path = el.getValue();
      VirtualFile virtualFile = lfs.findFileByPath(path);
      if (virtualFile == null) {
        // For example, js/app.js inside /site/index.html is looked up as /site/js/app.js.
        File relativeFoundFile = new File(new File(psiFile.getVirtualFile().getParent().getPath()), path);
        virtualFile = lfs.findFileByIoFile(relativeFoundFile);
      }
      final ES6ModuleDataNode node = getNode(psiFile);
      final PsiFile targetFile = virtualFile == null ? null : psiFile.getManager().findFile(virtualFile);
      if (targetFile != null) {
        final ES6ModuleDataNode target = getNode(targetFile);
        fileInclusion(psiFile, targetFile, node, target);
      } else {
        final PsiReference libReference = JSLibReferenceResolver.getLibReference(el);
        if (libReference != null) {
          final PsiElement resolve = libReference.resolve();
          if (resolve != null && resolve.isValid()) {
            final ES6ModuleDataNode target = getNode(resolve);
            // The library target node is renamed to the raw path, so a path starting with an http
            // protocol stays the diagram label in getNodesAndEdges.
            target.setName(path);
            final ImportedData referenced =
              new ImportedData(path, path, mySpm.createSmartPsiElementPointer(resolve), target).setLogicalImport(false);
            node.dependsOn(mySpm.createSmartPsiElementPointer(psiFile), referenced);
            // Returning here only ends handling of this attribute value; the stream goes on with
            // the next one.
            return;
          }
        }

        // do not resolve - fictive
        fileInclusion(psiFile, null, node, getFictiveNode(path));
      }
    });
  }

  /**
   * ES6 import scanning depends on the context being ES6-compatible, while require and define
   * calls are scanned in every case.
   */
  private void jsDetection(final PsiElement context) {
    if (ES6CoolRefactoring.isEs6Compatible(context)) {
      es6Detection(context);
    }

    requireAndDefineArgumentDetection(context);
  }

  /**
   * Only a valid PsiFile counts as a resolved require target; a null reference, a resolve to any
   * other element or an invalid file yields null, and the caller then uses an unresolved node.
   */
  @Nullable
  private static PsiFile findRequireFile(PsiReference requireReference) {
    if (requireReference == null) return null;
    final PsiElement requireResolve = requireReference.resolve();
    if (requireResolve instanceof PsiFile && requireResolve.isValid()) {
      return (PsiFile)requireResolve;
    }
    return null;
  }

  private void requireAndDefineArgumentDetection(final PsiElement context) {
    final Collection<JSCallExpression> expressions = PsiTreeUtil.findChildrenOfType(context, JSCallExpression.class);
    for (JSCallExpression expression : expressions) {
      // A call recognized as require is never also handled as define.
      if (expression.isRequireCall()) {
        processRequireCall(context, expression);
        continue;
      }
      if (expression.isDefineCall()) {
        processAmdCall(context, expression);
      }
    }
  }

  /**
   * Handles define calls: argument shapes that the AMD checker rejects are ignored, and only
   * entries of the dependency array are used. Each entry with a reference becomes an edge from the
   * context's file to the resolved file, or else to an unresolved node named by the unquoted
   * reference text.
   */
  private void processAmdCall(final PsiElement context, final JSCallExpression expression) {
    final JSAmdUtil.AmdLoaderCallParametersChecker checker = new JSAmdUtil.AmdLoaderCallParametersChecker(expression.getArguments());
    if (!checker.isCorrect()) return;
    final JSArrayLiteralExpression array = checker.getArray();
    if (array != null) {
      for (JSExpression ref : array.getExpressions()) {
        PsiReference reference = findReference(context, ref);
        if (reference != null) {
          PsiElement amdResolve = reference.resolve();
          final ES6ModuleDataNode node = getNode(context);
          String amdFileName;
          ES6ModuleDataNode amdTarget;
          if (amdResolve instanceof PsiFile && amdResolve.isValid()) {
            amdTarget = getNode(amdResolve);
            amdFileName = ((PsiFile)amdResolve).getName();
          } else {
            final String text = StringUtil.unquoteString(reference.getCanonicalText());
            amdTarget = getFictiveNode(text);
            amdFileName = text;
          }

          ImportedData importedData =
            new ImportedData(amdFileName, amdFileName, amdResolve == null ? null : mySpm.createSmartPsiElementPointer(amdResolve),
                             amdTarget);
          node.dependsOn(mySpm.createSmartPsiElementPointer(context), importedData);
        }
      }
    }
  }

  /**
   * Handles require calls with exactly one argument. The source name is the enclosing variable's
   * name when there is one, so const fs = require('fs') yields fs, otherwise the target file name
   * or member path.
   */
  private void processRequireCall(final PsiElement context, JSCallExpression expression) {
    PsiReference requireReference = getRequireReference(context, expression);
    if (requireReference == null) return;

    final ES6ModuleDataNode node = getNode(context);
    final PsiFile requirePsiFile = findRequireFile(requireReference);
    ES6ModuleDataNode target;
    String targetFileName;
    if (requirePsiFile == null) {
      String text = StringUtil.unquoteString(requireReference.getCanonicalText());
      target = getFictiveNode(text);
      targetFileName = text;
    } else {
      target = getNode(requirePsiFile);
      targetFileName = requirePsiFile.getName();
    }

    final JSVariable variable =
      PsiTreeUtil.getParentOfType(expression, JSVariable.class);
    final String sourceName = variable == null ? null : variable.getName();

    // A member chain such as require('a').b.c is walked up through its parents: tail becomes [b,
    // c], current ends at the outermost reference, and the imported name is b.c.
    if (expression.getParent() instanceof JSReferenceExpression) {
      final List<String> tail = new ArrayList<>();
      JSReferenceExpression current = (JSReferenceExpression)expression.getParent();
      while (current != null){
        tail.add(current.getReferenceName());
        if (current.getParent() instanceof JSReferenceExpression) {
          current = (JSReferenceExpression) current.getParent();
        } else {
          break;
        }

      }
      PsiElement resolve = current.resolve();
      if (resolve == null) {
        // When the plain resolve fails, multiResolve picks a candidate from the required file or
        // its library folder.
        resolve = multiResolve(requirePsiFile, current);
      }
      final String name = StringUtil.join(tail, ".");
      ImportedData importedData = new ImportedData(sourceName == null ? name : sourceName, name, resolve == null ? null : mySpm.createSmartPsiElementPointer(resolve), target);
      node.dependsOn(mySpm.createSmartPsiElementPointer(current), importedData);
    } else {
      ImportedData importedData = new ImportedData(sourceName == null ? targetFileName : sourceName, targetFileName, requirePsiFile == null ? null : mySpm.createSmartPsiElementPointer(requirePsiFile), target);
      // The edge source is the declaring variable when present, else the call itself.
      node.dependsOn(mySpm.createSmartPsiElementPointer(variable != null ? variable : expression), importedData);
    }
  }

  /**
   * Chooses among several resolve results: first a valid result inside the required file, then one
   * anywhere under the library folder that holds that file. It returns null when none match, when
   * requireResolve is null, or when that file lies in no library folder.
   */
  private static PsiElement multiResolve(@Nullable PsiFile requireResolve,
                                         @NotNull JSReferenceExpression current) {
    final ResolveResult[] results = current.multiResolve(false);
    for (ResolveResult result : results) {
      if (result.isValidResult() && result.getElement() != null && result.getElement().getContainingFile().equals(requireResolve)) {
        return result.getElement();
      }
    }
    if (requireResolve != null) {
      final VirtualFile folder = JSLibraryUtil.getLibraryFolder(requireResolve.getVirtualFile());
      if (folder == null) {
        return null;
      }
      for (ResolveResult result : results) {
        if (result.isValidResult() && result.getElement() != null &&
            VfsUtilCore.isAncestor(folder, result.getElement().getContainingFile().getVirtualFile(), false)) {
          return result.getElement();
        }
      }
    }
    return null;
  }

  /**
   * Calls with zero arguments or more than one yield no reference, so require('a', b) is ignored.
   */
  private static PsiReference getRequireReference(@NotNull PsiElement context, @NotNull JSCallExpression expression) {
    JSExpression[] arguments = expression.getArguments();
    if (arguments.length == 1) {
      JSExpression argument = arguments[0];
      return findReference(context, argument);
    }
    return null;
  }

  private static PsiReference findReference(PsiElement context, JSExpression argument) {
    // The reference is looked up at the last character of the argument, inside the closing quote;
    // for a literal 'x' spanning offsets 10 to 13 that is offset 12. An empty range falls back to
    // its start offset.
    final int offset = argument.getTextRange().isEmpty() ? argument.getTextRange().getStartOffset() : argument.getTextRange().getEndOffset()-1;
    return context.findReferenceAt(offset);
  }

  /**
   * Records ES6 import declarations: a bare import links to the imported file, named specifiers
   * link to the resolved member, and default or namespace bindings link to the files their
   * referenced elements live in.
   */
  private void es6Detection(final PsiElement context) {
    final Collection<ES6ImportDeclaration> declarations = PsiTreeUtil.findChildrenOfType(context, ES6ImportDeclaration.class);
    for (ES6ImportDeclaration declaration : declarations) {
      final ES6FromClause fromClause = declaration.getFromClause();
      if (fromClause == null) {
        // import without a from clause, e.g. import 'es6file'
        boolean registered = false;
        // The first reference that resolves to a valid file wins; later references of the same
        // declaration are not examined.
        for (PsiReference reference : declaration.getReferences()) {
          final PsiElement resolve = reference.resolve();
          if (resolve != null && resolve.isValid() && resolve instanceof PsiFile) {

            final PsiFile targetFile = (PsiFile) resolve;
            final ES6ModuleDataNode target = getNode(targetFile);

            final ES6ModuleDataNode file = getNode(context);
            file.dependsOn(mySpm.createSmartPsiElementPointer(declaration), new ImportedData(targetFile.getName(), targetFile.getName(), mySpm.createSmartPsiElementPointer(resolve), target));
            registered = true;
            break;
          }
        }
        // If none resolved to a file, the declaration's own reference text, unquoted, names an
        // unresolved target node.
        if (!registered && declaration.getReference() != null) {
          final String text = StringUtil.unquoteString(declaration.getReference().getCanonicalText());
          getNode(context).dependsOn(mySpm.createSmartPsiElementPointer(declaration), new ImportedData(text, text, null, getFictiveNode(text)));
        }
        continue;
      }
      final Collection<PsiElement> items = fromClause.resolveReferencedElements();
      // The from clause counts as resolved only when it yields exactly one element; zero or
      // several leave fromFile null.
      final PsiElement fromReference = items.size() == 1 ? ContainerUtil.getFirstItem(items) : null;
      final PsiFile fromFile = fromReference == null ? null : fromReference instanceof PsiFile ? (PsiFile) fromReference : fromReference.getContainingFile();

      final ES6ImportedBinding[] bindings = declaration.getImportedBindings();
      final ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();

      for (ES6ImportSpecifier specifier : specifiers) {
        final PsiReference reference = specifier.getReference();

        if (reference instanceof PsiElement) {
          final PsiElement resolve = reference.resolve();

          // A specifier is treated as unresolved when it does not resolve to a valid named
          // element; then no member pointer is stored and the written name is used.
          final boolean resolveInvalid = !(resolve instanceof JSNamedElement) || !resolve.isValid();
          final ES6ModuleDataNode node = getNode(context);
          // An unresolved node is used only if both the specifier and the from clause failed;
          // otherwise the target is the file holding the resolved element, or the from file.
          final ES6ModuleDataNode target = resolveInvalid && fromFile == null ? getFictiveNode(fromClause.getReferenceText()) : getNode(resolve != null ? resolve.getContainingFile() : fromFile);

          // For import {a as b} the source name is b, while the target name is a or the resolved
          // element's own name.
          final String name = specifier.getAlias() != null ? specifier.getAlias().getName() : specifier.getReferenceName();

          assert name != null;
          String targetName = resolveInvalid ? StringUtil.unquoteString(StringUtil.notNullize(specifier.getReferenceName())) : StringUtil.notNullize(((JSNamedElement)resolve).getName());
          final ImportedData importedData = new ImportedData(name, targetName, resolveInvalid ? null : mySpm.createSmartPsiElementPointer(resolve), target);
          node.dependsOn(mySpm.createSmartPsiElementPointer(specifier), importedData);
        }
      }
      // Default and namespace bindings carry no member pointer; their target name is a file name
      // or the target node's name, which getNodesAndEdges compares when deciding on detail items.
      for (ES6ImportedBinding binding : bindings) {
        if (binding.getName() != null) {
          final ES6ModuleDataNode node = getNode(context);
          final Collection<PsiElement> referencedElements = binding.findReferencedElements();
          if (!referencedElements.isEmpty()) {
            for (PsiElement element : referencedElements) {
              final PsiFile file = element instanceof PsiFile ? (PsiFile) element : element.getContainingFile();
              if (file == null) continue;
              final ES6ModuleDataNode target = getNode(file);
              node.dependsOn(mySpm.createSmartPsiElementPointer(binding), new ImportedData(binding.getName(), file.getName(), null, target));
            }
          } else {
            // With nothing referenced, the binding falls back to the from file or an unresolved
            // node named by the from text.
            final ES6ModuleDataNode target = fromFile == null ? getFictiveNode(fromClause.getReferenceText()) : getNode(fromFile);
            node.dependsOn(mySpm.createSmartPsiElementPointer(binding), new ImportedData(binding.getName(), target.getName(), null, target));
          }
        }
      }
    }
  }

  /**
   * Builds UI nodes first, resolved files sorted by file name and then unresolved names sorted
   * alphabetically, and edges second, since edges look nodes up by file or name. Edges that
   * compare equal are merged, so links and detail items collect on one edge per pair.
   */
  public Pair<List<JSStructuralUiNode>, List<JSStructuralUiEdge>> getNodesAndEdges(@NotNull final JSModulesDiagramProvider provider) {
    if (myNodes.isEmpty() && myNotResolvedNodes.isEmpty()) {
      return Pair.create(Collections.emptyList(), Collections.emptyList());
    }
    final List<VirtualFile> files = new ArrayList<>(myNodes.keySet());
    Collections.sort(files, Comparator.comparing(VirtualFile::getName));

    final SmartPointerManager spm = SmartPointerManager.getInstance(myProject);
    final Map<PsiElement, JSStructuralUiNode> createdNodes = new HashMap<>();
    final List<JSStructuralUiNode> nodes = new ArrayList<>();
    final Map<JSStructuralUiEdge, JSStructuralUiEdge> edges = new HashMap<>();
    for (VirtualFile file : files) {
      final ES6ModuleDataNode node = myNodes.get(file);
      // Every node in myNodes was made by getNode with a file pointer, so only its PSI can be
      // missing.
      assert node.getFilePointer() != null;
      final PsiFile psiFile = node.getFilePointer().getContainingFile();
      // Files whose PSI is gone get no UI node, and edges into them are dropped below because the
      // lookup returns null.
      if (psiFile == null) continue;

      // Names set from http paths in processHtmlIncludes are shown whole; all others show the
      // file-name part.
      String name = JSModulesDiagramUtils.startsWithHttpProtocol(node.getName()) ? node.getName() : JSModulesDiagramUtils.getFileNamePart(psiFile);
      JSStructuralDiagramItem item = new JSStructuralDiagramItem(spm.createSmartPsiElementPointer(psiFile), name, true).setInScope(node.isInScope());
      JSStructuralUiNode uiNode = new JSStructuralUiNode(item, provider);
      nodes.add(uiNode);
      createdNodes.put(psiFile, uiNode);
    }
    final List<String> notResolved = new ArrayList<>(myNotResolvedNodes.keySet());
    Collections.sort(notResolved, Comparator.comparing(String::toString));
    final Map<String, JSStructuralUiNode> createdNotResolvedNodes = new HashMap<>();
    for (String name : notResolved) {
      JSStructuralDiagramItem item = new JSStructuralDiagramItem(null, name, true);
      JSStructuralUiNode uiNode = new JSStructuralUiNode(item, provider);
      nodes.add(uiNode);
      createdNotResolvedNodes.put(name, uiNode);
    }
    for (VirtualFile file : files) {
      final ES6ModuleDataNode node = myNodes.get(file);
      assert node.getFilePointer() != null;

      final PsiFile psiFile = node.getFilePointer().getContainingFile();
      if (psiFile == null) continue;

      for (Map.Entry<SmartPsiElementPointer<PsiElement>, Collection<ImportedData>> entry : node.getDependsMap().entrySet()) {
        // Source pointers may point to script blocks, specifiers or calls, so the source UI node
        // is found through the containing file.
        final PsiFile sourceFile = entry.getKey().getContainingFile();

        final JSStructuralUiNode source = createdNodes.get(sourceFile);

        if (source == null) continue;

        for (ImportedData importedData : entry.getValue()) {
          final ES6ModuleDataNode targetNode = importedData.getTargetNode();
          // Resolved targets are found by their file, unresolved ones by node name in the second
          // map.
          final JSStructuralUiNode target = targetNode.getFilePointer() != null
                                            ? createdNodes.get(targetNode.getFilePointer().getContainingFile())
                                            : createdNotResolvedNodes.get(targetNode.getName());
          if (target == null) continue;

          JSStructuralUiEdge edge = new JSStructuralUiEdge(source, target);
          Icon icon = null;
          if (importedData.getProvider() != null) {
            edge.setProviderName(importedData.getProvider().getName());
            edge.setColor(importedData.getProvider().getEdgeColor());
            icon = importedData.getIcon();
          }

          // A repeat of an equal edge reuses the stored instance, so the links and the color set
          // here only add to it.
          if (edges.containsKey(edge)) {
            edge = edges.get(edge);
          }
          else {
            edges.put(edge, edge);
          }

          final PsiElement element = importedData.getTargetMemberPointer() == null ? null : importedData.getTargetMemberPointer().getElement();
          // A target detail item is added when there is no member but the target name differs from
          // the node name, or when a valid member is not the target file itself. For example,
          // import {foo} from './a' resolving to function foo adds foo to a.js, while a require
          // resolving to the whole file adds nothing.
          if (element == null && !importedData.getTargetNode().getName().equals(importedData.getTargetName()) ||
              element != null &&
              element.isValid() &&
              (targetNode.getFilePointer() == null || !Comparing.equal(element, targetNode.getFilePointer().getElement()))
          ) {
            JSStructuralDiagramItem targetDetail = new JSStructuralDiagramItem(importedData.getTargetMemberPointer(), importedData.getTargetName(), false);
            if (icon != null) targetDetail.setIcon(icon);
            target.getIdentifyingElement().addImportedOrExported(targetDetail, true);
          }

          edge.links(importedData.getSourceName(), importedData.getTargetName());

          // Only logical imports add a source-side detail; file inclusions from fileInclusion are
          // marked non-logical and skip this.
          if (sourceFile != null && importedData.isLogicalImport()) {
            JSStructuralDiagramItem sourceDetail = new JSStructuralDiagramItem(entry.getKey(), importedData.getSourceName(), false);
            if (icon != null) sourceDetail.setIcon(icon);
            source.getIdentifyingElement().addImportedOrExported(sourceDetail, false);
          }
        }
      }
      // Details of every UI node are sorted again after each file's dependencies are added, so all
      // lists are ordered when the loop ends.
      for (JSStructuralUiNode uiNode : nodes) {
        uiNode.getIdentifyingElement().sortExported();
      }
    }

    return Pair.create(nodes, new ArrayList<>(edges.values()));
  }

  /**
   * Maps any element to the node of its containing file, creating it on first use, so repeated
   * calls for the same file return one shared instance.
   */
  private ES6ModuleDataNode getNode(final PsiElement context) {
    final PsiFile psiFile = context.getContainingFile();
    ES6ModuleDataNode node = myNodes.get(psiFile.getVirtualFile());
    if (node == null) {
      myNodes.put(psiFile.getVirtualFile(), node = new ES6ModuleDataNode(mySpm.createSmartPsiElementPointer(psiFile)));
    }
    return node;
  }

  private ES6ModuleDataNode getFictiveNode(final String fromText) {
    // Null text becomes empty and the rest is trimmed and unquoted, so " 'lodash' " and lodash
    // both map to the key lodash.
    String key = StringUtil.unquoteString(StringUtil.notNullize(fromText).trim());
    ES6ModuleDataNode node = myNotResolvedNodes.get(key);
    if (node == null) {
      myNotResolvedNodes.put(key, node = new ES6ModuleDataNode(key));
    }
    return node;
  }
}
