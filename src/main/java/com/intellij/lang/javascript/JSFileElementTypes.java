/*
 * Declares one shared file element type per JavaScript language variant, each built by
 * JSFileElementType.create from a language or dialect object. Interface fields are implicitly
 * public static final, so each constant is created once, when the interface is first initialized.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.types.JSFileElementType;

public interface JSFileElementTypes {
  /**
   * FILE is the only constant built from the base JavascriptLanguage instance; the other ten are
   * built from dialect objects held by JavaScriptSupportLoader.
   */
  JSFileElementType FILE = JSFileElementType.create(JavascriptLanguage.INSTANCE);
  JSFileElementType ECMA6_FILE = JSFileElementType.create(JavaScriptSupportLoader.ECMA_SCRIPT_6);
  JSFileElementType ECMA4_FILE = JSFileElementType.create(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
  JSFileElementType GWT_FILE = JSFileElementType.create(JavaScriptSupportLoader.GWT_DIALECT);
  JSFileElementType JS15_FILE = JSFileElementType.create(JavaScriptSupportLoader.JAVASCRIPT_1_5);
  JSFileElementType JS16_FILE = JSFileElementType.create(JavaScriptSupportLoader.JAVASCRIPT_1_6);
  JSFileElementType JS17_FILE = JSFileElementType.create(JavaScriptSupportLoader.JAVASCRIPT_1_7);
  JSFileElementType JS18_FILE = JSFileElementType.create(JavaScriptSupportLoader.JAVASCRIPT_1_8);
  JSFileElementType NASHORN_JS_FILE = JSFileElementType.create(JavaScriptSupportLoader.NASHORN_JS);
  JSFileElementType JSX_FILE = JSFileElementType.create(JavaScriptSupportLoader.JSX_HARMONY);
  JSFileElementType FLOW_FILE = JSFileElementType.create(JavaScriptSupportLoader.FLOW_JS);
}
