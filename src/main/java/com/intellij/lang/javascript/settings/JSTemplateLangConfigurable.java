/*
 * Builds the "Templates" settings page from the configurables that the JavaScript.lang.templates
 * extension point contributes for one project, laid out in a single column. createConfigurables
 * wraps each extension as a child. For each child, createComponent adds a titled separator with
 * its display name and then its form, and pins the whole column to the top of a BorderLayout
 * panel.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.CompositeConfigurable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ex.ConfigurableWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.NullableFunction;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTemplateLangConfigurable extends CompositeConfigurable<Configurable> implements SearchableConfigurable {
  public static final ExtensionPointName<ConfigurableEP<Configurable>> EP_NAME =
    ExtensionPointName.create("JavaScript.lang.templates");
  @NotNull
  private final Project myProject;

  public JSTemplateLangConfigurable(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  @Override
  protected List<Configurable> createConfigurables() {
    // mapNotNull drops every extension whose wrapped result is null, so the later loops only see
    // usable children.
    return ContainerUtil.mapNotNull(EP_NAME.getExtensions(myProject),
                                    (NullableFunction<ConfigurableEP<Configurable>, Configurable>)ep -> ConfigurableWrapper.wrapConfigurable(ep));
  }

  @Override
  @Nls
  public String getDisplayName() {
    return "Templates";
  }

  @Nullable
  public String getHelpTopic() {
    return "reference.settings.javascript.ejs";
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    List<Configurable> configurables = getConfigurables();
    FormBuilder formBuilder = FormBuilder.createFormBuilder();
    // A child that returns no component still gets its titled separator, so its title appears with
    // nothing under it.
    for (Configurable provider : configurables) {
      formBuilder.addComponent(new TitledSeparator(provider.getDisplayName()));
      JComponent component = provider.createComponent();
      if (component != null) {
        formBuilder.addComponent(component);
      }
    }
    return wrap(formBuilder.getPanel());
  }

  /**
   * Putting the form in NORTH keeps it at its preferred height at the top of the page instead of
   * stretching it to fill the dialog.
   */
  public JPanel wrap(JComponent panel) {
    JPanel p = new JBPanel(new BorderLayout());
    p.add(panel, BorderLayout.NORTH);
    return p;
  }

  @NotNull
  @Override
  public String getId() {
    return "Settings.JavaScript.Templates";
  }
}
