/*
 * Builds the subtypes tree: each node's children are the elements that
 * JSTypeEvaluateManager.iterateSubclasses reports as subclasses of the node's qualified name. Each
 * reported name is resolved through the dialect's class resolver, and implicit elements of minor
 * importance are dropped whenever the same name also resolves to a more significant element. The
 * first constructor makes the given element the base root; the second takes a ready-made root
 * descriptor.
 */
package com.intellij.lang.javascript.hierarchy.type.jsfunction;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSFunctionSubtypesHierarchyTreeStructure extends HierarchyTreeStructure {
  public JSFunctionSubtypesHierarchyTreeStructure(final Project project, final JSPsiElementBase jsFunction) {
    super(project, new JSFunctionHierarchyNodeDescriptor(project, null, jsFunction, true));
  }

  public JSFunctionSubtypesHierarchyTreeStructure(final Project project, final HierarchyNodeDescriptor descriptor) {
    super(project, descriptor);
  }

  @NotNull
  protected Object[] buildChildren(@NotNull final HierarchyNodeDescriptor descriptor) {
    JSPsiElementBase jsFunction = ((JSFunctionHierarchyNodeDescriptor)descriptor).getJSFunction();
    // A null qualified name produces no children.
    final String qName = JSHierarchyUtils.getQName(jsFunction);
    final List<JSPsiElementBase> subclasses = new ArrayList<JSPsiElementBase>();
    if (qName != null) {
      final List<Pair<JSPsiElementBase,String>> possibleSubclasses = new LinkedList<Pair<JSPsiElementBase, String>>();
      // Holds each name that resolved to at least one element that is not an implicit,
      // minor-importance element.
      final Set<String> hasNonImplicitNamespaceElement = new THashSet<String>();

      final PsiFile containingFile = jsFunction.getContainingFile();
      final JSClassResolver resolver = JSDialectSpecificHandlersFactory.forElement(jsFunction).getClassResolver();
      // The callback's qName parameter is the subclass name and shadows the outer one; returning
      // true keeps the iteration going through every subclass.
      JSTypeEvaluateManager.iterateSubclasses(jsFunction, qName, new JSTypeEvaluateManager.NamespaceProcessor() {
        public boolean process(final String qName, final VirtualFile file) {
          // Names are resolved in the resolve scope of the file holding the node's element, not of
          // the subclass file passed in.
          for (JSPsiElementBase element : resolver.findElementsByQNameIncludingImplicit(qName, JSResolveUtil.getResolveScope(containingFile))) {
            possibleSubclasses.add(Pair.create(element, qName));
            if (!(element instanceof JSImplicitElement) ||
                !((JSImplicitElement)element).hasMinorImportance()) {
              hasNonImplicitNamespaceElement.add(qName);
            }
          }
          return true;
        }
      });

      // Filtering waits for this second pass because the set is only complete once iteration ends;
      // otherwise a minor implicit element seen before a real one of the same name would be kept.
      // If "a.B" resolves to a minor implicit element and a function, only the function stays; if
      // only the implicit one exists, it is kept.
      for(Pair<JSPsiElementBase, String> type:possibleSubclasses) {
        JSPsiElementBase element = type.first;

        if ((element instanceof JSImplicitElement) && ((JSImplicitElement)element).hasMinorImportance() &&
            hasNonImplicitNamespaceElement.contains(type.second)
           ) continue;
        subclasses.add(element);
      }
    }
    final HierarchyNodeDescriptor[] descriptors = new HierarchyNodeDescriptor[subclasses.size()];
    int i = 0;
    for (final JSPsiElementBase function : subclasses) {
      // Children are never base nodes, and the current node becomes their parent.
      descriptors [i++] = new JSFunctionHierarchyNodeDescriptor(myProject, descriptor, function, false);
    }
    return descriptors;
  }
}
