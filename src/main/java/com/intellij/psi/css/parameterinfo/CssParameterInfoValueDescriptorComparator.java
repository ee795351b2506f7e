/*
 * Orders CSS value descriptors by structure, so descriptors with the same shape compare equal; the
 * parameter-info handler uses this to drop duplicates. Occurrence bounds and comma separation come
 * first. Two groups without names are then compared by type, separator and children, recursing
 * through this comparator.
 */
package com.intellij.psi.css.parameterinfo;

import com.intellij.openapi.util.Comparing;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.impl.descriptor.value.CssGroupValue;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CssParameterInfoValueDescriptorComparator implements Comparator<CssValueDescriptor> {
  @Override
  public int compare(CssValueDescriptor o1, CssValueDescriptor o2) {
    // Identity shortcut; also ends recursion when a child is compared with itself.
    if (o1 == o2) return 0;

    int result;

    result = Comparing.compare(o1.getMinOccur(), o2.getMinOccur());
    if (result != 0) return result;

    result = Comparing.compare(o1.getMaxOccur(), o2.getMaxOccur());
    if (result != 0) return result;

    String presentableName1 = o1.getPresentableName();
    String presentableName2 = o2.getPresentableName();

    // Presentable names are compared last for non-groups. Groups compare them unless both names
    // are empty.
    result = Comparing.compare(o1.isCommaSeparated(), o2.isCommaSeparated());
    if (result != 0) return result;

    // Unnamed groups have no name to tell them apart, so they are compared by content.
    if (o1 instanceof CssGroupValue && o2 instanceof CssGroupValue &&
        presentableName1.isEmpty() && presentableName2.isEmpty()
      ) {
      result = Comparing.compare(((CssGroupValue)o1).getType().ordinal(), ((CssGroupValue)o2).getType().ordinal());
      if (result != 0) return result;

      CssValueDescriptor separator1 = ((CssGroupValue)o1).getValuesSeparator();
      CssValueDescriptor separator2 = ((CssGroupValue)o2).getValuesSeparator();

      // A group with a separator sorts after one without; two separators compare by name.
      if (separator1 != null && separator2 != null) {
        result = Comparing.compare(separator1.getPresentableName(), separator2.getPresentableName());
        if (result != 0) return result;
      }
      else if (separator1 != null) {
        return 1;
      }
      else if (separator2 != null) {
        return -1;
      }

      final List<CssValueDescriptor> children1 = new ArrayList<>(((CssGroupValue)o1).getChildren());
      final List<CssValueDescriptor> children2 = new ArrayList<>(((CssGroupValue)o2).getChildren());

      // Except for type ALL, children are sorted first, so their listed order does not change the
      // result; for ALL the order counts.
      if (((CssGroupValue)o1).getType() != CssGroupValue.Type.ALL) {
        Collections.sort(children1, this);
        Collections.sort(children2, this);
      }

      return ContainerUtil.compareLexicographically(children1, children2, this);
    }
    else if (o1 instanceof CssGroupValue && o2 instanceof CssGroupValue) {
      return Comparing.compare(presentableName1, presentableName2);
    }
    else if (o1 instanceof CssGroupValue) {
      // Any group sorts after any non-group.
      return 1;
    }
    else if (o2 instanceof CssGroupValue) {
      return -1;
    }
    else {
      return Comparing.compare(presentableName1, presentableName2);
    }
  }
}
