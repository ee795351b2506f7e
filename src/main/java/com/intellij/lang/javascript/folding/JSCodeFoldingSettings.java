/*
 * Application-wide JavaScript folding preferences, kept as a persistent component in editor.xml.
 * To save, the platform calls getState, which returns this object so its public fields are
 * serialized directly. To restore, it calls loadState, which copies the loaded bean's fields onto
 * this instance. Callers get the single service through getInstance and read each flag through its
 * getter.
 */
package com.intellij.lang.javascript.folding;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which JavaScript regions are folded when a file is opened. The public fields are the stored
 * state.
 */
@State(name = "JSCodeFoldingSettings", storages = @Storage("editor.xml"))
public class JSCodeFoldingSettings implements PersistentStateComponent<JSCodeFoldingSettings> {
  /**
   * Everything starts expanded except imports and file headers; these initial values stay in
   * effect for any flag missing from the stored state.
   */
  public boolean COLLAPSE_METHODS = false;
  public boolean COLLAPSE_ONE_LINE_FUNCTIONS = false;
  public boolean COLLAPSE_OBJECT_LITERALS = false;
  public boolean COLLAPSE_ARRAY_LITERALS = false;
  public boolean COLLAPSE_XML_LITERALS = false;
  public boolean COLLAPSE_DOC_COMMENTS = false;
  public boolean COLLAPSE_IMPORTS = true;
  public boolean COLLAPSE_FILE_HEADERS = true;

  public static JSCodeFoldingSettings getInstance() {
    return ServiceManager.getService(JSCodeFoldingSettings.class);
  }

  @Override
  public @Nullable JSCodeFoldingSettings getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull JSCodeFoldingSettings state) {
    // Copying into this instance keeps the registered service object, so any code already holding
    // it sees the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }

  public boolean isCollapseMethods() {
    return COLLAPSE_METHODS;
  }

  public boolean isCollapseOneLineFunctions() {
    return COLLAPSE_ONE_LINE_FUNCTIONS;
  }

  public boolean isCollapseObjectLiterals() {
    return COLLAPSE_OBJECT_LITERALS;
  }

  public boolean isCollapseArrayLiterals() {
    return COLLAPSE_ARRAY_LITERALS;
  }

  public boolean isCollapseXmlLiterals() {
    return COLLAPSE_XML_LITERALS;
  }

  public boolean isCollapseDocComments() {
    return COLLAPSE_DOC_COMMENTS;
  }

  public boolean isCollapseImports() {
    return COLLAPSE_IMPORTS;
  }

  public boolean isCollapseFileHeaders() {
    return COLLAPSE_FILE_HEADERS;
  }
}
