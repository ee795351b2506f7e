/*
 * Supplies go-to-declaration targets from the TypeScript language service, but only as a fallback
 * when the IDE's own resolution finds nothing. For an element whose parent is a reference
 * expression, with the service enabled and usable for the file, an empty multiResolve result
 * triggers a declaration request to the service. The returned spans are waited on and then mapped
 * through file, PSI file and document to PSI elements, and each element is adjusted by
 * JSTargetElementEvaluator. Every other path returns null.
 */
package com.intellij.lang.typescript;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler;
import com.intellij.lang.javascript.JSTargetElementEvaluator;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.service.JSLanguageServiceBase;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceEvents;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGoToDeclarationHandler implements GotoDeclarationHandler {
  @Nullable
  @Override
  public PsiElement[] getGotoDeclarationTargets(@Nullable final PsiElement sourceElement, int offset, Editor editor) {
    // Callers must hold read access, since PSI is read and resolution runs below.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (sourceElement == null) {
      return null;
    }
    // editor is dereferenced without a null check, so callers must pass a non-null editor.
    final Project project =  editor.getProject();
    PsiElement parent = sourceElement.getParent();
    if (parent instanceof JSReferenceExpression) {
      if (project != null && TypeScriptLanguageServiceUtil.isServiceEnabled(editor.getProject())) {
        VirtualFile file = sourceElement.getContainingFile().getVirtualFile();
        JSLanguageServiceBase service = TypeScriptCompilerService.getServiceForFile(project, file);
        if (service == null || !service.checkCanUseService()) {
          return null;
        }
        // Local resolution runs first; the service is consulted only when this yields no results.
        ResolveResult[] results = ((JSReferenceExpression)parent).multiResolve(false);
        if (results.length == 0) {
          return getResultsFromTypeScriptService(project, editor, sourceElement);
        }
        // The reference already resolves locally, so this handler contributes nothing.
        return null;
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement[] getResultsFromTypeScriptService(@NotNull Project project,
                                                              @NotNull Editor editor,
                                                              @NotNull PsiElement sourceElement) {

    Future<TypeScriptResponseCommon.FileSpan[]> future = TypeScriptLanguageServiceEvents.getService(project).getDeclaration(sourceElement, editor.getDocument());
    // A null future means no request was made, so there are no targets.
    if (future == null) return null;
    TypeScriptResponseCommon.FileSpan[] spans = JSLanguageServiceUtil.awaitFuture(future, 700L, 5L, null);
    // If the wait yields no spans, navigation ends with no targets from this handler.
    if (spans == null) return null;
    final PsiManager psiManager = PsiManager.getInstance(project);
    // Any span whose file, PSI file or document cannot be found maps to null and is filtered out.
    // The result can therefore be an empty array rather than null when no span resolves.
    return Arrays.stream(spans).map(el -> {
      String path = el.file.getPath();
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      if (file == null) return null;
      PsiFile psiFile = psiManager.findFile(file);
      if (psiFile == null) return null;
      Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
      if (document == null) return null;
      return getElement(psiFile, document, el);
    }).filter(Objects::nonNull).map(el -> JSTargetElementEvaluator.adjustTargetElement(el, null)).toArray(PsiElement[]::new);
  }

  @Nullable
  private static PsiElement getElement(@NotNull PsiFile psiFile, @NotNull Document document, @NotNull TypeScriptResponseCommon.FileSpan span) {
    TypeScriptResponseCommon.Location start = span.start;
    TypeScriptResponseCommon.Location end = span.end;
    JSLanguageServiceUtil.PsiElementInfo psiElementInfo = TypeScriptLanguageServiceUtil.getPsiElementInfo(psiFile, document, start, end);
    if (psiElementInfo == null) return null;
    PsiElement element = psiElementInfo.getElement();
    if (element != null) return element;
    TextRange range = psiElementInfo.getRange();
    if (range == null) return null;
    return TypeScriptPsiUtil.getPsiElementByRange(psiFile, range);
  }

}
