/*
 * Builds the structure-view tree nodes for CSS PSI elements. The create factories replace a
 * ruleset whose only selector is a single suffix without an element name, such as ".btn", with
 * that suffix, so the node shows the suffix. getChildrenBase maps the node back to its ruleset or
 * stylesheet through getNodeElement. It then walks that element's children with a visitor that
 * collects imports, at-rules, rulesets, custom properties and mixins, and hands any other element
 * to the matching extension providers. Text and icon come from the element's own presentation when
 * it has one, and from the stored defaults otherwise.
 */
package com.intellij.psi.css.impl.structure;

import com.google.common.collect.Lists;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssAtRule;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssCustomMixin;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssImportList;
import com.intellij.psi.css.CssNamespace;
import com.intellij.psi.css.CssNamespaceList;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssRulesetList;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssStructureViewElement extends PsiTreeElementBase<PsiElement> {

  /**
   * Fallback text for when the element gives no presentation; create never lets it be null,
   * because it substitutes a localized message.
   */
  @NotNull
  private final String myPresentableText;
  @NotNull
  protected final PsiElement myOriginalElement;
  @Nullable
  private final Icon myIcon;

  @NotNull
  public static CssStructureViewElement create(@NotNull PsiElement element) {
    return create(element, null, null);
  }

  @NotNull
  public static CssStructureViewElement create(@NotNull PsiElement element, @Nullable Icon icon, @Nullable String defaultPresentableText) {
    return create(element, element, icon, defaultPresentableText);
  }

  @NotNull
  public static CssStructureViewElement create(
          @NotNull PsiElement element,
          @NotNull PsiElement originalElement,
          @Nullable Icon icon,
          @Nullable String defaultPresentableText) {
    // For ".btn { }" the ruleset has one selector, one simple selector with no element name and
    // one suffix of known type, so the node becomes that suffix; the suffix's icon replaces the
    // given one only when it is non-null.
    if (element instanceof CssRuleset) {
      final CssSelectorSuffix singleSuffix = retrieveSingleSelectorPrefixFromRuleset((CssRuleset)element);
      if (singleSuffix != null) {
        element = singleSuffix;
        final Icon elementIcon = element.getIcon(0);
        icon = elementIcon != null ? elementIcon : icon;
      }
    }
    return new CssStructureViewElement(element, originalElement, icon, defaultPresentableText != null ? defaultPresentableText : IdeBundle.message("node.structureview.invalid"));
  }

  protected CssStructureViewElement(@NotNull PsiElement element,
                                    @NotNull PsiElement originalElement,
                                    @Nullable Icon icon,
                                    @NotNull String defaultPresentableText) {
    super(element);
    myOriginalElement = originalElement;
    myIcon = icon;
    myPresentableText = defaultPresentableText;
  }

  @NotNull
  public PsiElement getOriginalElement() {
    return myOriginalElement;
  }

  @NotNull
  @Override
  public Collection<StructureViewTreeElement> getChildrenBase() {
    // A suffix node maps back to its ruleset here, so expanding it lists the ruleset's contents
    // rather than the suffix's.
    final PsiElement element = getNodeElement(getElement());
    if (element != null) {
      // Providers are matched against the node element once per call and reused for every child
      // the visitor reaches.
      final Collection<CssStructureViewElementsProvider> appropriateProviders = Lists.newArrayList();
      for (CssStructureViewElementsProvider provider : CssStructureViewElementsProvider.EXTENSION_POINT_NAME.getExtensions()) {
        if (provider.isMyContext(element)) appropriateProviders.add(provider);
      }
      final Collection<StructureViewTreeElement> children = Lists.newArrayList();
      // acceptChildren reaches only direct children, so the list and block visits below recurse to
      // flatten containers into one level; rulesets and at-rules become unexpanded children whose
      // contents appear when their own node is expanded.
      element.acceptChildren(new CssElementVisitor() {
        public void visitCssStylesheet(CssStylesheet stylesheet) {
          stylesheet.acceptChildren(this);
        }

        public void visitCssBlock(CssBlock block) {
          block.acceptChildren(this);
        }

        public void visitCssRulesetList(CssRulesetList rulesetList) {
          rulesetList.acceptChildren(this);
        }

        @Override
        public void visitNamespaceList(CssNamespaceList namespaceList) {
          namespaceList.acceptChildren(this);
        }

        @Override
        public void visitNamespace(CssNamespace namespace) {
          // Namespace rules are shown the same way as at-rules.
          visitAtRule(namespace);
        }

        @Override
        public void visitCssImportList(CssImportList importList) {
          importList.acceptChildren(this);
        }

        public void visitCssImport(CssImport _import) {
          // One child per URI element, with quotes stripped; blank URIs are skipped.
          for (PsiElement uriElement : _import.getUriElements()) {
            final String uriString = StringUtil.unquoteString(uriElement.getText());
            if (!StringUtil.isEmptyOrSpaces(uriString)) {
              children.add(CssImportStructureViewElement.create(uriString, uriElement));
            }
          }
        }

        public void visitAtRule(CssAtRule atRule) {
          children.add(create(atRule, AllIcons.Nodes.Annotationtype, "at rule"));
        }

        public void visitCssRuleset(CssRuleset ruleset) {
          final String presentableText = ruleset.getPresentableText();
          // Rulesets with empty presentable text get no node.
          if (!presentableText.isEmpty()) {
            children.add(create(ruleset, AllIcons.Xml.Css_class, presentableText));
          }
        }

        public void visitCssDeclaration(final CssDeclaration declaration) {
          // Only custom-property declarations get nodes; ordinary declarations are dropped.
          if (declaration.isCustomProperty()) {
            children.add(new CssCustomPropertyStructureViewElement(declaration));
          }
        }

        @Override
        public void visitCustomMixin(@NotNull CssCustomMixin customMixin) {
          children.add(new CssCustomPropertyStructureViewElement(customMixin));
        }

        @Override
        public void visitElement(final PsiElement element) {
          for (CssStructureViewElementsProvider provider : appropriateProviders) {
            children.addAll(provider.createStructureViewElements(element));
            if (provider.hasInnerStructure(element)) {
              element.acceptChildren(this);
            }
          }
        }
      });
      return children;
    }
    // A null node element yields no children.
    return Collections.emptyList();
  }

  @Nullable
  public static CssSelectorSuffix retrieveSingleSelectorPrefixFromRuleset(CssRuleset ruleset) {
    final CssSelector[] selectors = ruleset.getSelectors();
    if (selectors.length == 1) {
      final CssSimpleSelector[] elements = selectors[0].getSimpleSelectors();
      if (elements.length == 1) {
        final CssSimpleSelector simpleSelector = elements[0];
        if (simpleSelector != null && StringUtil.isEmpty(simpleSelector.getElementName())) {
          final CssSelectorSuffix[] suffixes = simpleSelector.getSelectorSuffixes();
          if (suffixes.length == 1) {
            final CssSelectorSuffix suffix = suffixes[0];
            if (suffix.getType() != CssSelectorSuffixType.UNKNOWN) return suffix;
          }
        }
      }
    }
    return null;
  }

  public Icon getIcon(boolean open) {
    // The open flag is not used; the element's presentation icon wins over the stored one.
    final PsiElement element = getElement();
    if (element instanceof NavigationItem) {
      final ItemPresentation presentation = ((NavigationItem)element).getPresentation();
      if (presentation != null) {
        return presentation.getIcon(false);
      }
    }
    return myIcon;
  }

  @Nullable
  public static PsiElement getNodeElement(@Nullable PsiElement element) {
    // A suffix maps to its enclosing ruleset, which may be null; any other element maps to the
    // first stylesheet in its subtree, itself included, or to itself if there is none, so a file
    // node yields its stylesheet.
    if (element instanceof CssSelectorSuffix) {
      return PsiTreeUtil.getParentOfType(element, CssRuleset.class);
    }
    else {
      final CssStylesheet stylesheet = PsiTreeUtil.findChildOfType(element, CssStylesheet.class, false);
      return stylesheet != null ? stylesheet : element;
    }
  }

  @Override
  public String getPresentableText() {
    final PsiElement element = getElement();
    if (element instanceof NavigationItem) {
      final ItemPresentation presentation = ((NavigationItem)element).getPresentation();
      if (presentation != null) {
        return presentation.getPresentableText();
      }
    }
    return myPresentableText;
  }

  /**
   * Never a leaf, so CssTreeModel.isAlwaysLeaf is false for these nodes.
   */
  public boolean isAlwaysLeaf() {
    return false;
  }

  public int getMemberKindWeight() {
    return 100;
  }
}
