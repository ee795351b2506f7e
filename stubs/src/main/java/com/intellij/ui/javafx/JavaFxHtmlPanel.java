// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.javafx;

import com.intellij.openapi.Disposable;

import java.awt.BorderLayout;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTML page shown by a JavaFX web view. Nothing is put on screen here: the view is made when first asked for.
 */
public class JavaFxHtmlPanel implements Disposable {
  private final JPanel myPanelWrapper = new JPanel(new BorderLayout());
  /**
   * The Swing component that shows the scene of the web view.
   */
  @Nullable protected ScenePanel myPanel = new ScenePanel();
  private WebView myWebView;

  public JavaFxHtmlPanel() {
    myPanelWrapper.add(myPanel, BorderLayout.CENTER);
  }

  @NotNull
  public JComponent getComponent() {
    return myPanelWrapper;
  }

  @NotNull
  protected WebView getWebViewGuaranteed() {
    if (myWebView == null) {
      myWebView = new WebView();
      if (myPanel != null) {
        myPanel.myScene = new Scene(myWebView);
      }
      registerListeners(myWebView.getEngine());
    }
    return myWebView;
  }

  protected void registerListeners(@NotNull WebEngine engine) {
  }

  /**
   * Runs the task at once on the calling thread; the platform queues it on the JavaFX application
   * thread.
   */
  public void runInPlatformWhenAvailable(@NotNull Runnable runnable) {
    runnable.run();
  }

  @Override
  public void dispose() {
    myWebView = null;
  }

  /**
   * A Swing panel with the JavaFX scene it shows (null until the web view is made).
   */
  protected static class ScenePanel extends JPanel {
    private Scene myScene;

    @Nullable
    public Scene getScene() {
      return myScene;
    }
  }
}
