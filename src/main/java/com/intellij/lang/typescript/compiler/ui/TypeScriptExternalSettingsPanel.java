/*
 * Builds one checkbox per server service setting, adds each to the given form builder, and keeps a
 * map from each setting to its checkbox so that isModified, reset and apply can compare, restore
 * and store every setting's useService flag.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExternalSettingsPanel {

  @NotNull
  private final Map<TypeScriptServerServiceSettings, JBCheckBox> myServiceCheckboxes;

  protected TypeScriptExternalSettingsPanel(@NotNull final List<TypeScriptServerServiceSettings> additionalSettings,
                                                   @NotNull final FormBuilder serviceNestedOptionsBuilder) {
    myServiceCheckboxes = new LinkedHashMap<TypeScriptServerServiceSettings, JBCheckBox>();

    for (final TypeScriptServerServiceSettings additionalSetting : additionalSettings) {
      final JBCheckBox checkBox = new JBCheckBox(additionalSetting.getTitle());
      checkBox.setBorder(JBUI.Borders.empty());
      // Each checkbox starts from the setting's current value, so a newly built panel reports no
      // change.
      checkBox.setSelected(additionalSetting.isUseService());

      myServiceCheckboxes.put(additionalSetting, checkBox);

      serviceNestedOptionsBuilder.addComponent(checkBox);
    }
  }

  public boolean isModified() {
    for (final Map.Entry<TypeScriptServerServiceSettings, JBCheckBox> entry : myServiceCheckboxes.entrySet()) {
      // This returns at the first setting whose checkbox differs; an empty list yields false.
      if (entry.getKey().isUseService() != entry.getValue().isSelected()) {
        return true;
      }
    }
    return false;
  }

  public void reset() {
    for (final Map.Entry<TypeScriptServerServiceSettings, JBCheckBox> entry : myServiceCheckboxes.entrySet()) {
      entry.getValue().setSelected(entry.getKey().isUseService());
    }
  }

  public void apply() {
    for (final Map.Entry<TypeScriptServerServiceSettings, JBCheckBox> entry : myServiceCheckboxes.entrySet()) {
      // Each checkbox's state is written to its own setting, with no cross-setting checks.
      entry.getKey().setUseService(entry.getValue().isSelected());
    }
  }
}
