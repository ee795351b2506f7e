/*
 * Per-project service that opens tabs in one tool window, each listing the styles applied to a
 * markup tag. The tool window is registered on first use with this manager as its parent
 * disposable, so its lifetime is tied to the service. Each call builds a CssStyles view for the
 * tag with a fresh resolver, wraps it in a tab named after the tag, selects that tab and activates
 * the window.
 */
package com.intellij.psi.css.browse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.css.resolve.CssResolveManager;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Shows the styles applied to markup tags, one tab per tag, in the "CSS Styles" tool window.
 */
public class BrowseCssStylesManager implements Disposable {
  @NonNls private static final String TOOL_WINDOW_ID = "CSS Styles";

  @NotNull private final Project myProject;

  public BrowseCssStylesManager(@NotNull Project project) {
    myProject = project;
  }

  public static BrowseCssStylesManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, BrowseCssStylesManager.class);
  }

  /**
   * Opens a tab with the declarations that apply to the tag and brings the tool window up.
   */
  public void addStylesTab(@NotNull XmlTag tag) {
    ToolWindowManager manager = ToolWindowManager.getInstance(myProject);
    ToolWindow toolWindow = manager.getToolWindow(TOOL_WINDOW_ID);
    if (toolWindow == null) {
      // Registered at the bottom with closable tabs the first time a tab is requested.
      toolWindow = manager.registerToolWindow(TOOL_WINDOW_ID, true, ToolWindowAnchor.BOTTOM, this, true);
    }
    // A new resolver per tab means each view resolves styles independently of the others.
    CssStyles styles = new CssStyles(CssResolveManager.getInstance().getNewResolver());
    styles.setTag(tag);
    // The tab title is the tag name in angle brackets, such as "<div>".
    Content content = ContentFactory.getInstance().createContent(styles.getComponent(), "<" + tag.getName() + ">", false);
    // The view is disposed together with its tab, so closing the tab releases it.
    Disposer.register(content, styles);
    toolWindow.getContentManager().addContent(content);
    toolWindow.getContentManager().setSelectedContent(content);
    toolWindow.activate(null);
  }

  @Override
  public void dispose() {
  }
}
