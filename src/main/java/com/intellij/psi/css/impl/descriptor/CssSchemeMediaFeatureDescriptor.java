/*
 * Describes a scheme media feature by its common data and value grammar, reporting its kind as
 * media feature.
 */
package com.intellij.psi.css.impl.descriptor;

import com.intellij.css.util.CssConstants;
import com.intellij.psi.css.CssMediaFeatureDescriptor;
import com.intellij.psi.css.descriptor.CssMediaGroup;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * A media feature of the CSS scheme; media features apply to all media.
 */
public class CssSchemeMediaFeatureDescriptor extends CssValueOwnerDescriptorImpl implements CssMediaFeatureDescriptor {
  public CssSchemeMediaFeatureDescriptor(@NotNull CssCommonDescriptorData commonDescriptorData, @NotNull CssValueDescriptor valueDescriptor) {
    super(commonDescriptorData, valueDescriptor);
  }

  @NotNull
  @Override
  public CssMediaGroup[] getMediaGroups() {
    // Every media feature reports the same default groups from CssConstants, whatever its scheme
    // data says.
    return CssConstants.DEFAULT_MEDIA_GROUPS;
  }

  @NotNull
  @Override
  public String getElementTypeName() {
    return "media feature";
  }
}
