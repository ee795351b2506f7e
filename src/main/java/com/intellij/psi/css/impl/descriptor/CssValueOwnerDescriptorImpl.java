/*
 * Base descriptor for a CSS element that owns a value grammar. It renders that grammar as an HTML
 * help string. A parameter-info visitor produces the grammar line, which is wrapped in code tags.
 * A second visitor then appends one line per grammar node that has a description. Equality and
 * hashing add the value descriptor to whatever the base class compares.
 */
package com.intellij.psi.css.impl.descriptor;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.css.descriptor.CssValueOwnerDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.impl.descriptor.value.CssGroupValue;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorVisitorImpl;
import com.intellij.psi.css.impl.descriptor.visitor.CssParameterInfoValueDescriptorsVisitor;

import org.jetbrains.annotations.NotNull;

public abstract class CssValueOwnerDescriptorImpl extends CssElementDescriptorBase implements CssValueOwnerDescriptor {
  @NotNull private final CssValueDescriptor myValueDescriptor;

  protected CssValueOwnerDescriptorImpl(@NotNull CssCommonDescriptorData commonDescriptorData, @NotNull CssValueDescriptor valueDescriptor) {
    super(commonDescriptorData);
    myValueDescriptor = valueDescriptor;
  }

  @Override
  @NotNull
  public CssValueDescriptor getValueDescriptor() {
    return myValueDescriptor;
  }

  @Override
  @NotNull
  public String getValuePresentableDescription() {
    final StringBuilder builder = new StringBuilder();

    final CssParameterInfoValueDescriptorsVisitor parameterInfoBuilder = new CssParameterInfoValueDescriptorsVisitor(null, true, true);
    myValueDescriptor.accept(parameterInfoBuilder);
    // trimEnd strips the suffix only when it is present. For example, "auto | <length> | [initial
    // | inherit | unset | revert]" becomes "auto | <length>", while text without that exact tail
    // is left as is.
    final String withoutGlobals = StringUtil.trimEnd(parameterInfoBuilder.getParameterInfo(), " | [initial | inherit | unset | revert]");

    builder.append("<code>").append(withoutGlobals).append("</code>");
    // The descriptions are appended after the code block, so the grammar line always comes first,
    // even when no node has a description.
    printValueDescription(myValueDescriptor, builder);

    return builder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CssValueOwnerDescriptorImpl)) return false;
    // Runs after the instanceof check, so the base class only ever sees objects of this family;
    // the value descriptor is compared only once the base fields match.
    if (!super.equals(o)) return false;

    CssValueOwnerDescriptorImpl that = (CssValueOwnerDescriptorImpl)o;

    if (!myValueDescriptor.equals(that.myValueDescriptor)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Uses the same field as equals, so descriptors that are equal also hash equally.
    result = 31 * result + myValueDescriptor.hashCode();
    return result;
  }

  private static void printValueDescription(@NotNull CssValueDescriptor descriptor, @NotNull final StringBuilder builder) {
    descriptor.accept(new CssValueDescriptorVisitorImpl() {
      @Override
      public void visitGroupValue(@NotNull CssGroupValue groupValue) {
        visitValue(groupValue);
        groupValue.acceptChildren(this);
      }

      @Override
      public void visitValue(@NotNull CssValueDescriptor value) {
        final String description = value.getDescription();

        // Nodes with an empty description contribute nothing, not even a line break.
        if (!description.isEmpty()) {
          // Only the name is XML-escaped; the description text is appended as given, so any markup
          // in it reaches the HTML unchanged.
          builder.append("<br/>")
            .append("<code>").append(StringUtil.escapeXmlEntities(value.getPresentableName())).append("</code>")
            .append(" &ndash; ")
            .append(description);
        }
      }
    });
  }
}
