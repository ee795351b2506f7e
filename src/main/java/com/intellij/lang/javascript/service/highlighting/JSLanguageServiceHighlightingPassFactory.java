/*
 * Abstract factory that registers the language-service highlighting pass and creates one pass per
 * editor. A real pass is created only for JS files whose service, supplied by a subclass through
 * getService, accepts the file. Every pass it creates shares one state holder, so a computation
 * started by one pass can be found by the next. When no acceptable service exists but the holder
 * reports itself initialized, a pass is returned that only clears highlights left under its id.
 * dispose resets the shared holder.
 */
package com.intellij.lang.javascript.service.highlighting;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLanguageServiceHighlightingPassFactory implements Disposable, TextEditorHighlightingPassFactory {
  private final JSLanguageServiceHighlightingStateHolder mySharedCalcHolder;
  protected final Project myProject;

  protected JSLanguageServiceHighlightingPassFactory(@NotNull final Project project,
                                                     @NotNull TextEditorHighlightingPassRegistrar registrar) {
    myProject = project;
    // Registration happens once, in the constructor.
    registrar.registerTextEditorHighlightingPass(this, null, new int[]{4}, true, -1);
    mySharedCalcHolder = new JSLanguageServiceHighlightingStateHolder();
  }

  @Override
  @Nullable
  public TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor) {

    if (!isAcceptablePsiFile(file)) {
      return null;
    }
    JSLanguageService service = getService(file);
    if (service != null && isAcceptableService(file, service)) {
      return new JSLanguageServiceHighlightingPass(myProject, service, file, mySharedCalcHolder, editor);
    }
    // Without an initialized shared holder, no pass is created at all.
    if (!mySharedCalcHolder.isInitialized()) {
      return null;
    }
    // This fallback pass collects nothing and applies an empty list over the whole document,
    // removing highlighters under its id.
    return new TextEditorHighlightingPass(myProject, editor.getDocument()) {
      @Override
      public void doCollectInformation(@NotNull ProgressIndicator progress) {
      }

      @Override
      public void doApplyInformationToEditor() {
        if (myDocument == null) {
          return;
        }
        UpdateHighlightersUtil.setHighlightersToEditor(myProject, myDocument, 0, myDocument.getTextLength(), ContainerUtil.emptyList(),
                                                       getColorsScheme(), getId());
      }
    };
  }

  public boolean isAcceptableService(@NotNull PsiFile file, @Nullable JSLanguageService service) {
    // A null service is never acceptable; otherwise the service decides from the virtual file.
    return service != null && service.isAcceptable(file.getVirtualFile());
  }

  @Nullable
  protected abstract JSLanguageService getService(@NotNull PsiFile file);

  protected boolean isAcceptablePsiFile(@NotNull PsiFile file) {
    // By default only JSFile instances qualify; subclasses may override this.
    return file instanceof JSFile;
  }

  @Override
  public void dispose() {
    // Resetting the shared holder on dispose drops the per-file state it holds.
    mySharedCalcHolder.reset();
  }
}
