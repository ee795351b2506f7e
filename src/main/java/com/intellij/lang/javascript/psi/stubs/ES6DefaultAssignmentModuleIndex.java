package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Default export assignments by the name of the module that the file forms.
 */
public class ES6DefaultAssignmentModuleIndex extends StringStubIndexExtension<JSExportAssignment> {
  /**
   * The index is identified by this name string, which must differ from every other stub index;
   * getKey returns this same constant.
   */
  public static final StubIndexKey<String, JSExportAssignment> KEY = StubIndexKey.createIndexKey("js.es6.default.assignment");

  @NotNull
  @Override
  public StubIndexKey<String, JSExportAssignment> getKey() {
    return KEY;
  }
}
