/*
 * Holds UI helpers for Node settings: interpreter label texts, a deprecated panel with a centred
 * grey label, and short-lived notification balloons. balloonInfo moves itself onto the event
 * dispatch thread if needed, builds the balloon with createMessageBalloon and shows it either at a
 * given screen point or near the top-right corner of the project frame.
 */
package com.intellij.javascript.nodejs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.openapi.wm.impl.IdeFrameImpl;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.UIUtil;

import java.awt.Point;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeUIUtil {
  public static final String NODE_INTERPRETER_LABEL = "Node interpreter:";
  public static final String NODE_INTERPRETER_LABEL_WITH_MNEMONIC = "&Node interpreter:";
  public static final String NODE_INTERPRETER_LABEL_WITH_MNEMONIC_ESC = "\u001b" + NODE_INTERPRETER_LABEL;

  private NodeUIUtil() {
  }

  /**
   * Horizontal glue on both sides of the label centres it in the row.
   */
  @Deprecated
  public static JPanel wrapInCenteredPanel(String text) {
    final JBLabel comp = new JBLabel(text);
    comp.setForeground(UIUtil.getInactiveTextColor());
    final JPanel listPane = new JPanel();
    listPane.setLayout(new BoxLayout(listPane, BoxLayout.X_AXIS));
    listPane.add(Box.createHorizontalGlue());
    listPane.add(comp);
    listPane.setBackground(UIUtil.getTableBackground());
    listPane.add(Box.createHorizontalGlue());
    return listPane;
  }

  public static void balloonInfo(@NotNull Project project, @NotNull String message, @Nullable Point onScreen, @Nullable MessageType messageType) {
    // ModalityState.any() lets the re-dispatched call run even while a modal dialog is open.
    if (!ApplicationManager.getApplication().isDispatchThread()) {
      // re-dispatch to the EDT when called from another thread
      ApplicationManager.getApplication().invokeLater(() -> balloonInfo(project, message, onScreen, messageType), ModalityState.any());
      return;
    }

    final Balloon balloon = createMessageBalloon(message, messageType, project);
    if (onScreen != null) {
      balloon.show(new RelativePoint(onScreen), Balloon.Position.below);
    } else {
      // The anchor sits 20 pixels in from the right and top edges of the frame, e.g. (1180, 20)
      // for a frame 1200 pixels wide.
      final IdeFrameImpl frame = WindowManagerEx.getInstanceEx().getFrame(project);
      //noinspection MagicNumber
      balloon.show(new RelativePoint(frame, new Point(frame.getWidth() - 20, 20)), Balloon.Position.atRight);
    }
  }

  private static @NotNull Balloon createMessageBalloon(@NotNull String message, MessageType messageType, @NotNull Project project) {
    // A null type falls back to INFO, which also supplies the icon and background.
    messageType = messageType == null ? MessageType.INFO : messageType;
    final BalloonBuilder balloonBuilder = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(
      message, messageType.getDefaultIcon(), messageType.getPopupBackground(), null);
    balloonBuilder.setFadeoutTime(TimeUnit.SECONDS.toMillis(3));
    final Balloon balloon = balloonBuilder.createBalloon();
    // Registering the balloon with the project disposes it when the project closes, even if it is
    // still showing.
    Disposer.register(project, balloon);
    return balloon;
  }
}
