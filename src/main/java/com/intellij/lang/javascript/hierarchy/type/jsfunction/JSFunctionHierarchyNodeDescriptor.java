/*
 * Represents one node in these hierarchy trees, wrapping a JSPsiElementBase that may also be the
 * tree's base element. update refreshes the icon and the highlighted label, which holds the
 * element name followed by its file name, and reports whether the node changed.
 */
package com.intellij.lang.javascript.hierarchy.type.jsfunction;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.util.CompositeAppearance;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PlatformIcons;

import java.awt.Font;

public class JSFunctionHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
  public JSFunctionHierarchyNodeDescriptor(final Project project,
                                        final HierarchyNodeDescriptor parentDescriptor,
                                        final JSPsiElementBase jsFunction, final boolean isBase) {
    super(project, parentDescriptor, jsFunction, isBase);
  }

  public final JSPsiElementBase getJSFunction() {
    return (JSPsiElementBase)getPsiElement();
  }

  /**
   * The result starts as super.update's flag and also becomes true if the rebuilt label differs
   * from the previous one. With a null element the node is reported through invalidElement() and
   * nothing else is done.
   */
  public final boolean update() {
    boolean changes = super.update();
    if (getJSFunction() == null) {
      return invalidElement();
    }

    final JSPsiElementBase jsFunction = getJSFunction();

    if (jsFunction.isClassOrInterface() == JSElementBase.ClassOrInterface.INTERFACE) {
      setIcon(PlatformIcons.INTERFACE_ICON);
    }

    if (changes) {
      // The base marker is layered on the current icon only when super.update reported a change.
      if (myIsBase) setIcon(getBaseMarkerIcon(getIcon()));
    }

    final CompositeAppearance oldText = myHighlightedText;
    // The label is rebuilt from scratch on each call so the comparison below can detect a rename
    // or a move.
    myHighlightedText = new CompositeAppearance();

    TextAttributes classNameAttributes = null;
    if (myColor != null) {
      // When a colour is set, the name uses it in plain font; otherwise the name gets null
      // attributes.
      classNameAttributes = new TextAttributes(myColor, null, null, null, Font.PLAIN);
    }
    myHighlightedText.getEnding().addText(jsFunction.getName(), classNameAttributes);

    // getContainingFile is only reached for a valid element, and the virtual file may still be
    // null.
    final VirtualFile file = jsFunction.isValid() ? jsFunction.getContainingFile().getVirtualFile():null;
    if (file != null) {
      // For a function foo in a.js the label becomes "foo (a.js)"; myName is updated only in this
      // case.
      myHighlightedText.getEnding().addText(" (" + file.getName() + ")", getPackageNameAttributes());
      myName = myHighlightedText.getText();
    }

    if (!Comparing.equal(myHighlightedText, oldText)) {
      changes = true;
    }
    return changes;
  }
}
