/*
 * Builds a JavaScript settings panel with three checkboxes. Each checkbox reads and writes one
 * field of the JSEditorOptions service through a getter and setter lambda.
 */
package com.intellij.lang.javascript.editor;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.options.BeanConfigurable;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.ui.IdeBorderFactory;

import javax.swing.JComponent;

public class JSSmartKeysConfigurable extends BeanConfigurable<JSEditorOptions> implements UnnamedConfigurable {
  public JSSmartKeysConfigurable() {
    super(JSEditorOptions.getInstance());

    // getInstance returns the bean passed to super, cast back so the lambdas can reach its fields
    // directly.
    final JSEditorOptions settings = (JSEditorOptions)getInstance();
    {
      checkBox(JSBundle.message("start.template.string.interpolation.on.typing"), ()-> settings.START_STRING_INTERPOLATION_ON_TYPING,
               value -> settings.START_STRING_INTERPOLATION_ON_TYPING = value);
    }
    {
      checkBox(JSBundle.message("escape.pasted.text"), () -> settings.ESCAPE_PASTED_TEXT, value -> settings.ESCAPE_PASTED_TEXT = value);
    }
    {
      checkBox(JSBundle.message("jsx.convert.html.attributes.to.jsx"), () -> settings.CONVERT_HTML_TO_JSX, value -> settings.CONVERT_HTML_TO_JSX = value);
    }
  }

  @Override
  public JComponent createComponent() {
    JComponent result = super.createComponent();
    assert result != null;
    // The panel is wrapped in a titled "JavaScript" border. The assert makes clear the superclass
    // is expected to build a component here.
    result.setBorder(IdeBorderFactory.createTitledBorder("JavaScript"));
    return result;
  }
}
