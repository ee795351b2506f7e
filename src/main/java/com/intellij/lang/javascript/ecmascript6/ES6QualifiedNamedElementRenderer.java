/*
 * Renders a named element as the name under which it is exported. Elements that are not exported
 * come out as an empty string rather than null.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.flex.JSQualifiedNamedElementRenderer;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.openapi.util.text.StringUtil;

public class ES6QualifiedNamedElementRenderer<T extends JSElement> extends JSQualifiedNamedElementRenderer<T> {

  @Override
  public String getElementText(T element) {
    // An exported name takes priority. Every other path ends in an empty string: for a direct
    // child of an export assignment, notNullize turns a null lookup into "", and everything else
    // returns "" outright.
    String exportedElementName = ES6ImportPsiUtil.getExportedElementName(element);
    if (exportedElementName != null) {
      return exportedElementName;
    }

    if (element.getParent() instanceof JSExportAssignment) {
      return StringUtil.notNullize(ES6ImportPsiUtil.getExportedElementName(element));
    }

    return "";
  }
}
