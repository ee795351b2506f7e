package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.xml.XmlAttributeDescriptor;

import org.jetbrains.annotations.Nullable;

/**
 * The descriptor of an attribute of a React component tag, which is a prop of the component: its
 * value has the type of the prop.
 */
public interface ReactAttributeDescriptor extends XmlAttributeDescriptor {
  /**
   * The type the prop declares, or null when it is not known.
   */
  @Nullable
  JSType getValueType();
}
