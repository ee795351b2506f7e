/*
 * Extends the JavaScript rename refactoring in JSX files so that renaming a React prop also
 * renames its matching entries under defaultProps, getDefaultProps and propTypes.
 * canProcessElement accepts implicit elements in a props namespace and properties inside one of
 * those three namespaces. substituteElementToRename swaps a property for the prop declaration it
 * maps to, when one is found. prepareRenaming then looks up the element's counterpart in each of
 * the three namespaces by qualified name and gives every match the same new name.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.refactoring.JSDefaultRenameProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactPropTypesRenameProcessor extends JSDefaultRenameProcessor {
  /**
   * These three names are both the namespaces canProcessElement accepts for properties and the
   * namespaces prepareRenaming searches for counterparts.
   */
  public static final String[] INTERESTING_PROPERTIES = {
    ReactUtil.DEFAULT_PROPS_PROPERTY,
    ReactUtil.GET_DEFAULT_PROPS_METHOD,
    ReactUtil.PROP_TYPES_PROPERTY
  };

  @Override
  public boolean canProcessElement(@NotNull final PsiElement element) {
    if (!DialectDetector.isJSX(element)) return false;
    // Because && binds tighter than ||, each instanceof check guards only its own namespace test.
    return element instanceof JSImplicitElement && JSXPropTypesUtil.isNamespaceMember((JSImplicitElement)element, ReactUtil.PROPS) ||
           element instanceof JSProperty && JSXPropTypesUtil.isNamespaceMember((JSProperty)element, INTERESTING_PROPERTIES);
  }

  @Override
  @Nullable
  public PsiElement substituteElementToRename(@NotNull final PsiElement element, @Nullable final Editor editor) {
    if (element instanceof JSProperty) {
      // When no matching prop declaration is found, the property itself is renamed.
      final JSImplicitElement implicitElement = JSXPropTypesUtil.substitutePropTypesPropDeclaration((JSProperty)element);
      if (implicitElement != null) {
        return implicitElement;
      }
    }
    return element;
  }

  @Override
  public void prepareRenaming(@NotNull PsiElement element,
                              @NotNull String newName,
                              @NotNull Map<PsiElement, String> allRenames,
                              @NotNull SearchScope scope) {
    // The default processor fills the map first; the puts below replace any value it stored for
    // the same elements.
    super.prepareRenaming(element, newName, allRenames, scope);
    if (element instanceof JSPsiElementBase) {
      for (String s : INTERESTING_PROPERTIES) {
        processNamespaceMembers((JSPsiElementBase)element, s, allRenames, newName);
      }
    }
  }

  /**
   * Builds the qualified name from the parent of the element's namespace, the given namespace name
   * and the element name, and maps every match to newName. For example, title declared under
   * MyComp.props with propDeclarationName propTypes searches MyComp.propTypes.title.
   */
  private static void processNamespaceMembers(@NotNull JSPsiElementBase element,
                                              @NotNull String propDeclarationName,
                                              @NotNull Map<PsiElement, String> allRenames,
                                              @NotNull String newName) {
    final JSQualifiedName namespace = element.getNamespace();
    // An element with no namespace, or with a namespace that has no parent, adds nothing to the
    // map.
    if (namespace == null) return;
    final JSQualifiedName namespaceParent = namespace.getParent();
    if (namespaceParent == null) return;

    final GlobalSearchScope resolveScope = element.getResolveScope();
    final JSClassResolver jsClassResolver = JSClassResolver.getInstance();
    String nameToSearch = namespaceParent.getQualifiedName() + "." + propDeclarationName + "." + element.getName();
    final Collection<JSPsiElementBase> elements = jsClassResolver.findElementsByQNameIncludingImplicit(nameToSearch, resolveScope);
    for (JSPsiElementBase toRename : elements) {
      allRenames.put(toRename, newName);
    }
  }
}
