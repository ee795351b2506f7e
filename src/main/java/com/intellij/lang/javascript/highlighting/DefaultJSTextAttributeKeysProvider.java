/*
 * Supplies the default editor color keys for JavaScript classes, instance methods, instance
 * fields, local and global variables and parameters, each mapped directly to a JSHighlighter
 * constant and handed out through one shared instance.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public class DefaultJSTextAttributeKeysProvider extends JSTextAttributeKeysProvider {
  /**
   * Created eagerly when the class loads; with the constructor private, getInstance is the only
   * way to reach a provider of this exact type.
   */
  private final static DefaultJSTextAttributeKeysProvider ourInstance = new DefaultJSTextAttributeKeysProvider();

  public static DefaultJSTextAttributeKeysProvider getInstance() {
    return ourInstance;
  }

  private DefaultJSTextAttributeKeysProvider() {
  }

  @Override
  public TextAttributesKey getTextAttributesKeyForClass() {
    return JSHighlighter.JS_CLASS;
  }

  @Override
  public TextAttributesKey getTextAttributesKeyForInstanceMethod() {
    return JSHighlighter.JS_INSTANCE_MEMBER_FUNCTION;
  }

  @Override
  public TextAttributesKey getTextAttributesKeyForInstanceField() {
    return JSHighlighter.JS_INSTANCE_MEMBER_VARIABLE;
  }

  @Override
  public TextAttributesKey getAttributesKeyForLocalVariable() {
    return JSHighlighter.JS_LOCAL_VARIABLE;
  }

  @Override
  public TextAttributesKey getAttributesKeyForGlobalVariable() {
    return JSHighlighter.JS_GLOBAL_VARIABLE;
  }

  @Override
  public TextAttributesKey getAttributesKeyForParameter() {
    return JSHighlighter.JS_PARAMETER;
  }
}
