/*
 * Builds the structure view for one element of a JavaScript file, which may be the file itself.
 * The base model gets the containing file, while getRoot wraps the stored element anew on each
 * call. The tree offers one filter, two sorters and one grouper, each kept in an array created per
 * model. The grouper moves children marked as inherited into one JSSuperGroup per declaring class.
 * isAlwaysLeaf marks plain variables without an initializer as leaves.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TextEditorBasedStructureViewModel;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.Group;
import com.intellij.ide.util.treeView.smartTree.Grouper;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The structure view of a JavaScript file (or of one element of it): declarations sorted by kind,
 * inherited members grouped by the supertype they come from, members of Object hidden unless
 * asked for.
 */
public class JSStructureViewModel extends TextEditorBasedStructureViewModel implements StructureViewModel.ElementInfoProvider {
  /**
   * The element kinds the base model may match against the caret position to pick the element to
   * select in the view.
   */
  private static final Class[] SUITABLE_CLASSES = {JSFunction.class, JSClass.class, JSVariable.class, JSProperty.class,
    JSDefinitionExpression.class};

  /**
   * Can be narrower than the file handed to the base class, so the tree can show a single element.
   */
  private final PsiElement myRoot;
  /**
   * The getters return these arrays as they are, so callers share them with the model.
   */
  private final Filter[] myFilters = {new JSInheritedFromObjectFilter()};
  /**
   * Kind sorting comes before the alphabetical sorter in the order returned to the tree.
   */
  private final Sorter[] mySorters = {new JSKindSorter(), Sorter.ALPHA_SORTER};
  private final Grouper[] myGroupers = {new JSSuperTypesGrouper()};

  public JSStructureViewModel(@NotNull PsiElement root, @Nullable Editor editor) {
    super(editor, root.getContainingFile());
    myRoot = root;
  }

  /**
   * The root node of the view.
   */
  @NotNull
  protected JSStructureViewElementBase createRoot(PsiElement element) {
    // Asks DialectDetector whether the element is ActionScript and passes the answer to the
    // element. Subclasses can override this to use another root type.
    return new JSStructureViewElement(element, DialectDetector.isActionScript(element));
  }

  @NotNull
  @Override
  public StructureViewTreeElement getRoot() {
    // Builds a new root element on each call rather than caching one.
    return createRoot(myRoot);
  }

  @Override
  protected Class[] getSuitableClasses() {
    return SUITABLE_CLASSES;
  }

  @Override
  public Filter[] getFilters() {
    return myFilters;
  }

  @Override
  public Sorter[] getSorters() {
    return mySorters;
  }

  @Override
  public Grouper[] getGroupers() {
    return myGroupers;
  }

  @Override
  public boolean isAlwaysShowsPlus(StructureViewTreeElement element) {
    // A node shows an expand sign only when it actually has children.
    return false;
  }

  @Override
  public boolean isAlwaysLeaf(StructureViewTreeElement element) {
    Object value = element.getValue();
    // For example, `var x;` is a leaf and `var x = {a: 1};` is not. Functions are excluded even
    // when they are also variables.
    return value instanceof JSVariable && !(value instanceof JSFunction) && ((JSVariable)value).getInitializer() == null;
  }

  /**
   * Puts inherited members under a group of the supertype that declares them.
   */
  private static class JSSuperTypesGrouper implements Grouper {
    /**
     * Returned by getName as the identifier of this grouping action.
     */
    private static final String ID = "SHOW_CLASSES";

    @NotNull
    @Override
    public Collection<Group> group(@NotNull AbstractTreeNode<?> parent, @NotNull Collection<TreeElement> children) {
      // The linked map keeps groups in the order that each declaring class first appears among the
      // children.
      Map<JSClass, JSSuperGroup> groups = new LinkedHashMap<>();
      for (TreeElement child : children) {
        // Children that are not inherited, or are not JSStructureViewElementBase, stay ungrouped
        // under the parent.
        if (!(child instanceof JSStructureViewElementBase) || !((JSStructureViewElementBase)child).isInherited()) continue;
        JSClass declaringClass = JSUtils.getMemberContainingClass(((JSStructureViewElementBase)child).getElement());
        // An inherited member with no containing class gets no group.
        if (declaringClass == null) continue;
        // One group per class: the first member of a class creates its group, and later members of
        // that class are appended to it in order.
        groups.computeIfAbsent(declaringClass, JSSuperGroup::new).addChild(child);
      }
      // Empty when no child is inherited, so the tree shows no groups.
      return new ArrayList<>(groups.values());
    }

    @NotNull
    @Override
    public ActionPresentation getPresentation() {
      // The label shown for the grouping action, with no description and no icon.
      return new ActionPresentationData("Group by Defining Type", null, null);
    }

    @NotNull
    @Override
    public String getName() {
      return ID;
    }
  }
}
