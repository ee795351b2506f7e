/*
 * Builds structure-view nodes for JavaScript code, where one node may merge several PSI elements
 * that share a name. Own children come from walking stub or PSI children and filtering them by
 * qualified namespace; elements that sit deeper are folded into synthetic namespace nodes.
 * Inherited members come from a class's supers or, for non-ECMA4 code, from the base-types index.
 * Children are grouped by name in a MultiMap before they become nodes, and a set of already
 * referenced names is handed from each node to its children so that namespaces shown higher up are
 * not repeated.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.MultiMap;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStructureViewElement extends JSStructureViewElementBase {
  /**
   * Names already placed by ancestor nodes; never null, because constructors substitute an empty
   * set. The set is stored as given, not copied, so it is shared with the parent that created this
   * node.
   */
  private final Set<String> myParentReferencedNames;
  /**
   * Handed unchanged to every child created through createStructureViewElement. When true,
   * getInherited skips the index-based type hierarchy, and getName hides definitions inside
   * functions of a class.
   */
  private final boolean myEcma;

  public JSStructureViewElement(PsiElement element, boolean ecma) {
    this(Collections.singletonList(element), null, ecma);
  }

  public JSStructureViewElement(PsiElement element, ItemPresentation presentation) {
    super(element, Collections.singletonList(element), presentation);
    myParentReferencedNames = Collections.emptySet();
    myEcma = false;
  }

  public JSStructureViewElement(List<PsiElement> elements, @Nullable Set<String> parentReferencedNames, boolean ecma) {
    // The node's value is the first element, or null for an empty list; the whole list goes to the
    // base class and is later read back as myElements.
    super(ContainerUtil.getFirstItem(elements, null), elements, null);
    myParentReferencedNames = parentReferencedNames != null ? parentReferencedNames : Collections.emptySet();
    myEcma = ecma;
  }

  /**
   * Copies the parent names so that collecting can add this node's child names without touching
   * the ancestor's set.
   */
  @NotNull
  @Override
  public List<StructureViewTreeElement> getOwnChildren() {
    PsiElement element = getValue();
    // An element invalidated by an edit yields no children instead of failing later in PSI calls.
    if (!element.isValid()) return Collections.emptyList();

    THashSet<String> referencedNames = new THashSet<String>(myParentReferencedNames);
    JSQualifiedName ns = getProvidedNamespaceByElement(element);
    List<StructureViewTreeElement> childElements = collectMyElements(referencedNames, ns, element.getContainingFile());
    return childElements;
  }

  /**
   * Returns members from super types, each marked inherited, or an empty list when none apply.
   */
  @NotNull
  @Override
  public List<StructureViewTreeElement> getInherited() {
    PsiElement element = getValue();
    if (!element.isValid()) return Collections.emptyList();

    PsiFile file = element.getContainingFile();
    // Minified files never show inherited members.
    if (file instanceof JSFile && ((JSFile)file).isMinified()) return Collections.emptyList();

    List<StructureViewTreeElement> elementsFromSupers = null;
    THashSet<String> referencedNames = new THashSet<String>(myParentReferencedNames);
    JSQualifiedName ns = getProvidedNamespaceByElement(element);
    // The returned list is discarded; the call runs only to fill referencedNames with this node's
    // own child names before inherited nodes are built with that set.
    collectMyElements(referencedNames, ns, element.getContainingFile());

    JSQualifiedName namespace = getProvidedNamespaceByElement(element);
    if (element instanceof JSClass) {
      // Classes use the base-class helper and get one node per super class.
      elementsFromSupers = getInheritedForClass(((JSClass)element), superClass -> createStructureViewElement(superClass, referencedNames));
    }
    else if (!myEcma) {
      String typeName = namespace != null ? namespace.getQualifiedName() : null;
      JSQualifiedName parent = namespace != null ? namespace.getParent() : null;
      // A namespace directly under Object, such as Object.foo, gets no hierarchy lookup.
      if (parent != null && "Object".equals(parent.getQualifiedName())) typeName = null;
      // Clears typeName unless the element looks like a constructor. Cleared cases are:
      // non-constructor elements that are not function declarations and not non-local variables
      // with a meaningful initializer; unnamed elements whose type name is not a constructor name;
      // properties; and implicit elements other than classes or interfaces.
      if (element instanceof JSPsiElementBase && !JSSymbolUtil.isConstructorSymbol((JSPsiElementBase)element) &&
          (!(element instanceof JSFunction) || element instanceof JSFunctionExpression) &&
          (!(element instanceof JSVariable) ||
           !JSSymbolUtil.isMeaningfulLocalVariableInitializer(((JSVariable)element).getInitializerOrStub()) ||
           ((JSVariable)element).isLocal()
          ) ||
          !(element instanceof JSNamedElement) && !JSSymbolUtil.isConstructorName(typeName) ||
          element instanceof JSProperty ||
          element instanceof JSImplicitElement && !isClass((JSImplicitElement)element)
        ) {
        typeName = null;
      }

      if (typeName != null) {
        Set<String> visitedTypes = new HashSet<>();

        // Records the namespace matching each base type found in the index; returning true keeps
        // the iteration going.
        JSTypeEvaluateManager.iterateTypeHierarchyFromBaseTypesIndex(element, typeName, new JSTypeEvaluateManager.NamespaceProcessor() {
          @Override
          public boolean process(String basicResolveResult, VirtualFile virtualFile) {
            visitedTypes.add(JSTypeUtils.getTypeMatchingNamespace(basicResolveResult));
            return true;
          }
        });
        // Members of base types are searched in the file's whole resolve scope, unlike own
        // namespace members, which are searched in this file only.
        GlobalSearchScope scope = JSResolveUtil.getResolveScope(file);
        MultiMap<String, PsiElement> result = MultiMap.createSmart();
        for (String type : visitedTypes) {
          addElementsFromNamespace(result, scope, type);
        }
        List<StructureViewTreeElement> superElements = convertPsiToElements(result, referencedNames);
        // The cast holds because convertPsiToElements builds its nodes through
        // createStructureViewElement.
        for (StructureViewTreeElement superElement : superElements) {
          ((JSStructureViewElement)superElement).setInherited();
        }
        elementsFromSupers = !superElements.isEmpty() ? superElements : null;
      }
    }
    return elementsFromSupers != null ? elementsFromSupers : Collections.emptyList();
  }

  private static boolean isClass(JSImplicitElement element) {
    JSImplicitElement.Type type = element.getType();
    return type == JSImplicitElement.Type.Class || type == JSImplicitElement.Type.Interface;
  }

  /**
   * Returns null for non-JSElementBase elements and for elements that provide no namespace.
   */
  @Nullable
  protected JSQualifiedName getProvidedNamespaceByElement(PsiElement element) {
    if ((element instanceof JSElementBase)) {
      JSNamespace jsNamespace = JSNamedTypeFactory.buildProvidedNamespace((JSElementBase)element, true, null);
      if (jsNamespace != null) return jsNamespace.getQualifiedName();
    }
    return null;
  }

  protected JSStructureViewElement createStructureViewElement(final PsiElement element, final Set<String> parentReferencedNames) {
    return createStructureViewElement(Collections.singletonList(element), parentReferencedNames);
  }

  /**
   * Every child node is built here, so subclasses can override it to change the node type; myEcma
   * is passed down.
   */
  protected JSStructureViewElement createStructureViewElement(final List<PsiElement> elements, final Set<String> parentReferencedNames) {
    return new JSStructureViewElement(elements, parentReferencedNames, myEcma);
  }

  /**
   * Collects in full mode over all merged elements of this node.
   */
  protected List<StructureViewTreeElement> collectMyElements(Set<String> referencedNames,
                                                             JSQualifiedName ns,
                                                             PsiFile contextFile) {
    return doCollectMyElements(referencedNames, ns, contextFile, getElement(), myElements, false);
  }

  /**
   * Gathers the children of mainElements into a name-keyed MultiMap and converts them to nodes. In
   * oneElementOnly mode, used by hasStructureElements as a probe, namespace members are not added.
   */
  protected List<StructureViewTreeElement> doCollectMyElements(Set<String> referencedNames,
                                                               JSQualifiedName ns,
                                                               PsiFile contextFile,
                                                               final PsiElement mainElement,
                                                               final List<PsiElement> mainElements,
                                                               final boolean oneElementOnly) {
    boolean myElementIsFile = mainElement instanceof PsiFile;
    // Deep namespace lookup applies to non-ECMA4 files and to implicit elements; it is false for
    // ECMA4 files and for other elements.
    boolean shouldFindNsInDepth = myElementIsFile && mainElement.getLanguage() != JavaScriptSupportLoader.ECMA_SCRIPT_L4 ||
                                  mainElement instanceof JSImplicitElement;
    // A prototype definition gets no children of its own.
    if (mainElement instanceof JSDefinitionExpression && "prototype".equals(((JSDefinitionExpression)mainElement).getName())) {
      return Collections.emptyList();
    }

    final Set<PsiFile> visitedFiles = new HashSet<>();
    // Seeding with the context file stops an include directive from expanding the file that is
    // already being shown.
    visitedFiles.add(contextFile);

    final MultiMap<String, PsiElement> children = MultiMap.createSmart();
    final Function<PsiElement, Collection<? extends PsiElement>> childrenProvider =
      el -> gatherChildElements(el, visitedFiles);

    final ChildElementProcessor childProcessor =
      (el, name) -> addChildElement(el, name, ns, myElementIsFile, shouldFindNsInDepth, children);

    // When the base walk reports true, nodes are built at once, without namespace members and
    // without recording names in referencedNames.
    if (fillChildrenElement(mainElements, children, childrenProvider, childProcessor, oneElementOnly)) {
      return convertPsiToElements(children, referencedNames);
    }
    if (ns != null && !oneElementOnly) {
      GlobalSearchScope scope = GlobalSearchScope.fileScope(contextFile);
      // Own namespace members are looked up only within the context file.
      addElementsFromNamespace(children, scope, ns.getQualifiedName());
    }

    // Child names go into the set that child nodes also receive, so a grandchild sees which names
    // its ancestors already show.
    referencedNames.addAll(children.keySet());
    return convertPsiToElements(children, referencedNames);
  }

  /**
   * Returns true when the element is handled, either added under its name, folded into a namespace
   * node, or skipped because an ancestor already shows it.
   */
  private boolean addChildElement(PsiElement element,
                                  String name,
                                  JSQualifiedName ns,
                                  boolean myElementIsFile,
                                  boolean shouldFindNsInDepth,
                                  MultiMap<String, PsiElement> children) {
    if (isElementInMyNamespace(element, ns, myElementIsFile, shouldFindNsInDepth)) {
      addElement(children, element, name);
      return true;
    }
    else if (element instanceof JSPsiElementBase) {
      JSQualifiedName namespace = ((JSPsiElementBase)element).getJSNamespace().getQualifiedName();
      // For ns a and an element in a.b.c, childNs is a.b and the namespace node is named b.
      JSQualifiedName childNs = findFirstLevelChildNs(ns, namespace);

      // With no first-level child, a function definition whose namespace name is not yet
      // referenced gets its whole namespace as a node.
      childNs = childNs == null && shouldAddNamespaceFromDefinition(element, namespace, myParentReferencedNames)
                ? namespace : childNs;
      String childName = childNs != null ? childNs.getName() : null;
      // The name is already shown by an ancestor, so the element is dropped but still counts as
      // handled.
      if (childNs != null && myParentReferencedNames.contains(name) && Comparing.equal(childNs, namespace)) {
        return true;
      }
      // Window namespaces never become separate nodes.
      if (childNs != null && !childName.equals("Window")) {
        children.putValue(childName, new JSStructureImplicitNamespace(childNs, (JSPsiElementBase)element));
        return true;
      }
    }
    return false;
  }

  /**
   * True for a definition initialized with a function whose namespace name no ancestor has shown.
   */
  private static boolean shouldAddNamespaceFromDefinition(PsiElement element, JSQualifiedName namespace, Set<String> parentReferencedNames) {
    return namespace != null &&
           element instanceof JSDefinitionExpression &&
           ((JSDefinitionExpression)element).getInitializerOrStub() instanceof JSFunctionItem &&
           !parentReferencedNames.contains(namespace.getName());
  }

  /**
   * Adds indexed members of the given namespace under their display names; names that getName
   * rejects are dropped.
   */
  private void addElementsFromNamespace(final MultiMap<String, PsiElement> children,
                                        GlobalSearchScope scope, String namespace) {
    boolean isObject = "Object".equals(namespace);
    for (JSPsiElementBase namedElement : JSClassResolver.getInstance().findNamespaceMembers(namespace, scope, true)) {
      // Static members of Object are left out.
      if (isObject && namedElement.getJSContext() == JSContext.STATIC) continue;
      String name = getName(namedElement, children.size());
      if (name != null) {
        addElement(children, namedElement, name);
      }
    }
  }

  /**
   * Returns null to hide an element; otherwise the base class supplies the name.
   */
  @Override
  protected String getName(@NotNull PsiElement element, int count) {
    if (element instanceof JSPackageStatement) return null;
    if (element instanceof JSDefinitionExpression) {
      JSDefinitionExpression definition = (JSDefinitionExpression)element;
      // A prototype definition is shown only in an instance context.
      if ("prototype".equals(definition.getName()) && definition.getJSContext() != JSContext.INSTANCE) {
        return null;
      }
      if (myEcma) {
        JSFunction function = PsiTreeUtil.getContextOfType(definition, JSFunction.class);
        // In ECMA mode, definitions nested in a function inside a class are hidden.
        JSClass clazz = PsiTreeUtil.getContextOfType(function, JSClass.class);
        if (clazz != null) return null;
      }
      // In a module, the exports assignment itself is not shown.
      if ("exports".equals(definition.getName())) {
        PsiFile file = definition.getContainingFile();
        if (file instanceof JSFile && ((JSFile)file).isCommonJSModule()) return null;
      }
      // A definition with no qualified namespace and no function initializer is shown only if it
      // has children of its own.
      if ((definition.getJSNamespace().getQualifiedName() == null) &&
          !(definition.getInitializerOrStub() instanceof JSFunctionItem) &&
          !hasStructureElements(element)) {
        return null;
      }
    }
    return super.getName(element, count);
  }

  /**
   * Runs a one-element probe with a fresh name set, so the real referenced names are not changed.
   */
  @Override
  protected boolean hasStructureElements(PsiElement element) {
    List<StructureViewTreeElement> elements =
      doCollectMyElements(new THashSet<>(),
                          getProvidedNamespaceByElement(element), element.getContainingFile(), element,
                          Collections.singletonList(element), true);
    return !elements.isEmpty();
  }

  /**
   * Supplies the children to walk for one element; visitedFiles is shared across a single
   * collection.
   */
  private static Collection<? extends PsiElement> gatherChildElements(PsiElement element, final Set<PsiFile> visitedFiles) {
    // A synthetic namespace node is walked through its parent element.
    if (element instanceof JSStructureImplicitNamespace) return Collections.singleton(element.getParent());

    if (element instanceof JSAssignmentExpression) {
      List<PsiElement> result = new SmartList<>();
      // Walks a chained assignment such as a = b = f, collecting the definitions a and b from the
      // nested assignments.
      while (element instanceof JSAssignmentExpression) {
        PsiElement definition = ((JSStubElementImpl)element).getStubOrPsiChild(JSStubElementTypes.DEFINITION_EXPRESSION);
        ContainerUtil.addIfNotNull(result, definition);
        element = ((JSStubElementImpl)element).getStubOrPsiChild(JSStubElementTypes.ASSIGNMENT_EXPRESSION);
      }
      return result;
    }
    if (element instanceof JSDefinitionExpression) {
      JSExpression value = ((JSDefinitionExpression)element).getInitializerOrStub();
      // A definition is walked through its initializer; without one, it falls through to its
      // ordinary children.
      if (value != null) return Collections.singleton(value);
    }
    if (element instanceof JSIncludeDirective) {
      PsiFile file = ((JSIncludeDirective)element).resolveFile();
      // An include is expanded into its resolved file only on the first visit; otherwise the
      // directive itself is walked.
      element = file != null && !visitedFiles.contains(file) ? file : element;
      visitedFiles.add(file);
    }
    return getPsiOrStubChildren(element);
  }

  /**
   * Turns each name entry into one merged node, or into two nodes when both static and instance
   * members share the name.
   */
  private List<StructureViewTreeElement> convertPsiToElements(MultiMap<String, PsiElement> children,
                                                              final Set<String> parentReferencedNames) {
    return JBIterable
      .from(children.entrySet())
      .flatMap(new com.intellij.util.Function<Map.Entry<String, Collection<PsiElement>>, List<StructureViewTreeElement>>() {
        @Override
        public List<StructureViewTreeElement> fun(Map.Entry<String, Collection<PsiElement>> entry) {
          // The values are cast to List so they can be sorted in place.
          List<PsiElement> value = (List<PsiElement>)entry.getValue();
          SmartList<PsiElement> staticElements = new SmartList<>();
          boolean hasInstanceMember = false;
          for (PsiElement element : value) {
            if (element instanceof JSPsiElementBase) {
              JSContext context = ((JSPsiElementBase)element).getJSContext();
              if (context == JSContext.STATIC) {
                staticElements.add(element);
              }
              else if (context == JSContext.INSTANCE) {
                hasInstanceMember = true;
              }
            }
          }

          // Splits by identity. Because staticElements keeps the order of value, a single pointer
          // walk suffices: for [s1, i1, s2], the static node holds [s1, s2] and the other node
          // holds [i1]. Elements with neither context go to the other node.
          if (!staticElements.isEmpty() && hasInstanceMember) {
            SmartList<PsiElement> otherElements = new SmartList<>();
            Iterator<PsiElement> staticElementsIterator = staticElements.iterator();
            PsiElement staticElement = staticElementsIterator.next();

            for (PsiElement element : value) {
              if (staticElement == element) {
                staticElement = staticElementsIterator.hasNext() ? staticElementsIterator.next() : null;
              }
              else {
                otherElements.add(element);
              }
            }

            return ContainerUtil.newArrayList(
              sortAndCreate(staticElements),
              sortAndCreate(otherElements)
            );
          }
          return Collections.singletonList(sortAndCreate(value));
        }

        // Sorts in place, then builds a node that shares parentReferencedNames.
        private StructureViewTreeElement sortAndCreate(List<PsiElement> value) {
          sortChildrenByImplicitElements(value);
          return createStructureViewElement(value, parentReferencedNames);
        }
      }).toList();
  }

  /**
   * Decides whether an element belongs directly to the node's namespace. Non-JSElementBase
   * elements and elements without a namespace always belong.
   */
  private static boolean isElementInMyNamespace(PsiElement element,
                                                JSQualifiedName myNs,
                                                boolean myElementIsFile,
                                                boolean shouldFindNsInDepth) {
    if (!(element instanceof JSElementBase)) return true;
    JSQualifiedName namespace = ((JSElementBase)element).getJSNamespace().getQualifiedName();
    if (namespace == null) return true;

    if (namespace.equals(myNs)) return true;
    String name = namespace.getName();
    if (myElementIsFile) {
      // members of a Window object directly under the file namespace
      if (Comparing.equal(namespace.getParent(), myNs) && "Window".equals(name)) return true;
      // Only in ECMA4 files, a class anywhere below the file namespace belongs directly.
      if (!shouldFindNsInDepth && element instanceof JSClass && findFirstLevelChildNs(myNs, namespace) != null) {
        return true;
      }
    }
    else {
      // same short name under the same parent, ignoring an intermediate Window
      if (!StringUtil.isEmpty(name) && myNs != null && name.equals(myNs.getName())) {
        // For myNs a.Foo and an element in a.Window.Foo, both parents resolve to a, so the element
        // belongs.
        return Comparing.equal(getParentSkippingWindow(namespace), getParentSkippingWindow(myNs));
      }
    }
    return false;
  }

  /**
   * For x.Window.y this returns x; for any other namespace it returns the plain parent, or null
   * for null.
   */
  private static JSQualifiedName getParentSkippingWindow(@Nullable JSQualifiedName namespace) {
    JSQualifiedName parent = namespace != null ? namespace.getParent() : null;
    if (parent != null && "Window".equals(parent.getName())) return parent.getParent();
    return parent;
  }

  /**
   * Walks up from namespace to the ancestor whose parent equals parent. For parent a and a.b.c,
   * the loop passes a.b.c and returns a.b. It returns null when parent is not on the path.
   */
  @Nullable
  private static JSQualifiedName findFirstLevelChildNs(JSQualifiedName parent, JSQualifiedName namespace) {
    while (namespace != null) {
      JSQualifiedName parentNs = namespace.getParent();
      if (Comparing.equal(parentNs, parent)) return namespace;
      namespace = parentNs;
    }
    return null;
  }

  /**
   * Synthetic element standing for a namespace node; its parent is the defining element, which
   * gatherChildElements walks for its children. It is typed Class for instance-context
   * definitions, so getInherited treats it as a class, and Namespace otherwise.
   */
  private static class JSStructureImplicitNamespace extends JSImplicitElementImpl {

    private JSStructureImplicitNamespace(JSQualifiedName parent, JSPsiElementBase element) {
      super(new JSImplicitElementImpl.Builder(parent, element)
              .setType(isClassMemberDefinition(element) ? JSImplicitElement.Type.Class : JSImplicitElement.Type.Namespace));
    }

    private static boolean isClassMemberDefinition(PsiElement element) {
      return element instanceof JSDefinitionExpression && (((JSDefinitionExpression)element).getJSContext() == JSContext.INSTANCE);
    }
  }
}
