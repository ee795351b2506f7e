package com.intellij.psi.css.descriptor;

import java.util.Comparator;

/**
 * Orders descriptors from the latest CSS level down to the earliest, unknown levels last.
 */
public class CssVersionDescriptorComparator implements Comparator<CssElementDescriptor> {
  @Override
  public int compare(CssElementDescriptor o1, CssElementDescriptor o2) {
    // Arguments are swapped for descending order: CSS 3 sorts before CSS 2.1.
    return Integer.compare(rank(o2.getCssVersion()), rank(o1.getCssVersion()));
  }

  private static int rank(CssElementDescriptor.CssVersion version) {
    // UNKNOWN gets -1 so it stays last wherever it is declared.
    return version == CssElementDescriptor.CssVersion.UNKNOWN ? -1 : version.ordinal();
  }
}
