// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

import java.io.*;

public final class JDOMUtil {
  private JDOMUtil() {
  }

  /**
   * The root element of the XML read from the stream; the stream is closed.
   */
  @NotNull
  public static Element load(@NotNull InputStream stream) throws JDOMException, IOException {
    try (InputStream in = stream) {
      return new SAXBuilder().build(in).getRootElement();
    }
  }

  public static void writeDocument(@NotNull Document document, @NotNull File file, @NotNull String lineSeparator) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      new XMLOutputter(Format.getPrettyFormat().setLineSeparator(lineSeparator)).output(document, out);
    }
  }
}
