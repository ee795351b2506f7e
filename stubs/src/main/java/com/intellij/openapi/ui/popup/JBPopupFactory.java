// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Position;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Popups and balloons made here are never shown on screen: showing one does nothing, and no item of it
 * is ever chosen. Closing one notifies its listeners.
 */
public class JBPopupFactory {
  /**
   * One shared factory hands out PlainPopup objects for every kind of popup and balloon; closing
   * one by cancel, hide or closeOk reports the outcome to its listeners and then disposes it,
   * which runs the dispose callback once.
   */
  private static final JBPopupFactory ourInstance = new JBPopupFactory();

  @NotNull
  public static JBPopupFactory getInstance() {
    return ourInstance;
  }

  @NotNull
  public ListPopup createActionGroupPopup(@Nullable String title,
                                          @NotNull ActionGroup actionGroup,
                                          @NotNull DataContext dataContext,
                                          boolean showNumbers,
                                          @Nullable Runnable disposeCallback,
                                          int maxRowCount) {
    return new PlainPopup(disposeCallback);
  }

  @NotNull
  public ListPopup createActionGroupPopup(@Nullable String title,
                                          @NotNull ActionGroup actionGroup,
                                          @NotNull DataContext dataContext,
                                          boolean showNumbers,
                                          boolean showDisabledActions,
                                          boolean honorActionMnemonics,
                                          @Nullable Runnable disposeCallback,
                                          int maxRowCount,
                                          @Nullable Condition<? super AnAction> preselectActionCondition) {
    return new PlainPopup(disposeCallback);
  }

  @NotNull
  public ListPopup createConfirmation(@Nullable String title,
                                      @NotNull String yesText,
                                      @NotNull String noText,
                                      @NotNull Runnable onYes,
                                      @NotNull Runnable onNo,
                                      int defaultOptionIndex) {
    // onYes and onNo are never run in this stub, while in the IDE choosing an option runs one of
    // them.
    return new PlainPopup(null);
  }

  @NotNull
  public ListPopup createListPopup(@NotNull ListPopupStep step) {
    // step.canceled runs on disposal, after cancel and closeOk alike.
    return new PlainPopup(step::canceled);
  }

  @NotNull
  public <T> PopupChooserBuilder<T> createListPopupBuilder(@NotNull JList<T> list) {
    return new PopupChooserBuilder<>(list);
  }

  @NotNull
  public BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String htmlContent,
                                                     @Nullable Icon icon,
                                                     Color fillColor,
                                                     @Nullable HyperlinkListener listener) {
    return new BalloonBuilder() {
      @NotNull
      @Override
      public BalloonBuilder setFadeoutTime(long fadeoutTime) {
        // The fadeout time is ignored here, while the IDE hides the balloon after that time.
        return this;
      }

      @NotNull
      @Override
      public Balloon createBalloon() {
        return new PlainPopup(null);
      }
    };
  }

  @NotNull
  public ComponentPopupBuilder createComponentPopupBuilder(@NotNull JComponent content, @Nullable JComponent preferableFocusComponent) {
    return new ComponentPopupBuilder() {
      @NotNull
      @Override
      public ComponentPopupBuilder setTitle(String title) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setProject(@Nullable Project project) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setResizable(boolean forceResizable) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setMovable(boolean forceMovable) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setModalContext(boolean modal) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setMayBeParent(boolean mayBeParent) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setFocusable(boolean focusable) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setFocusOwners(Component @NotNull [] focusOwners) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setLocateWithinScreenBounds(boolean within) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setCancelOnOtherWindowOpen(boolean cancel) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setSettingButtons(@NotNull Component button) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancelOnWindowDeactivation) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setCancelCallback(@NotNull Computable<Boolean> shouldProceed) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setDimensionServiceKey(@Nullable Project project, String key, boolean useForXYLocation) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setMinSize(Dimension minSize) {
        return this;
      }

      @NotNull
      @Override
      public ComponentPopupBuilder setCancelButton(@NotNull IconButton cancelButton) {
        return this;
      }

      @NotNull
      @Override
      public JBPopup createPopup() {
        return new PlainPopup(null);
      }
    };
  }

  private static final class PlainPopup implements ListPopup, Balloon {
    private final Runnable myDisposeCallback;
    private final List<JBPopupListener> myListeners = new ArrayList<>();
    private boolean myDisposed;

    private PlainPopup(@Nullable Runnable disposeCallback) {
      myDisposeCallback = disposeCallback;
    }

    @Override
    public void show(@NotNull RelativePoint point) {
    }

    @Override
    public void show(@NotNull RelativePoint target, @NotNull Position preferredPosition) {
    }

    @Override
    public void show(@NotNull Component owner) {
    }

    @Override
    public void showInBestPositionFor(@NotNull DataContext dataContext) {
    }

    @Override
    public void showInBestPositionFor(@NotNull Editor editor) {
    }

    @Override
    public void showUnderneathOf(@NotNull Component component) {
    }

    @Override
    public void showInCenterOf(@NotNull Component component) {
    }

    @Override
    public void showCenteredInCurrentWindow(@NotNull Project project) {
    }

    @Override
    public void cancel() {
      close(false);
    }

    @Override
    public void closeOk(@Nullable InputEvent e) {
      close(true);
    }

    @Override
    public void hide() {
      close(false);
    }

    private void close(boolean ok) {
      if (myDisposed) return;
      for (JBPopupListener listener : new ArrayList<>(myListeners)) {
        listener.onClosed(new LightweightWindowEvent(this, ok));
      }
      dispose();
    }

    @Override
    public boolean isVisible() {
      // Always false here, since nothing is ever displayed; in the IDE this reports whether the
      // popup is on screen.
      return false;
    }

    @Override
    public boolean isDisposed() {
      return myDisposed;
    }

    @Override
    public void addListener(@NotNull JBPopupListener listener) {
      myListeners.add(listener);
    }

    @Override
    public void setRequestFocus(boolean requestFocus) {
    }

    @Override
    public void setAdText(String text, int alignment) {
    }

    @NotNull
    @Override
    public Dimension getSize() {
      // Always an empty 0 by 0 size here, while the IDE returns the popup's actual size.
      return new Dimension();
    }

    @Override
    public void setLocation(@NotNull Point screenPoint) {
    }

    @Override
    public void dispose() {
      if (myDisposed) return;
      myDisposed = true;
      if (myDisposeCallback != null) {
        myDisposeCallback.run();
      }
    }
  }
}
