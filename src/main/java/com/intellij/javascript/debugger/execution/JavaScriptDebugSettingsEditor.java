/*
 * Edits a JavaScriptDebugConfiguration through a form with a URL field, a browser combo box and a
 * local-files mapping panel. The form is built once in the constructor, and createEditor returns
 * that same panel. resetEditorFrom fills the combo with the browsers that BROWSER_CONDITION
 * accepts and selects the one matching the stored engine id. applyEditorTo writes the trimmed URL,
 * the selected browser's id and the mappings back.
 */
package com.intellij.javascript.debugger.execution;

import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.util.ui.FormBuilder;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor of a JavaScript debug configuration: the URL of the page, the browser to debug it in (of those the
 * debugger can connect to), and the local files of the URLs of a remote page.
 */
public class JavaScriptDebugSettingsEditor extends SettingsEditor<JavaScriptDebugConfiguration> {
  /**
   * The browsers the debugger can connect to: those of the Chrome family (Chrome, Chromium, Yandex, Dartium...) and
   * Firefox.
   */
  public static final Condition<WebBrowser> BROWSER_CONDITION =
    browser -> browser.getFamily() == BrowserFamily.CHROME || browser.getFamily() == BrowserFamily.FIREFOX;

  private final Project myProject;
  private final JTextField myUrlField = new JTextField();
  private final ComboBox<WebBrowser> myBrowserComboBox = new ComboBox<>();
  private final JSLocalFilesMappingPanel myMappingPanel;
  private final JPanel myPanel;

  public JavaScriptDebugSettingsEditor(@NotNull Project project) {
    myProject = project;
    myBrowserComboBox.setRenderer(SimpleListCellRenderer.create("", browser -> browser.getName()));
    myMappingPanel = new JSLocalFilesMappingPanel(project, new BorderLayout());
    myMappingPanel.initUI();
    myPanel = FormBuilder.createFormBuilder()
      .addLabeledComponent("&URL:", myUrlField)
      .addLabeledComponent("&Browser:", myBrowserComboBox)
      .addComponentFillVertically(myMappingPanel, 8)
      .getPanel();
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myPanel;
  }

  @Override
  protected void resetEditorFrom(@NotNull JavaScriptDebugConfiguration configuration) {
    // A configuration with no URL shows an empty field.
    myUrlField.setText(StringUtil.notNullize(configuration.getUri()));
    List<WebBrowser> browsers = WebBrowserManager.getInstance().getBrowsers(BROWSER_CONDITION);
    // The browser list is read again on each reset, and the old items are removed first so
    // repeated resets don't add duplicates.
    myBrowserComboBox.removeAllItems();
    for (WebBrowser browser : browsers) {
      myBrowserComboBox.addItem(browser);
    }
    // When no browser matches, no selection is set here and the combo keeps whatever it selected.
    WebBrowser selected = findBrowser(browsers, configuration.getEngineId());
    if (selected != null) {
      myBrowserComboBox.setSelectedItem(selected);
    }
    myMappingPanel.resetEditorFrom(configuration.getMappings(), !myProject.isDefault());
  }

  @Nullable
  private static WebBrowser findBrowser(@NotNull List<WebBrowser> browsers, @Nullable String engineId) {
    // A null engine id stands for the default browser, the first one listed, or none when no
    // browser is accepted.
    if (engineId == null) {
      return browsers.isEmpty() ? null : browsers.get(0);
    }
    for (WebBrowser browser : browsers) {
      // The engine id matches either the id string that applyEditorTo stores or the browser name,
      // ignoring case, so "chrome" also matches a browser named "Chrome".
      if (engineId.equals(browser.getId().toString()) || engineId.equalsIgnoreCase(browser.getName())) {
        return browser;
      }
    }
    return null;
  }

  @Override
  protected void applyEditorTo(@NotNull JavaScriptDebugConfiguration configuration) {
    // setUri turns a blank result into null, so a field of spaces is stored as null and
    // checkConfiguration reports the URL as not specified.
    configuration.setUri(myUrlField.getText().trim());
    WebBrowser browser = (WebBrowser)myBrowserComboBox.getSelectedItem();
    // The id is stored rather than the name; with nothing selected, null is stored and means the
    // default browser.
    configuration.setEngineId(browser == null ? null : browser.getId().toString());
    // getMappings returns the configuration's own list without copying, and that list is what the
    // panel is given.
    myMappingPanel.applyEditorTo(configuration.getMappings(), configuration);
  }
}
