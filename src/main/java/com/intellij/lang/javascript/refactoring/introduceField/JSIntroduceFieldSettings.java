package com.intellij.lang.javascript.refactoring.introduceField;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.introduce.BaseIntroduceSettings;

/**
 * Introduce Field settings: the field's visibility and where it gets its value.
 */
public interface JSIntroduceFieldSettings extends BaseIntroduceSettings {
  /**
   * The field dialog builds its buttons from values() into an EnumMap, so this declaration order
   * is the on-screen order.
   */
  enum InitializationPlace {
    /** in the method the expression was taken from */
    CurrentMethod,
    /** in the field's own initializer */
    FieldDeclaration,
    /** at the start of the constructor */
    Constructor
  }

  JSAttributeList.AccessType getAccessType();

  InitializationPlace getInitializationPlace();
}
