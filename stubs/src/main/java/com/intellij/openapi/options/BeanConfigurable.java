// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A page of check boxes, each read from and written to a property of one bean.
 */
public abstract class BeanConfigurable<T> implements UnnamedConfigurable {
  private final T myInstance;
  private final List<CheckBoxField> myFields = new ArrayList<>();

  protected BeanConfigurable(@NotNull T beanInstance) {
    myInstance = beanInstance;
  }

  /**
   * Typed as Object here, while the IDE's BeanConfigurable returns the bean as T, so a caller of
   * this stub must cast it.
   */
  protected Object getInstance() {
    return myInstance;
  }

  protected void checkBox(@NotNull String title, @NotNull Supplier<Boolean> getter, @NotNull Consumer<Boolean> setter) {
    myFields.add(new CheckBoxField(title, getter, setter));
  }

  @Override
  public JComponent createComponent() {
    JPanel panel = new JPanel(new GridLayout(myFields.size(), 1));
    for (CheckBoxField field : myFields) {
      panel.add(field.myCheckBox);
    }
    reset();
    return panel;
  }

  @Override
  public boolean isModified() {
    for (CheckBoxField field : myFields) {
      if (field.myCheckBox.isSelected() != field.myGetter.get()) return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    for (CheckBoxField field : myFields) {
      field.mySetter.accept(field.myCheckBox.isSelected());
    }
  }

  @Override
  public void reset() {
    for (CheckBoxField field : myFields) {
      field.myCheckBox.setSelected(field.myGetter.get());
    }
  }

  private static final class CheckBoxField {
    private final JCheckBox myCheckBox;
    private final Supplier<Boolean> myGetter;
    private final Consumer<Boolean> mySetter;

    private CheckBoxField(@NotNull String title, @NotNull Supplier<Boolean> getter, @NotNull Consumer<Boolean> setter) {
      myCheckBox = new JCheckBox(title);
      myGetter = getter;
      mySetter = setter;
    }
  }
}
