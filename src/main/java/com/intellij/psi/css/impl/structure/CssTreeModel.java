/*
 * Structure-view model for CSS: it roots the tree at a CssStructureViewElement for the file and
 * supplies sorters, filters and the element classes used to follow the caret. The constructor
 * collects the extension providers whose context matches once. Their filters and suitable classes
 * are appended to the built-in ones, and any of them can veto an element in isSuitable.
 * getCurrentEditorElement and isSuitable repeat the ruleset-to-suffix swap that
 * CssStructureViewElement makes, so caret tracking selects the node the tree actually shows.
 */
package com.intellij.psi.css.impl.structure;

import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TextEditorBasedStructureViewModel;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssTreeModel extends TextEditorBasedStructureViewModel implements StructureViewModel.ElementInfoProvider, StructureViewModel.ExpandInfoProvider {

  /**
   * Built-in filters; this shared array is returned unchanged when no provider matches.
   */
  private static final Filter[] CSS_FILTERS = new Filter[] {
          new CssImportsFilter(),
          new CssCustomPropertiesFilter()
  };

  /**
   * Classes searched when finding the element at the caret; providers may add more.
   */
  private static final Class[] CSS_SUITABLE_CLASSES = new Class[] {
          CssDeclaration.class,
          CssImport.class,
          CssAtRule.class,
          CssRuleset.class,
  };

  /**
   * Nodes are sorted by member kind first, then alphabetically.
   */
  private final Sorter[] mySorters = new Sorter[]{CssMemberKindSorter.INSTANCE, Sorter.ALPHA_SORTER};
  @NotNull
  private final Filter[] myFilters;
  @NotNull
  private final Class[] myClasses;
  @NotNull
  private final CssStructureViewElementsProvider[] myElementProviders;

  protected boolean isSuitable(PsiElement element) {
    // A suffix counts only when its ruleset would be displayed as that suffix, so the suffix in
    // ".a .b" does not; with no enclosing ruleset it falls through to the checks below.
    if (element instanceof CssSelectorSuffix) {
      final PsiElement ruleset = CssStructureViewElement.getNodeElement(element);
      if (ruleset instanceof CssRuleset) {
        final CssSelectorSuffix singleSuffix = CssStructureViewElement.retrieveSingleSelectorPrefixFromRuleset((CssRuleset)ruleset);
        return singleSuffix != null;
      }
    }
    // Matches the tree, which shows only custom-property declarations.
    if (element instanceof CssDeclaration) {
      return ((CssDeclaration)element).isCustomProperty();
    }
    // After the class-based check, any single provider can exclude the element.
    if (super.isSuitable(element)) {
      for (CssStructureViewElementsProvider provider : myElementProviders) {
        if (provider.shouldSkipElement(element)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public Object getCurrentEditorElement() {
    // Returns the suffix instead of its ruleset so the selection matches the suffix node's value.
    final Object element = super.getCurrentEditorElement();
    if (element instanceof CssRuleset) {
      final CssSelectorSuffix selectorSuffix = CssStructureViewElement.retrieveSingleSelectorPrefixFromRuleset((CssRuleset)element);
      if (selectorSuffix != null) {
        return selectorSuffix;
      }
    }
    return element;
  }

  public CssTreeModel(@NotNull PsiFile file, @Nullable Editor editor) {
    super(editor, file);
    // Providers must be set first because initFilters and initSuitableClasses read
    // myElementProviders.
    myElementProviders = initProviders(file);
    myFilters = initFilters();
    myClasses = initSuitableClasses();
  }

  public CssTreeModel(@NotNull CssStylesheet stylesheet, Editor editor) {
    super(editor, stylesheet.getContainingFile());
    // Here providers are matched against the stylesheet rather than the file.
    myElementProviders = initProviders(stylesheet);
    myFilters = initFilters();
    myClasses = initSuitableClasses();
  }

  private static CssStructureViewElementsProvider[] initProviders(@NotNull PsiElement contextElement) {
    Collection<CssStructureViewElementsProvider> providers = new ArrayList<CssStructureViewElementsProvider>();
    for (CssStructureViewElementsProvider provider : CssStructureViewElementsProvider.EXTENSION_POINT_NAME.getExtensions()) {
      if (provider.isMyContext(contextElement)) {
        Collections.addAll(providers, provider);
      }
    }
    return providers.toArray(new CssStructureViewElementsProvider[providers.size()]);
  }

  @NotNull
  private Filter[] initFilters() {
    // Without providers the shared static array is returned, so changing it would affect every
    // instance.
    if (myElementProviders.length == 0) {
      return CSS_FILTERS;
    }
    else {
      // Copying into a new list keeps the static array unchanged while provider filters are
      // appended.
      final Collection<Filter> filters = ContainerUtil.newArrayList(CSS_FILTERS);
      for (CssStructureViewElementsProvider provider : myElementProviders) {
        Collections.addAll(filters, provider.getFilters());
      }
      return filters.toArray(Filter.EMPTY_ARRAY);
    }
  }

  @NotNull
  private Class[] initSuitableClasses() {
    if (myElementProviders.length == 0) {
      return CSS_SUITABLE_CLASSES;
    }
    else {
      final Collection<Class> suitableClasses = ContainerUtil.newArrayList(CSS_SUITABLE_CLASSES);
      for (CssStructureViewElementsProvider provider : myElementProviders) {
        Collections.addAll(suitableClasses, provider.getSuitableClasses());
      }
      return suitableClasses.toArray(ArrayUtil.EMPTY_CLASS_ARRAY);
    }
  }

  @NotNull
  public StructureViewTreeElement getRoot() {
    final PsiFile file = getPsiFile();
    // Stylesheet files use their own file-type icon and file name as fallback text; other files
    // get the CSS icon and the localized default text.
    if (file instanceof StylesheetFile) {
      return CssStructureViewElement.create(file, file.getFileType().getIcon(), file.getName());
    }
    else {
      return CssStructureViewElement.create(file, CssFileType.INSTANCE.getIcon(), null);
    }
  }

  @NotNull
  public Sorter[] getSorters() {
    return mySorters;
  }

  @NotNull
  protected Class[] getSuitableClasses() {
    return myClasses;
  }

  public boolean isAlwaysShowsPlus(final StructureViewTreeElement structureViewTreeElement) {
    return false;
  }

  public boolean isAlwaysLeaf(final StructureViewTreeElement element) {
    // True only for CssStructureViewElement nodes that report a leaf, which the shown class never
    // does.
    return element instanceof CssStructureViewElement && ((CssStructureViewElement)element).isAlwaysLeaf();
  }

  @NotNull
  public Filter[] getFilters() {
    return myFilters;
  }

  public boolean isAutoExpand(@NotNull StructureViewTreeElement element) {
    // Only nodes whose value is a stylesheet expand automatically.
    return element.getValue() instanceof CssStylesheet;
  }

  public boolean isSmartExpand() {
    return true;
  }
}
