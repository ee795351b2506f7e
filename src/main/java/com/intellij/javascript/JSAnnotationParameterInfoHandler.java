/*
 * Shows parameter hints for JavaScript attributes that are backed by an XML element descriptor,
 * listing that descriptor's attributes. On creation the handler finds the JSAttribute enclosing
 * the caret, stores its descriptor as the single item to show and anchors the hint at the
 * attribute's text offset. On each update it hides the hint when the caret is in a different
 * attribute; otherwise it highlights the current parameter by counting commas before the caret.
 * updateUI marks which attribute names already have a value.
 */
package com.intellij.javascript;

import com.intellij.codeInsight.hint.api.impls.XmlParameterInfoHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.MutableLookupElement;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeImpl;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.ParameterInfoUtils;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Function;
import com.intellij.xml.XmlElementDescriptor;

import org.jetbrains.annotations.NotNull;

public class JSAnnotationParameterInfoHandler implements ParameterInfoHandler<JSAttribute, XmlElementDescriptor> {
  public boolean couldShowInLookup() {
    return true;
  }

  public Object[] getParametersForLookup(LookupElement item, ParameterInfoContext context) {
    // Lookup items that are not MutableLookupElement yield null, an XmlElementDescriptor object
    // yields a one-element array, and any other object yields an empty array.
    if (!(item instanceof MutableLookupElement)) return null;

    Object object = item.getObject();
    
    if (object instanceof XmlElementDescriptor) {
      return new Object[]{object};
    }

    return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
  }

  @Override
  public JSAttribute findElementForParameterInfo(@NotNull CreateParameterInfoContext context) {
    final JSAttribute jsAttribute = ParameterInfoUtils.findParentOfType(context.getFile(), context.getOffset(), JSAttribute.class);

    if (jsAttribute != null) {
      // The backed descriptor is read from JSAttributeImpl. An attribute without one leaves this
      // method returning null, so no hint is shown.
      final XmlElementDescriptor descriptor = ((JSAttributeImpl)jsAttribute).getBackedDescriptor();

      if (descriptor != null) {
        context.setItemsToShow(new Object[]{descriptor});
        return jsAttribute;
      }
    }

    return null;
  }

  @Override
  public void showParameterInfo(@NotNull final JSAttribute element, @NotNull CreateParameterInfoContext context) {
    context.showHint(element, element.getTextOffset(), this);
  }

  @Override
  public JSAttribute findElementForUpdatingParameterInfo(@NotNull UpdateParameterInfoContext context) {
    return ParameterInfoUtils.findParentOfType(context.getFile(), context.getOffset(), JSAttribute.class);
  }

  @Override
  public void updateParameterInfo(@NotNull final JSAttribute parameterOwner, @NotNull UpdateParameterInfoContext context) {
    // The check compares identity, so moving the caret into another attribute closes the hint
    // instead of retargeting it.
    if (context.getParameterOwner() != parameterOwner) {
      context.removeHint();
      return;
    }

    // The index counts COMMA tokens in the attribute's node before the caret, so a caret in the
    // second name=value pair gives index 1.
    final int currentParameterIndex = ParameterInfoUtils.getCurrentParameterIndex(parameterOwner.getNode(), context.getOffset(), JSTokenTypes.COMMA);
    context.setCurrentParameter(currentParameterIndex);
  }

  @Override
  public void updateUI(XmlElementDescriptor p, @NotNull final ParameterInfoUIContext context) {
    XmlParameterInfoHandler.updateElementDescriptor(p, context, new Function<String, Boolean>() {
      // The owner is read once, when the function object is created, and is reused for every name
      // the descriptor asks about.
      final JSAttribute attr = (JSAttribute)context.getParameterOwner();

      public Boolean fun(String parameterName) {
        // A parameter counts as already supplied when the attribute holds a value for that name.
        return attr.getValueByName(parameterName) != null;
      }
    });
  }
}
