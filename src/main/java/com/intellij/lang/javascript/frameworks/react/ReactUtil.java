/*
 * Holds the React property, method, prop and module name strings shared by the React support
 * classes, such as the implicit-usage and rename code; the private constructor keeps it from being
 * instantiated.
 */
package com.intellij.lang.javascript.frameworks.react;

public class ReactUtil {
  public static final String FRAGMENT_NAME = "Fragment";

  public static final String CONTEXT_TYPES_PROPERTY = "contextTypes";
  public static final String DISPLAY_NAME_PROPERTY = "displayName";
  public static final String CHILD_CONTEXT_TYPES_PROPERTY = "childContextTypes";
  public static final String PROP_TYPES_PROPERTY = "propTypes";
  public static final String DEFAULT_PROPS_PROPERTY = "defaultProps";
  public static final String GET_DEFAULT_PROPS_METHOD = "getDefaultProps";
  public static final String RENDER_METHOD = "render";
  public static final String CONTEXT_PROPERTY = "context";
  public static final String CHILDREN_PROPERTY = "children";
  public static final String SET_STATE_METHOD = "setState";
  /**
   * The rename processor checks implicit prop elements against this namespace name.
   */
  public static final String PROPS = "props";
  public static final String STATE = "state";
  public static final String KEY_PROP = "key";
  public static final String REF_PROP = "ref";
  /**
   * Module specifiers are lower case and differ from the React variable name that the
   * implicit-usage check matches.
   */
  public static final String REACT_DEFAULT_MODULE_NAME = "react";
  public static final String PROP_TYPES_MODULE_NAME = "prop-types";

  private ReactUtil() {
  }
}
