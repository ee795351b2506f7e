/*
 * Carries ES6/TypeScript imports along with copied code. On copy, collectTransferableData works
 * out, for each copied range, which imported symbols and exported local declarations the code
 * refers to. It records each one as an ImportedElement: a module path or module text plus import
 * info. These travel on the clipboard inside ES6ImportsTransferableData, tagged with a private
 * flavor. On paste, processTransferableData resolves each recorded element against the target file
 * and adds the missing imports in one write action. checkFile gates both the copy and the paste
 * side.
 */
package com.intellij.lang.ecmascript6.editor;

import com.intellij.codeInsight.daemon.impl.CollectHighlightsUtil;
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor;
import com.intellij.codeInsight.editorActions.TextBlockTransferableData;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.editing.JSStringLiteralCopyPasteProcessor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6CopyPasteProcessor extends CopyPastePostProcessor<ES6CopyPasteProcessor.ES6ImportsTransferableData> {
  /**
   * The same flavor instance is returned by getFlavor and tested in extractTransferableData, so
   * only data produced by this class is read back.
   */
  private static final DataFlavor ES6_IMPORTS_FLAVOR = new DataFlavor(ES6ImportsTransferableData.class,
                                                                      "es6 imports");

  @NotNull
  @Override
  public List<ES6ImportsTransferableData> collectTransferableData(@NotNull PsiFile file,
                                                                  @NotNull Editor editor,
                                                                  int[] startOffsets,
                                                                  int[] endOffsets) {
    // A file that fails the gate yields no clipboard data, so a later paste has nothing to
    // restore.
    if (!checkFile(file)) {
      return ContainerUtil.emptyList();
    }
    try {
      List<ES6ReferenceExpressionsInfo> referenceExpressions = new ArrayList<>();
      final Collection<TextRange> ranges = new ArrayList<>();
      // startOffsets and endOffsets are read as parallel arrays, one entry per caret or selection.
      for (int i = 0; i < startOffsets.length; ++i) {
        final TextRange textRange = new TextRange(startOffsets[i], endOffsets[i]);
        ranges.add(textRange);

        // Ranges with no common parent are skipped rather than aborting the whole copy.
        final PsiElement parent = CollectHighlightsUtil.findCommonParent(file, startOffsets[i], endOffsets[i]);
        if (parent == null) {
          continue;
        }
        // a selection touching an import declaration yields no data
        if (parent instanceof JSFile || parent instanceof JSEmbeddedContent) {
          // Only direct children of the file or embedded block are examined, and one hit drops the
          // data for every range of the copy.
          final PsiElement[] children = parent.getChildren();
          for (PsiElement child : children) {
            if (child.getTextRange().intersects(textRange) &&
                (child instanceof ES6ImportDeclaration || child instanceof ES6ImportExportDeclarationPart)) {
              return ContainerUtil.emptyList();
            }
          }
        }
        // One info object per range; it gathers the references found inside that range.
        referenceExpressions.add(ES6ReferenceExpressionsInfo.getInfo(parent, textRange));
      }

      // Empty here means no range had a common parent.
      if (referenceExpressions.isEmpty()) {
        return ContainerUtil.emptyList();
      }

      // All ranges are passed along, so a declaration copied in any range is not turned into an
      // import for a reference in another range.
      final Collection<ImportedElement> importedElementList = toImportedElements(referenceExpressions, ranges);
      return importedElementList.isEmpty() ? ContainerUtil.emptyList() : java.util.Collections
        .singletonList(new ES6ImportsTransferableData(new ArrayList<>(importedElementList)));
    }
    catch (Exception e) {
      // Any failure is logged and the copy goes ahead with no import data instead of being
      // blocked.
      LOGGER.error(e.getMessage(), e);
      return ContainerUtil.emptyList();
    }
  }

  /**
   * True only for a JS file with indexes ready, backed by the local file system, and in a dialect
   * with import declarations. The matching auto-import setting must also be on. The ECMA6 flag is
   * tested before the TypeScript flag, so its setting decides when both flags are set.
   */
  @Contract("null -> false")
  public boolean checkFile(@Nullable PsiFile file) {
    if (!(file instanceof JSFile)) return false;
    if (DumbService.isDumb(file.getProject())) return false;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null || !virtualFile.isInLocalFileSystem()) return false;
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder == null || !holder.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) {
      return false;
    }
    if (holder.isECMA6) {
      return JSApplicationSettings.getInstance().isUseJavaScriptAutoImport();
    }
    if (holder.isTypeScript) {
      return JSApplicationSettings.getInstance().isUseTypeScriptAutoImport();
    }
    return false;
  }

  /**
   * Gathers two kinds of entries: imports the copied code already uses, and locally exported
   * elements it references. The LinkedHashSet drops duplicates by ImportedElement.equals and keeps
   * first-seen order.
   */
  @NotNull
  private static Collection<ImportedElement> toImportedElements(@NotNull List<ES6ReferenceExpressionsInfo> expressions,
                                                                @NotNull Collection<TextRange> ranges) {
    final Set<ImportedElement> imports = new LinkedHashSet<>();
    for (ES6ReferenceExpressionsInfo expressionsInfo : expressions) {
      for (Map.Entry<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> entry : expressionsInfo.getReferencedImports().entrySet()) {
        PsiElement refElement = entry.getValue();
        // Prefers the enclosing external module and falls back to the file that declares the
        // imported element.
        PsiElement refModule = ObjectUtils.coalesce(ES6PsiUtil.findExternalModule(refElement, false), refElement.getContainingFile());
        String externalPath = getModuleNameOrPath(refModule);
        // An element whose module is neither a file nor a TypeScript module has no path and is
        // dropped.
        if (externalPath == null) continue;
        ImportedElement pair = new ImportedElement(externalPath, entry.getKey(), refModule instanceof TypeScriptModule);
        imports.add(pair);
      }

      for (PsiElement refElement : expressionsInfo.getExportedLocalReferencedElements()) {
        // When the declaration itself lies inside a copied range, for example copying both `export
        // function f() {}` and a call `f()`, the declaration is pasted too, so no import is
        // recorded.
        if (ContainerUtil.or(ranges, r -> r.contains(refElement.getTextRange()))) {
          continue;
        }
        PsiElement refModule = ES6PsiUtil.findExternalModule(refElement);
        // Only named elements that sit in an external module can be imported by name; anonymous or
        // empty-named ones are skipped.
        if (refElement instanceof JSNamedElement && refModule != null) {
          String elementName = ((JSNamedElement)refElement).getName();
          if (StringUtil.isEmpty(elementName)) continue;
          ImportedElement importedElement = createImportedElement(refElement, elementName, refModule);
          if (importedElement != null) {
            imports.add(importedElement);
          }
        }
      }
    }
    return imports;
  }

  /**
   * Builds the entry for a locally exported element, or returns null when the module has no path
   * or the element is a module augmentation. Default exports get DEFAULT, everything else
   * SPECIFIER.
   */
  @Nullable
  private static ImportedElement createImportedElement(@NotNull PsiElement currentElement,
                                                       @NotNull String name,
                                                       @NotNull PsiElement currentModule) {
    String externalPath = getModuleNameOrPath(currentModule);
    if (externalPath == null) return null;
    if (TypeScriptPsiUtil.isAugmentationModule(currentElement)) return null;
    ES6ImportPsiUtil.ImportExportType type = ES6ImportHandler.isExportedWithDefault(currentElement)
                                 ? ES6ImportPsiUtil.ImportExportType.DEFAULT
                                 : ES6ImportPsiUtil.ImportExportType.SPECIFIER;
    ES6ImportPsiUtil.CreateImportExportInfo info = new ES6ImportPsiUtil.CreateImportExportInfo(name, type);
    return new ImportedElement(externalPath, info, currentModule instanceof TypeScriptModule);
  }

  /**
   * Gives a file's absolute virtual-file path, or a TypeScript module's external module text.
   * myExternalModule later tells findFileOrModule which of the two the string is.
   */
  @Nullable
  private static String getModuleNameOrPath(@Nullable PsiElement refModule) {
    if (refModule instanceof PsiFile) {
      return ((PsiFile)refModule).getVirtualFile().getPath();
    }
    else if (refModule instanceof TypeScriptModule) {
      return ((TypeScriptModule)refModule).getExternalModuleText();
    }
    return null;
  }

  @NotNull
  @Override
  public List<ES6ImportsTransferableData> extractTransferableData(Transferable content) {
    // Clipboard content from other sources lacks this flavor and is ignored at once.
    if (!content.isDataFlavorSupported(ES6_IMPORTS_FLAVOR)) {
      return ContainerUtil.emptyList();
    }
    try {
      Object data = content.getTransferData(ES6_IMPORTS_FLAVOR);
      // Accepts both a single data object and a list of them.
      if (data instanceof ES6ImportsTransferableData) {
        return java.util.Collections.singletonList((ES6ImportsTransferableData)data);
      }
      else if (data instanceof List) {
        return (List<ES6ImportsTransferableData>)data;
      }
    }
    catch (Exception ignored) {
    }
    // Reached when reading the data failed or it had an unexpected type; the superclass decides
    // what to return.
    return super.extractTransferableData(content);
  }

  /**
   * Turns the recorded elements into pairs of import info and resolved target. ES6CreateImportUtil
   * then adds the imports. Nothing happens while indexing, in a file that fails checkFile, or when
   * the caret sits in a string or comment.
   */
  @Override
  public void processTransferableData(Project project,
                                      Editor editor,
                                      RangeMarker bounds,
                                      int caretOffset,
                                      Ref<Boolean> indented,
                                      List<ES6ImportsTransferableData> values) {
    if (DumbService.getInstance(project).isDumb()) {
      return;
    }
    Document document = editor.getDocument();
    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (!checkFile(file) || isStringLiteralOrCommentContext(file, caretOffset)) {
      return;
    }
    // Committing first makes the PSI include the just-pasted text before names are resolved.
    PsiDocumentManager.getInstance(project).commitAllDocuments();
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(file);

    List<Pair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>> elements =
      values.stream()
            .flatMap(v -> v.getImportedElements().stream())
            .map(i -> {
              String exportedName = i.myInfo.getExportedName();
              String importedName = i.myInfo.getImportedName();
              // Each name falls back to the other. For example, exported "foo" with no imported
              // name gives "foo" for both lookup and local binding.
              String actualExportedName = ObjectUtils.coalesce(exportedName, importedName);
              String actualImportedName = ObjectUtils.coalesce(importedName, exportedName);
              // If the binding name already resolves locally in the target file, no import is
              // added, which avoids a duplicate or clashing declaration.
              if (actualImportedName != null &&
                  !JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(actualImportedName, file).isEmpty()) {
                return null;
              }
              PsiElement fileOrModule = findFileOrModule(i, file, scope);
              PsiElement resolvedElement = null;
              if (fileOrModule instanceof JSElement && actualExportedName != null) {
                // The exported name is looked up inside the target module, as seen from the
                // pasted-into file.
                resolvedElement = JSResolveResult.resolveAny(
                  ES6PsiUtil.resolveSymbolInModule(actualExportedName, file, (JSElement)fileOrModule));
              }
              if (resolvedElement instanceof TypeScriptImplicitOverloadedAliasElement) {
                // An implicit overloaded alias is replaced by the element it aliases, so the
                // import points at the real declaration.
                resolvedElement = ((TypeScriptImplicitOverloadedAliasElement)resolvedElement).getAliasElement();
              }

              // When the symbol cannot be resolved, the module itself is used as the target. An
              // element with neither a symbol nor a module is dropped by the filter below.
              if (resolvedElement == null) resolvedElement = fileOrModule;
              return resolvedElement != null ? Pair.create(i.myInfo, resolvedElement) : null;
            })
            .filter(pair -> pair != null)
            .collect(Collectors.toList());

    // Adding imports changes the PSI, so it must run inside a write action.
    WriteAction.run(() -> ES6CreateImportUtil.addRequiredImports(file, elements));
  }

  /**
   * Locates the import target in the pasting project. External-module entries are resolved by
   * their module text, taking the first TypeScript module found. Path entries are looked up in the
   * target file's own file system.
   */
  @Nullable
  private static PsiElement findFileOrModule(@NotNull ImportedElement importedElement,
                                             @NotNull PsiFile file,
                                             @NotNull GlobalSearchScope scope) {
    if (importedElement.myExternalModule) {
      return JSFileReferencesUtil.resolveModuleReference(file, importedElement.myPath)
                                 .stream()
                                 .filter(i -> i instanceof TypeScriptModule)
                                 .findFirst()
                                 .orElse(null);
    }
    final VirtualFile candidateFile = file.getVirtualFile().getFileSystem().findFileByPath(importedElement.myPath);
    if (candidateFile != null && scope.accept(candidateFile)) {
      final PsiFile targetFile = file.getManager().findFile(candidateFile);
      // The target must lie in the resolve scope and must not be the pasted-into file, so a file
      // never imports from itself.
      if (targetFile != null && !targetFile.equals(file)) {
        return targetFile;
      }
    }
    return null;
  }

  /**
   * Returns false when no element sits at the offset, because the fallback then is the file
   * itself.
   */
  public static boolean isStringLiteralOrCommentContext(@NotNull PsiFile file, int offset) {
    final PsiElement contextElement = getContextElementOrFile(file, offset);
    if (contextElement instanceof PsiFile) return false;

    final PsiElement literalOrCommentParent =
      PsiTreeUtil.getNonStrictParentOfType(contextElement, JSLiteralExpressionImpl.class, JSStringTemplateExpression.class, PsiComment.class);
    if (literalOrCommentParent instanceof JSStringTemplateExpression) {
      // For a template, the answer comes from isInStringRange at the offset, not from being
      // anywhere under the template.
      return JSStringLiteralCopyPasteProcessor.isInStringRange((JSStringTemplateExpression)literalOrCommentParent, offset);
    }
    return literalOrCommentParent != null;
  }

  /**
   * Never returns null; the file stands in when no leaf exists at the offset, for example at the
   * end of the text.
   */
  @NotNull
  public static PsiElement getContextElementOrFile(@NotNull PsiFile file, int offset) {
    final PsiElement contextElement = file.findElementAt(offset);
    return contextElement != null ? contextElement : file;
  }

  /**
   * Reports zero offsets, so the offset methods hand the index back unchanged. The recorded
   * imports do not depend on where the text lands.
   */
  public static class ES6ImportsTransferableData implements TextBlockTransferableData {
    @NotNull
    private final ArrayList<ImportedElement> myList;

    public ES6ImportsTransferableData(@NotNull ArrayList<ImportedElement> list) {
      myList = list;
    }

    @NotNull
    public List<ImportedElement> getImportedElements() {
      return myList;
    }

    @Override
    public DataFlavor getFlavor() {
      return ES6_IMPORTS_FLAVOR;
    }

    @Override
    public int getOffsetCount() {
      return 0;
    }

    @Override
    public int getOffsets(int[] offsets, int index) {
      return index;
    }

    @Override
    public int setOffsets(int[] offsets, int index) {
      return index;
    }
  }

  /**
   * Serializable so it can travel on the clipboard. myPath holds a file path when myExternalModule
   * is false, and module text when it is true.
   */
  public static class ImportedElement implements Serializable {
    @NotNull private final String myPath;
    @NotNull private final ES6ImportPsiUtil.CreateImportExportInfo myInfo;
    private final boolean myExternalModule;

    public ImportedElement(@NotNull String filePath, @NotNull ES6ImportPsiUtil.CreateImportExportInfo info, boolean externalModule) {
      myPath = filePath;
      myInfo = info;
      myExternalModule = externalModule;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ImportedElement element = (ImportedElement)o;
      return myExternalModule == element.myExternalModule && Objects.equals(myPath, element.myPath) && Objects.equals(myInfo, element.myInfo);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myPath, myInfo, myExternalModule);
    }
  }

  /**
   * Used only by collectTransferableData to report failures during copy.
   */
  public static final Logger LOGGER = Logger.getInstance(ES6CopyPasteProcessor.class);
}
