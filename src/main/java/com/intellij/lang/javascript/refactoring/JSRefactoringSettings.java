package com.intellij.lang.javascript.refactoring;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Choices of the JavaScript refactoring dialogs that are kept between runs. The public fields are
 * the stored state.
 */
@State(name = "JSRefactoringSettings", storages = @Storage("other.xml"))
public class JSRefactoringSettings implements PersistentStateComponent<JSRefactoringSettings> {
  /** Inline only the invoked usage rather than all of them and the declaration. */
  public boolean INLINE_THIS = false;

  public static JSRefactoringSettings getInstance() {
    return ServiceManager.getService(JSRefactoringSettings.class);
  }

  @Override
  public @Nullable JSRefactoringSettings getState() {
    // The component is its own state, so changes to the public fields are saved without copying.
    return this;
  }

  @Override
  public void loadState(@NotNull JSRefactoringSettings state) {
    // Copies the stored fields onto this instance, the one getInstance hands out, so existing
    // holders see the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }
}
