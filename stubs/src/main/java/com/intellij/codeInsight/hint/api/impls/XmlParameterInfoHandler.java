// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hint.api.impls;

import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.util.Function;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameter info of XML tags: their attributes.
 */
public final class XmlParameterInfoHandler {
  private XmlParameterInfoHandler() {
  }

  /**
   * Shows the attributes of the descriptor, comma separated; those not present yet (by the function) are shown disabled
   * ... as a whole when none is present.
   */
  public static void updateElementDescriptor(@Nullable XmlElementDescriptor descriptor,
                                             @NotNull ParameterInfoUIContext context,
                                             @NotNull Function<? super String, Boolean> attributePresentFun) {
    XmlAttributeDescriptor[] attributes = descriptor == null ? null : descriptor.getAttributesDescriptors(null);
    if (attributes == null || attributes.length == 0) {
      context.setUIComponentEnabled(false);
      return;
    }
    StringBuilder text = new StringBuilder();
    boolean anyPresent = false;
    for (XmlAttributeDescriptor attribute : attributes) {
      String name = attribute.getName();
      if (text.length() > 0) {
        text.append(", ");
      }
      text.append(name);
      if (Boolean.TRUE.equals(attributePresentFun.fun(name))) {
        anyPresent = true;
      }
    }
    context.setupUIComponentPresentation(text.toString(), -1, -1, !anyPresent, false, false, context.getDefaultParameterColor());
  }
}
