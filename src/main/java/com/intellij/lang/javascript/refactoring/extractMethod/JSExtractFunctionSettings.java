package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface JSExtractFunctionSettings {
  /**
   * @return name of the extracted method
   */
  String getMethodName();

  /**
   * @return the user selected access type of the extracted method
   */
  JSAttributeList.AccessType getAccessType();

  /**
   * Null when no parameter details were gathered, for example with the short
   * DefaultJSExtractFunctionSettings constructor.
   */
  @Nullable
  ParametersInfo getParametersInfo();

  /**
   * @return whether the user selected for the extracted method to be static
   */
  boolean makeStatic();

  /**
   * @return whether the user selected for the extracted method to be function expression
   */
  boolean makeFunctionExpression();

  JSExtractFunctionHandler.IntroductionScope getIntroductionScope();

  /**
   * variables holds the parameter candidates in order; variableOptions carries per-variable
   * choices keyed by the same elements, and a variable may have no entry.
   */
  class ParametersInfo {
    public final List<JSNamedElement> variables = new ArrayList<>(3);
    public final Map<JSNamedElement, ParameterInfo> variableOptions = new THashMap<>();
  }

  /**
   * Per-parameter choice: whether it is used, its type text, its position and its name.
   */
  class ParameterInfo {
    public final boolean used;
    public final String type;
    public final int index;
    public final String name;

    public ParameterInfo(final String name, boolean used, final String type, final int index) {
      this.name = name;
      this.used = used;
      this.type = type;
      this.index = index;
    }
  }
}
