/*
 * Registers the Flow dialect of JavaScript as a file type: a singleton bound to the FLOW_JS
 * language, with default extension "js.flow" and the generic JavaScript icon.
 */
package com.intellij.lang.javascript;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.types.JavaScriptDialectFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSFileType extends LanguageFileType implements JavaScriptDialectFileType {
  public static final LanguageFileType INSTANCE = new FlowJSFileType();

  /**
   * The private constructor keeps INSTANCE the only object; passing FLOW_JS here and returning it
   * from getDefaultLanguage keeps both views of the language the same.
   */
  private FlowJSFileType() {
    super(JavaScriptSupportLoader.FLOW_JS);
  }

  @NotNull
  @Override
  public String getName() {
    return "Flow";
  }

  @NotNull
  @Override
  public String getDescription() {
    return JSBundle.message("flow.filetype.description");
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "js.flow";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.JavaScript;
  }

  @NotNull
  @Override
  public JSLanguageDialect getDefaultLanguage() {
    return JavaScriptSupportLoader.FLOW_JS;
  }
}
