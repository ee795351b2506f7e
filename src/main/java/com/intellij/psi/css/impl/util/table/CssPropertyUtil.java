package com.intellij.psi.css.impl.util.table;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Vendor prefixes of property, function and at-rule names.
 */
public final class CssPropertyUtil {
  /**
   * Checked in list order against the lower-cased name. None of these is a prefix of another, so
   * the order does not change the result.
   */
  @NonNls private static final List<String> VENDOR_PREFIXES = Arrays.asList("-webkit-", "-moz-", "-ms-", "-o-", "-khtml-", "-epub-", "mso-");

  private CssPropertyUtil() {
  }

  /**
   * The vendor prefix the name starts with ("-webkit-" for "-webkit-transition"), "" when it has none.
   */
  @NotNull
  public static String getVendorPrefix(@NotNull String name) {
    String lower = StringUtil.toLowerCase(name);
    for (String prefix : VENDOR_PREFIXES) {
      // Cut from the original name, so its case is kept: "-WebKit-box" gives "-WebKit-".
      if (lower.startsWith(prefix)) return name.substring(0, prefix.length());
    }
    return "";
  }

  @NotNull
  public static String getElementNameWithoutVendorPrefix(@NotNull String name) {
    // A name without prefix comes back whole.
    return name.substring(getVendorPrefix(name).length());
  }

  /**
   * Whether the name carries a vendor prefix.
   */
  public static boolean isVendorSpecificElement(@NotNull String name) {
    return !getVendorPrefix(name).isEmpty();
  }
}
