/*
 * Presents one class in the type hierarchy tree. update refreshes the icon only when the base
 * update reports changes, then rebuilds the label from the class name and its location. It reports
 * a change when the new label differs from the previous one. The name uses the node's color when
 * one is set, and the location uses the package-name attributes.
 */
package com.intellij.lang.javascript.hierarchy.type.jsclass;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.util.CompositeAppearance;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.Font;

/**
 * Node of a class in the type hierarchy: the class name, then its package (or file) in
 * parentheses.
 */
public class JSTypeHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
  public JSTypeHierarchyNodeDescriptor(final Project project,
                                       final HierarchyNodeDescriptor parentDescriptor,
                                       final JSClass jsClass,
                                       final boolean isBase) {
    super(project, parentDescriptor, jsClass, isBase);
  }

  public final JSClass getJsClass() {
    return (JSClass)getPsiElement();
  }

  public final boolean update() {
    boolean changes = super.update();
    final JSClass jsClass = getJsClass();
    // When the class element is gone, the node is marked invalid instead of being drawn.
    if (jsClass == null) {
      return invalidElement();
    }

    if (changes) {
      setIcon(jsClass.getIcon(Iconable.ICON_FLAG_VISIBILITY));
      // The base node of the hierarchy gets the base marker layered over its class icon.
      if (myIsBase) setIcon(getBaseMarkerIcon(getIcon()));
    }

    // The old label is kept for comparison, so a change in the text alone still counts as a
    // change.
    final CompositeAppearance oldText = myHighlightedText;
    myHighlightedText = new CompositeAppearance();

    TextAttributes classNameAttributes = null;
    if (myColor != null) {
      classNameAttributes = new TextAttributes(myColor, null, null, null, Font.PLAIN);
    }
    myHighlightedText.getEnding().addText(StringUtil.notNullize(jsClass.getName()), classNameAttributes);

    String location = getLocation(jsClass);
    if (location != null) {
      myHighlightedText.getEnding().addText(" (" + location + ")", getPackageNameAttributes());
    }
    // The plain text of the label, name and location together, also becomes the node name.
    myName = myHighlightedText.getText();

    if (!Comparing.equal(myHighlightedText, oldText)) {
      changes = true;
    }
    return changes;
  }

  /**
   * The package of a class with a qualified name, or else the name of its file.
   */
  private static String getLocation(JSClass jsClass) {
    String qName = jsClass.getQualifiedName();
    String name = jsClass.getName();
    // Example: qName "a.b.Foo" with name "Foo" gives "a.b". The length check rejects a qName of
    // just ".Foo", which would leave an empty package.
    if (qName != null && name != null && qName.length() > name.length() + 1 && qName.endsWith("." + name)) {
      return qName.substring(0, qName.length() - name.length() - 1);
    }
    // Without a package, the file name is used, for example "foo.ts". The result is null when the
    // class has no containing file or virtual file.
    return jsClass.getContainingFile() != null && jsClass.getContainingFile().getVirtualFile() != null
           ? jsClass.getContainingFile().getVirtualFile().getName() : null;
  }
}
