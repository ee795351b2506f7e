package com.intellij.lang.javascript.generation;

/**
 * Which accessor of a property is generated.
 */
public enum JSGetterSetterGenerationMode {
  /**
   * One accessor per mode; none of them produces both.
   */
  Getter,
  Setter
}
