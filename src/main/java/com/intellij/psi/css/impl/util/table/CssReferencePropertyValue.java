package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssPropertyDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value that stands for the whole value of another property (named by its ref name), as the
 * parts of a shorthand do.
 */
public class CssReferencePropertyValue extends CssPropertyValueImpl {
  public CssReferencePropertyValue() {
    // There is no value of its own. The cast picks the value constructor instead of the group one,
    // which null alone could not choose between.
    super((Object)null);
  }

  /**
   * The descriptor of the referenced property.
   */
  @Nullable
  public CssPropertyDescriptor getRefDescriptor() {
    String refName = getRefName();
    // Looked up by name on every call, and null when no ref name is set.
    return refName != null ? CssElementDescriptorFactory.getDescriptor(refName) : null;
  }

  @Override
  public boolean isValueBelongs(@Nullable PsiElement element) {
    CssPropertyDescriptor descriptor = getRefDescriptor();
    return element != null && descriptor != null && descriptor.getValue().isValueBelongs(element);
  }

  @Override
  public int getCompletionCount(@NotNull CssCompletionContext context) {
    CssPropertyDescriptor descriptor = getRefDescriptor();
    // Without a referenced descriptor nothing is completed.
    return descriptor != null ? descriptor.getValue().getCompletionCount(context) : 0;
  }

  @Override
  public int getMaxValuesCount() {
    CssPropertyDescriptor descriptor = getRefDescriptor();
    // Without a referenced descriptor, one value at most is assumed.
    return descriptor != null ? descriptor.getValue().getMaxValuesCount() : 1;
  }
}
