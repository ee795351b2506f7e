// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.impl.convert;

import com.intellij.conversion.CannotConvertException;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;

public final class JDomConvertingUtil {
  private JDomConvertingUtil() {
  }

  @NotNull
  public static Document loadDocument(@NotNull File file) throws CannotConvertException {
    try {
      return new SAXBuilder().build(file);
    }
    catch (JDOMException | IOException e) {
      throw new CannotConvertException(file.getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }
}
