/*
 * Builds a small panel for a plain JavaScript file that lists the names of the libraries the
 * project's library mappings put in scope for that file, next to a link that opens the
 * scripting-context settings. createConfigurable collects and sorts the names and hands them to
 * the nested panel, which builds its Swing labels only when createComponent is called. The panel
 * reports no changes and applies nothing, so it only displays information.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.editor.HectorComponentPanel;
import com.intellij.openapi.editor.HectorComponentPanelsProvider;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUsedLibrariesHectorProvider implements HectorComponentPanelsProvider {
  @Nullable
  @Override
  public HectorComponentPanel createConfigurable(@NotNull final PsiFile file) {
    // The assignment runs first inside the condition, so virtualFile is set before the
    // plain-JavaScript check; a file with no virtual file or of another kind gets no panel (null).
    VirtualFile virtualFile;
    if ((virtualFile = file.getVirtualFile()) == null ||
        !JavaScriptSupportLoader.isPlainJavaScriptFile(file)) {
      return null;
    }

    final List<String> libNames = new ArrayList<>();
    JSLibraryMappings.getInstance(file.getProject())
      .forEachLibraryInScopeForFile(virtualFile, lib -> libNames.add(lib.getName()));

    // Sorting gives an alphabetical display order, e.g. "lodash", "jquery" becomes "jquery,
    // lodash"; duplicate names are kept.
    Collections.sort(libNames);
    return new MyPanel(file.getProject(), libNames);
  }

  private static class MyPanel extends HectorComponentPanel {
    private final Project myProject;
    private final Collection<String> myLibNames;

    MyPanel(Project project, Collection<String> libNames) {
      myProject = project;
      myLibNames = libNames;
    }

    @Override
    public boolean isModified() {
      // Always false because the panel holds nothing the user can edit, which is also why apply
      // does nothing.
      return false;
    }

    @Nullable
    @Override
    public JComponent createComponent() {
      final JPanel p = new JPanel(new BorderLayout());
      p.setBorder(JBUI.Borders.empty(0, 4, 0, 4));
      // One listener is shared by both label variants, and each click builds a fresh configurable
      // for the settings dialog.
      final HyperlinkAdapter listener = new HyperlinkAdapter() {
        @Override
        protected void hyperlinkActivated(HyperlinkEvent e) {
          Configurable c = new JSScriptingContextConfigurable(myProject);
          ShowSettingsUtil.getInstance().editConfigurable(myProject, c);
        }
      };

      // With no names, a single link fills the centre; otherwise the link sits on the west and the
      // joined names fill the centre.
      if (myLibNames.isEmpty()) {
        final HyperlinkLabel label = new HyperlinkLabel("No libraries in scope");
        p.add(label, BorderLayout.CENTER);
        label.addHyperlinkListener(listener);
      } else {
        final HyperlinkLabel label = new HyperlinkLabel("Libraries in scope:");
        p.add(label, BorderLayout.WEST);
        label.addHyperlinkListener(listener);

        final String allLibs = StringUtil.join(myLibNames, ", ");
        // Minimum and preferred widths are capped at 300 pixels so a long list cannot widen the
        // panel, e.g. text measuring 520 wide reports 300 while 180 stays 180; the tooltip below
        // carries the full text.
        final JLabel libsLabel = new JLabel(allLibs) {
          @Override
          public Dimension getMinimumSize() {
            final Dimension s = super.getMinimumSize();
            return new Dimension(Math.min(s.width, 300), s.height);
          }

          @Override
          public Dimension getPreferredSize() {
            final Dimension s = super.getPreferredSize();
            return new Dimension(Math.min(s.width, 300), s.height);
          }
        };
        libsLabel.setToolTipText(allLibs);
        p.add(libsLabel, BorderLayout.CENTER);
      }

      return p;
    }

    @Override
    public void apply() throws ConfigurationException {
    }
  }
}
