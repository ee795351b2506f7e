/*
 * Declares the persistent JavaScript library kind under the "javaScript" id, with empty
 * ScriptingLibraryProperties as its default and documentation roots added to the root types.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.PersistentLibraryKind;
import com.intellij.webcore.ScriptingLibraryProperties;

import org.jetbrains.annotations.NotNull;

public class JSLibraryKind extends PersistentLibraryKind<ScriptingLibraryProperties> {
  /**
   * One shared array is handed to every caller of getAdditionalRootTypes.
   */
  private static final OrderRootType[] ADDITIONAL_ROOT_TYPES = new OrderRootType[]{OrderRootType.DOCUMENTATION};

  public static final PersistentLibraryKind<ScriptingLibraryProperties> INSTANCE = new JSLibraryKind();

  public JSLibraryKind() {
    super("javaScript");
  }

  @NotNull
  @Override
  public ScriptingLibraryProperties createDefaultProperties() {
    return new ScriptingLibraryProperties();
  }

  @NotNull
  @Override
  public OrderRootType[] getAdditionalRootTypes() {
    return ADDITIONAL_ROOT_TYPES;
  }
}
