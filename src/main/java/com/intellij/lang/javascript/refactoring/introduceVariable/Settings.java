package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.lang.javascript.refactoring.introduce.BaseIntroduceSettings;

/**
 * Introduce Variable settings: on top of the name and type, the keyword the variable is declared
 * with.
 */
public interface Settings extends BaseIntroduceSettings {
  /**
   * The declaration keyword; the lowercase constant name is the keyword shown in the dialog.
   */
  enum IntroducedVarType {
    VAR, LET, CONST
  }

  IntroducedVarType getIntroducedVarType();
}
