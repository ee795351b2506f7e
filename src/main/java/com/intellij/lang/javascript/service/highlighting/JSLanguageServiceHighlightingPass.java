/*
 * A highlighting pass that asks a JSLanguageService for one file's annotations and shows them in
 * the editor. doCollectInformation runs under read access and consults the shared state holder for
 * a computation already pending for this file. It reuses or cancels that computation by comparing
 * document modification stamps, then blocks until results arrive in myLastResult.
 * doApplyInformationToEditor feeds those results through the shared annotation provider into
 * myAnnotationHolder and replaces this pass's highlighters over the whole file. Quick fixes on the
 * infos handed out are rebuilt with information severity.
 */
package com.intellij.lang.javascript.service.highlighting;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSFileHighlightingInfo;
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceHighlightingPass extends TextEditorHighlightingPass {
  /**
   * The provider has no fields, so one instance serves every pass.
   */
  private static final JSLanguageServiceAnnotationProvider ANNOTATOR = new JSLanguageServiceAnnotationProvider();

  @NotNull
  private final PsiFile myFile;
  @NotNull
  private final JSLanguageServiceHighlightingStateHolder myHolder;
  private final JSLanguageService myLanguageService;
  @NotNull
  private final Editor myEditor;
  @NotNull
  private final AnnotationHolderImpl myAnnotationHolder;
  /**
   * Written in the collect phase and read in the apply phase; volatile so the apply phase sees the
   * latest value. Null means nothing to apply.
   */
  private volatile List<JSAnnotationError> myLastResult = null;

  public JSLanguageServiceHighlightingPass(@NotNull final Project project,
                                           @NotNull final JSLanguageService languageService,
                                           @NotNull final PsiFile file,
                                           @NotNull final JSLanguageServiceHighlightingStateHolder myStateHolder,
                                           @NotNull final Editor editor) {
    super(project, editor.getDocument(), false);
    myFile = file;
    myHolder = myStateHolder;
    myLanguageService = languageService;
    myEditor = editor;
    // Filled during the apply phase and read back by getHighlights.
    myAnnotationHolder = new AnnotationHolderImpl(new AnnotationSession(file));
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // When the service cannot highlight the file, the result is emptied and any pending state for
    // the file is dropped.
    if (!needProcessHighlight()) {
      myLastResult = ContainerUtil.emptyList();
      myHolder.reset(myFile);
      return;
    }

    // The stamp ties a computation to the document version it was started for.
    final long docTimeStamp = myEditor.getDocument().getModificationStamp();

    final JSLanguageServiceHighlightingStateHolder.CalcState runningState = myHolder.getState(myFile);
    if (runningState != null) {
      final Future<List<JSAnnotationError>> future = runningState.future;
      // A finished result is taken either way; only if it matches the current stamp does the pass
      // stop here, otherwise it asks again for the current text.
      if (future.isDone()) {
        myLastResult = awaitResults(future, progress);
        myHolder.reset(myFile);
        if (docTimeStamp == runningState.stamp) {
          return;
        }
      }
      else {
        // Still running for the same version: wait for it rather than starting a duplicate
        // request.
        if (docTimeStamp == runningState.stamp) {
          myLastResult = awaitResults(future, progress);
          myHolder.reset(myFile);
          return;
        }
        else {
          // Still running for an older version: drop the state and cancel the future without
          // interrupting it.
          myHolder.reset(myFile);
          future.cancel(false);
        }
      }
    }


    // Reached when no state was pending, a finished result was stale, or a stale run was
    // cancelled.
    startAwaitingNewResults(progress, docTimeStamp);
  }

  private void startAwaitingNewResults(@NotNull ProgressIndicator progress, long docTimeStamp) {
    JSFileHighlightingInfo info = JSHighlightingInfoBuilder.createInfoWithUnSavedFiles(myProject, myFile.getVirtualFile(),
                                                                                       myLanguageService.getAcceptableFilesFilter());
    Future<List<JSAnnotationError>> future = myLanguageService.highlight(myFile, info);
    // A null future saves no state and leaves myLastResult unchanged.
    if (future == null) {
      return;
    }
    // The state is saved before blocking, so another pass for the same file can find and reuse
    // this future while this one waits.
    myHolder.saveState(myFile, new JSLanguageServiceHighlightingStateHolder.CalcState(future, docTimeStamp));
    myLastResult = awaitResults(future, progress);
    myHolder.reset(myFile);
  }

  @Nullable
  private static List<JSAnnotationError> awaitResults(@Nullable Future<List<JSAnnotationError>> future, @NotNull ProgressIndicator progress) {
    return JSLanguageServiceUtil.awaitFuture(future, JSLanguageServiceUtil.getTimeout(), 5, progress);
  }

  @Override
  public void doApplyInformationToEditor() {
    if (myDocument == null) {
      return;
    }
    boolean needApply = needProcessHighlight();
    // canHighlight is checked again at apply time; if it now fails, the holder stays empty and the
    // call below clears the highlights.
    if (needApply) {
      ANNOTATOR.apply(myFile, myLastResult, myAnnotationHolder, myLanguageService);
    }
    List<HighlightInfo> infos = getHighlights();
    // Covers offsets 0 to the file length under this pass's id, so old highlights in that span are
    // replaced, or cleared when the list is empty.
    UpdateHighlightersUtil.setHighlightersToEditor(myProject, myDocument, 0, myFile.getTextLength(), infos, getColorsScheme(), getId());
  }

  private boolean needProcessHighlight() {
    return myLanguageService.canHighlight(myFile);
  }

  @NotNull
  public List<HighlightInfo> getInfos() {
    return getHighlights();
  }

  @NotNull
  private List<HighlightInfo> getHighlights() {
    if (myAnnotationHolder.isEmpty()) return ContainerUtil.emptyList();
    final List<HighlightInfo> infos = new ArrayList<>(myAnnotationHolder.size());
    for (Annotation annotation : myAnnotationHolder) {
      HighlightInfo info = preProcessInfo(HighlightInfo.fromAnnotation(annotation));
      infos.add(info);
    }
    return infos;
  }

  @NotNull
  protected HighlightInfo preProcessInfo(@NotNull HighlightInfo info) {
    final List<Pair<HighlightInfo.IntentionActionDescriptor, TextRange>> result = info.quickFixActionRanges;
    if (result != null && !result.isEmpty()) {
      replaceFixesWithInfoSeverity(result);
    }
    return info;
  }

  /**
   * Edits the info's own list in place, so it is copied first and then cleared. Each descriptor
   * keeps its action, display name, icon and range, gets null for the other arguments, and gets
   * INFORMATION severity.
   */
  private static void replaceFixesWithInfoSeverity(@NotNull List<Pair<HighlightInfo.IntentionActionDescriptor, TextRange>> result) {
    final List<Pair<HighlightInfo.IntentionActionDescriptor, TextRange>> origResult = new ArrayList<>(result);
    result.clear();
    for (Pair<HighlightInfo.IntentionActionDescriptor, TextRange> fromPairs : origResult) {
      HighlightInfo.IntentionActionDescriptor first = fromPairs.getFirst();
      TextRange range = fromPairs.getSecond();
      final HighlightInfo.IntentionActionDescriptor newDescriptor =
        new HighlightInfo.IntentionActionDescriptor(first.getAction(), null, first.getDisplayName(), first.getIcon(), null, null,
                                                    HighlightSeverity.INFORMATION);
      result.add(Pair.create(newDescriptor, range));
    }
  }
}
