/*
 * Shows a spinning character as an inline element at the end of a console's text while its process
 * runs. A process listener schedules start and stop on the UI thread. start runs a self-repeating
 * alarm that, every 300 ms, either advances the character on the current inlay or, once the text
 * has grown, moves the inlay to the new end. The spinner is shown only while the text ends with a
 * newline. One renderer instance holds the character and is shared by the alarm task and every
 * inlay it creates.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBColor;
import com.intellij.util.Alarm;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsoleProgress {
  /**
   * Pause in milliseconds before the first frame and between later frames.
   */
  private static final long DELAY_MILLIS = 300;

  private final ConsoleViewImpl myConsoleView;
  private Alarm myAlarm;
  /**
   * Shared by every nextProgressChar call and only ever incremented.
   */
  private int myCounter = 0;
  private Inlay myCurrentInlay;
  /**
   * Text length at which the current inlay was placed; if the length is unchanged, only the
   * character is updated.
   */
  private int myCurrentDocumentLength;

  private ConsoleProgress(@NotNull ConsoleViewImpl consoleView, @NotNull ProcessHandler processHandler) {
    myConsoleView = consoleView;

    // A process that has already ended gets no listener, so no spinner is ever shown for it.
    if (!processHandler.isProcessTerminated()) {
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(@NotNull ProcessEvent event) {
          // invokeLater moves the work onto the dispatch thread that start and stop assert;
          // ModalityState.any lets it run even while a modal dialog is open.
          ApplicationManager.getApplication().invokeLater(() -> start(), ModalityState.any());
        }

        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          ApplicationManager.getApplication().invokeLater(() -> stop(), ModalityState.any());
        }
      });
    }
  }

  @Nullable
  public static ConsoleProgress install(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    // Only ConsoleViewImpl exposes the editor the spinner is drawn in; any other console view
    // gives null and no spinner.
    return consoleView instanceof ConsoleViewImpl ? new ConsoleProgress((ConsoleViewImpl)consoleView, processHandler) : null;
  }

  private char nextProgressChar() {
    // Cycles through four characters: counter values 0 to 3 pick each in turn, and 4 starts over
    // at the first.
    return "-\\|/".charAt(myCounter++ % 4);
  }

  private void start() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // A repeated start is ignored while the alarm exists, so only one animation loop runs.
    if (myAlarm != null) {
      return;
    }
    ProgressRenderer renderer = new ProgressRenderer(nextProgressChar());
    myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        final Editor editor = myConsoleView.getEditor();
        if (editor != null && !editor.isDisposed()) {
          final Document document = editor.getDocument();
          final int documentLength = document.getTextLength();
          // The spinner sits at the start of a fresh line; while the last line is still partial,
          // it is hidden.
          if (documentLength > 0 && document.getImmutableCharSequence().charAt(documentLength - 1) == '\n') {
            // Same length with an inlay already present: animate in place, and resize because the
            // new character's width may differ.
            if (documentLength == myCurrentDocumentLength && myCurrentInlay != null) {
              renderer.setProgressChar(nextProgressChar());
              myCurrentInlay.updateSize();
              myCurrentInlay.repaint();
            }
            else {
              myCurrentDocumentLength = documentLength;
              // The text grew, or no inlay exists: the old inlay is disposed before a new one is
              // added at the new end.
              hideProgress();
              InlayModel inlayModel = editor.getInlayModel();
              renderer.setProgressChar(nextProgressChar());
              myCurrentInlay = inlayModel.addInlineElement(documentLength, renderer);
            }
          }
          else {
            hideProgress();
          }
        }
        // Reschedules itself on every run, even when the editor is missing or disposed, so the
        // loop lasts until stop cancels it.
        myAlarm.addRequest(this, DELAY_MILLIS, ModalityState.any());
      }
    }, DELAY_MILLIS, ModalityState.any());
  }

  private void hideProgress() {
    if (myCurrentInlay != null) {
      Disposer.dispose(myCurrentInlay);
      myCurrentInlay = null;
    }
  }

  private void stop() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    hideProgress();
    if (myAlarm != null) {
      // Pending frames are cancelled before disposal; myAlarm stays non-null, so a later start
      // returns at once.
      myAlarm.cancelAllRequests();
      Disposer.dispose(myAlarm);
    }
  }

  private static class ProgressRenderer implements EditorCustomElementRenderer {
    private char myProgressChar;

    private ProgressRenderer(char initialProgressChar) {
      myProgressChar = initialProgressChar;
    }

    void setProgressChar(char progressChar) {
      myProgressChar = progressChar;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
      Editor editor = inlay.getEditor();
      Font font = getFont(editor);
      // Width is that of the single current character in the plain editor font, which is why
      // updateSize is called after the character changes.
      return editor.getContentComponent().getFontMetrics(font).stringWidth(String.valueOf(myProgressChar));
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
      Editor editor = inlay.getEditor();
      g.setColor(JBColor.DARK_GRAY);
      g.setFont(getFont(editor));
      // The text baseline is the top of the region plus the editor's ascent, which needs the
      // EditorImpl cast.
      g.drawString(String.valueOf(myProgressChar), targetRegion.x, targetRegion.y + ((EditorImpl)editor).getAscent());
    }

    private static Font getFont(@NotNull Editor editor) {
      return editor.getColorsScheme().getFont(EditorFontType.PLAIN);
    }
  }
}
