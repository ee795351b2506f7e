/*
 * Resolves and completes JavaScript module path strings on top of the generic file reference.
 * Inherited results are swapped for a preferred canonical file when the two differ. Directories
 * resolve to index files, or through a subclass-supplied npm search processor when they hold a
 * package.json. Completion turns node_modules packages into package lookup items. Binding to a new
 * target rewrites the path as relative or absolute, per code style, and trims an implicit
 * extension.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.reference.NodeFileModulePsiReferenceBase;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.SyntheticFileSystemItem;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelper;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.PsiFileSystemItemUtil;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.search.PsiFileSystemItemProcessor;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModuleReferenceBase extends JSFileReference {

  /**
   * Marker text looked for in the path string, so that only the part typed before it is compared
   * with candidate names in fixLookupItemWithRelativePath.
   */
  private static final String DUMMY_PREFIX = "IntellijIdeaRulezzz";

  public JSModuleReferenceBase(final String value, final int startInElement, final TextRange textRange, @NotNull final FileReferenceSet fileReferenceSet) {
    super(value, startInElement, textRange, fileReferenceSet);
  }

  public JSModuleReferenceBase(final String value, final int startInElement, final TextRange textRange,
                               @NotNull final FileReferenceSet fileReferenceSet, final String[] implicitExtensions) {
    super(value, startInElement, textRange, fileReferenceSet, implicitExtensions);
  }

  /**
   * Rewrites the inherited results in place. A JSFile result whose virtual file differs from
   * getCanonicalPreferredFile is replaced by the PSI for the preferred file. Results that are not
   * JS files, have no virtual file, or whose preferred PSI is not found are kept.
   */
  @Override
  @NotNull
  protected ResolveResult[] innerResolve(boolean caseSensitive, @NotNull PsiFile containingFile) {
    ResolveResult[] results = super.innerResolve(caseSensitive, containingFile);
    for (int i = 0; i < results.length; i++) {
      JSFile file = ObjectUtils.tryCast(results[i].getElement(), JSFile.class);
      VirtualFile vFile = file != null ? file.getVirtualFile() : null;
      if (vFile != null) {
        VirtualFile canonicalFile = getCanonicalPreferredFile(file.getProject(), vFile);
        if (!vFile.equals(canonicalFile)) {
          PsiManager psiManager = file.getManager();
          // The preferred target may be a directory, so it needs findDirectory rather than
          // findFile.
          PsiElement psi = canonicalFile.isDirectory() ? psiManager.findDirectory(canonicalFile) : psiManager.findFile(canonicalFile);
          if (psi != null) {
            results[i] = new PsiElementResolveResult(psi);
          }
        }
      }
    }
    return results;
  }

  /**
   * A directory whose parent is named node_modules becomes a package lookup item, with the
   * importing file as context. Any other candidate gets the generic JS module item.
   */
  @Override
  protected Object createLookupItem(final PsiElement candidate) {
    if (candidate instanceof PsiDirectory) {
      PsiDirectory directory = (PsiDirectory)candidate;
      PsiDirectory nodeModulesDir = directory.getParent();
      if (nodeModulesDir != null && "node_modules".equals(nodeModulesDir.getName())) {
        VirtualFile importPositionContext = PsiUtilCore.getVirtualFile(getElement());
        CompletionModuleInfo info =
          new CompletionModuleInfo(directory.getName(), directory.getVirtualFile(), ModuleType.NODE_MODULES_DIR);
        return NodeFileModulePsiReferenceBase.createLookupElement(importPositionContext, info, directory.getProject());
      }
    }

    return JSCompletionUtil.createLookupElementForJSModule(candidate, fixLookupItemWithRelativePath(candidate));
  }

  /**
   * True only if every check passes: a file system item, a reference in or directly under an ES6
   * import/export, a single-segment path not starting with '.', a name starting with the typed
   * text, the same directory as the edited file, and no absolute-path style. Typing 'ut' beside
   * 'utils.js' gives true; './ut' gives false.
   */
  private boolean fixLookupItemWithRelativePath(@Nullable PsiElement candidate) {
    if (!(candidate instanceof PsiFileSystemItem)) {
      return false;
    }

    PsiElement currentElement = getElement();
    if (!(currentElement instanceof ES6ImportExportDeclaration) &&
        !(currentElement.getParent() instanceof ES6ImportExportDeclaration)) {
      return false;
    }

    String name = ((PsiFileSystemItem)candidate).getName();

    FileReferenceSet fileReferenceSet = getFileReferenceSet();
    if (fileReferenceSet.getAllReferences().length != 1) {
      return false;
    }

    String referenceSetPathString = fileReferenceSet.getPathString();
    if (referenceSetPathString.startsWith(".")) {
      return false;
    }

    // Completion inserts a marker at the caret, so only the text typed before it is matched
    // against candidate names. A marker at index 0 leaves an empty path, which every name matches.
    int index = referenceSetPathString.indexOf(DUMMY_PREFIX);
    referenceSetPathString = index >= 0 ? referenceSetPathString.substring(0, index) : referenceSetPathString;
    if (!name.startsWith(referenceSetPathString)) {
      return false;
    }

    PsiElement element = getElement();
    // getOriginalFile maps a completion copy back to the real file, so its directory can equal the
    // candidate's parent.
    PsiDirectory elementDirectory = element.getContainingFile().getOriginalFile().getParent();

    return candidate.getParent() == elementDirectory && !JSCodeStyleSettings.isUseAbsolutePath(element);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element)
    throws IncorrectOperationException {
    PsiElement fromExtendedCompletion = processBindFromExtendedCompletion(element);
    if (fromExtendedCompletion != null) {
      return fromExtendedCompletion;
    }

    return super.bindToElement(element);
  }

  /**
   * Runs only when the path text equals the target file's name. With absolute paths, the text
   * comes from the default contexts. Otherwise, for a file, it is the path relative to the
   * containing file, with './' added unless it starts with '.'. For example, 'lib/a.js' becomes
   * './lib/a.js'. Null lets bindToElement fall back.
   */
  protected PsiElement processBindFromExtendedCompletion(@NotNull PsiElement element) {
    if (!isExtendedCompletion(element)) return null;
    PsiElement contextElement = getElement();
    if (JSCodeStyleSettings.isUseAbsolutePath(contextElement)) {
      // absolute path
      String newName = getPathFromDefaultContext(getFileReferenceSet(), element, false);
      if (newName != null) {
        return trimPathExtension(newName);
      }
    }
    else if (element instanceof PsiFile) {
      final PsiFile contextFile = contextElement.getContainingFile();
      String relativeName = PsiFileSystemItemUtil.findRelativePath(contextFile, (PsiFile)element);
      if (relativeName != null) {
        if (!relativeName.startsWith(".")) {
          relativeName = "./" + relativeName;
        }
        return trimPathExtension(relativeName);
      }
    }
    return null;
  }

  /**
   * Cuts a matching implicit extension off the end before renaming, so './lib/a.js' becomes
   * './lib/a' when '.js' matches; with no match the name is kept.
   */
  private PsiElement trimPathExtension(final String newName) {
    String[] implicitExtensions = getSortedByLengthImplicitExtensions();
    String suffix = findExtension(newName, implicitExtensions);
    String uriWithExtensionTrimmed = suffix != null ? newName.substring(0, newName.length() - suffix.length()) : newName;
    return rename(uriWithExtensionTrimmed);
  }

  private boolean isExtendedCompletion(@NotNull PsiElement element) {
    if (!(element instanceof PsiFile)) return false;

    PsiFile file = (PsiFile)element;

    final FileReferenceSet fileReferenceSet = getFileReferenceSet();
    String pathString = fileReferenceSet.getPathString();
    if (!StringUtil.equals(pathString, file.getName())) return false;

    FileType[] suitableFileTypes = fileReferenceSet.getSuitableFileTypes();
    // Suitable types are compared with FileType.EMPTY_ARRAY by identity, so only that shared array
    // means that any file type is accepted.
    return suitableFileTypes == FileType.EMPTY_ARRAY || ArrayUtil.contains(file.getFileType(), suitableFileTypes);
  }

  @Override
  protected void innerResolveInContext(@NotNull String text, @NotNull PsiFileSystemItem context, @NotNull Collection<ResolveResult> result, boolean caseSensitive) {
    super.innerResolveInContext(text, context, result, caseSensitive);
    // After normal resolution, a scoped segment may also resolve to a synthetic directory inside
    // @types.
    innerResolveScopedPackagesInsideTypesModule(text, context, result);
  }

  private void innerResolveScopedPackagesInsideTypesModule(@NotNull String text, @NotNull PsiFileSystemItem context,
                                                           @NotNull Collection<ResolveResult> result) {
    // Only a non-last segment starting with '@', looked up in a directory named '@types',
    // qualifies.
    if (!text.startsWith("@") || isLast() || !"@types".equals(context.getName())) return;
    result.add(new PsiElementResolveResult(createFakeScopeFileElement(text, context)));
  }

  @NotNull
  private SyntheticFileSystemItem createFakeScopeFileElement(@NotNull final String text, @NotNull final PsiFileSystemItem context) {
    // For text '@babel' the prefix is 'babel__', so a sibling 'babel__core' is listed as
    // sub-package 'core'.
    final String scopePrefix = text.substring(1) + "__";
    return new SyntheticFileSystemItem(getElement().getProject()) {
      @Override
      public PsiFileSystemItem getParent() {
        return context;
      }

      @Override
      public VirtualFile getVirtualFile() {
        return context.getVirtualFile();
      }

      @NotNull
      @Override
      public String getName() {
        return text;
      }

      // Walks the real @types children and passes on only prefixed ones; a
      // PsiFileSystemItemProcessor first filters by the stripped sub-package name. A false result
      // from the processor stops the walk.
      @Override
      public boolean processChildren(@NotNull final PsiElementProcessor<PsiFileSystemItem> processor) {
        PsiFileSystemItem parent = getParent();
        if (parent == null) {
          return true;
        }
        return parent.processChildren(child -> {
          PsiFileSystemItem el = child;
          String elName = el.getName();
          if (elName.startsWith(scopePrefix)) {
            String subPackageName = elName.substring(scopePrefix.length());
            if (processor instanceof PsiFileSystemItemProcessor) {
              if (((PsiFileSystemItemProcessor) processor).acceptItem(subPackageName, el.isDirectory())) {
                return processor.execute(el);
              }
              return true;
            } else {
              return processor.execute(el);
            }
          }
          return true;
        });
      }
    };
  }

  /**
   * Tries 'index' with each implicit extension in order. The list is created on the first hit, so
   * no hit gives an empty list. If the first hit's extension stops processing, a singleton is
   * returned at once; otherwise hits accumulate until a stopping extension is added.
   */
  @NotNull
  protected Collection<ResolveResult> getDirectIndexFiles(@NotNull VirtualFile vDir) {
    List<ResolveResult> result = null;
    for (String ext : getImplicitExtensions()) {
      VirtualFile file = vDir.findChild("index" + ext);
      if (file != null) {
        PsiFile psiFile = getElement().getManager().findFile(file);
        if (psiFile != null) {
          ResolveResult item = new PsiElementResolveResult(psiFile);
          if (result == null) {
            if (shouldStopImplicitExtensionProcessing(ext)) {
              return Collections.singletonList(item);
            }
            result = ContainerUtil.newSmartList();
          }
          result.add(item);

          if (shouldStopImplicitExtensionProcessing(ext)) {
            break;
          }
        }
      }
    }
    return result == null ? ContainerUtil.<ResolveResult>emptyList() : result;
  }

  @NotNull
  @Override
  protected Collection<ResolveResult> resolveDirectory(@NotNull PsiFileSystemItem directory) {
    VirtualFile vDir = directory.getVirtualFile();
    if (PackageJsonUtil.findChildPackageJsonFile(vDir) == null) {
      // Without package.json, the directory resolves to its index files; with one, npm package
      // resolution yields at most one element, or nothing if no processor is supplied.
      return getDirectIndexFiles(vDir);
    }
    NodeModuleDirectorySearchProcessor processor = getNodeModuleSearchProcessor();
    return processor == null ? ContainerUtil.emptyList() : ContainerUtil.createMaybeSingletonList(
      JSExactFileReference.resolveForNpmPackages(directory, processor));
  }

  @Nullable
  protected NodeModuleDirectorySearchProcessor getNodeModuleSearchProcessor() {
    // Null disables package.json resolution here; subclasses supply a processor.
    return null;
  }

  @NotNull
  @Override
  protected String fixLastNameForRename(@NotNull final String newElementName) {
    // With node resolution on and reference text not already ending in '/index', a trailing
    // '/index' is dropped, so 'lib/index' becomes 'lib'. An empty cut keeps the full result.
    String res = super.fixLastNameForRename(newElementName);
    String suffix = "/index";
    if (!getText().endsWith(suffix) && res.endsWith(suffix)) {
      PsiElement element = getElement();
      if (element.isValid() && JSCodeStyleSettings.isUseNodeResolution(element)) {
        String cutValue = res.substring(0, res.length() - suffix.length());
        return !cutValue.isEmpty() ? cutValue : res;
      }
    }
    return res;
  }

  /**
   * When the canonical file differs, project content wins first, canonical before the original.
   * Library roots are then checked in the same order. If neither is in a library, the canonical
   * file is returned.
   */
  @NotNull
  public static VirtualFile getCanonicalPreferredFile(@NotNull Project project, @NotNull VirtualFile file) {
    VirtualFile canonicalFile;
    if ((canonicalFile = file.getCanonicalFile()) != null && !canonicalFile.equals(file)) {
      ProjectFileIndex index = ProjectFileIndex.getInstance(project);
      if (index.isInContent(canonicalFile)) return canonicalFile;
      if (index.isInContent(file)) return file;
      if (index.isInLibrary(canonicalFile)) return canonicalFile;
      return index.isInLibrary(file) ? file : canonicalFile;
    }
    return file;
  }

  @Override
  protected Collection<PsiFileSystemItem> getContextsForBindToElement(VirtualFile curVFile, Project project, FileReferenceHelper helper) {
    // Only the reference set's default contexts are used; the current file and helper are ignored.
    return getFileReferenceSet().getDefaultContexts();
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element, final boolean absolute)
    throws IncorrectOperationException {
    // The path updater computes the new text first; the inherited binding runs only if it returns
    // null.
    final JSReferencePathUpdater referencePathUpdater = new JSReferencePathUpdater(this, element, absolute);
    final PsiElement result = referencePathUpdater.bind();
    return result != null ? result : super.bindToElement(element, absolute);
  }
}
