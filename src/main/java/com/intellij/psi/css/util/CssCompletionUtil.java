/*
 * Builds completion lookup elements for CSS: selector suffixes found in PSI or collected from
 * HTML, bold keywords, and items for element descriptors such as properties and functions. Each
 * item is wrapped with a priority constant so the lookup list can rank them. Selector-suffix items
 * share one insert handler that rewrites the inserted range with the lookup string. Descriptor
 * items get parameter-info tail text for functions, a faded browser icon picked from the
 * descriptor's browser list or the lookup string's vendor prefix, and a location or CSS version as
 * type text. fixPrefixForVendorPrefixes narrows the prefix matcher to the token text before the
 * caret.
 */
package com.intellij.psi.css.util;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementInteractivity;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.descriptor.BrowserVersion;
import com.intellij.psi.css.descriptor.CssCompositeElementDescriptor;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.CssFunctionDescriptor;
import com.intellij.psi.css.descriptor.CssNavigableDescriptor;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.CssEscapeUtil;
import com.intellij.psi.css.impl.CssNamedItemPresentation;
import com.intellij.psi.css.impl.descriptor.visitor.CssParameterInfoValueDescriptorsVisitor;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.impl.util.table.CssPropertyUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.ui.IconManager;
import com.intellij.ui.icons.RowIcon;
import com.intellij.util.NotNullFunction;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.MultiMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssCompletionUtil {

  /**
   * Values passed to PrioritizedLookupElement, where a higher number sorts earlier; a suffix
   * declared in the file being edited gets 20 + 10 = 30, while one collected from HTML gets 10
   * plus any extra priority.
   */
  public static final int CSS_SELECTOR_SUFFIX_PRIORITY = 20;
  public static final int CSS_SELECTOR_SUFFIX_FROM_HTML_PRIORITY = 10;
  public static final int CSS_KEYWORDS_PRIORITY = 20;
  public static final int CSS_PSEUDO_SELECTOR_PRIORITY = 10;
  public static final int CSS_PROPERTY_NAME_PRIORITY = 10;
  /**
   * One below the property-name priority (10 - 1 = 9), so custom property declarations sort right
   * after property names.
   */
  public static final int CSS_CUSTOM_PROPERTY_DECLARATION_PRIORITY = CSS_PROPERTY_NAME_PRIORITY - 1;

  /**
   * Only the lookup string is CSS-escaped, and only when completing inside a stylesheet; the
   * presentable text stays raw. The smart pointer keeps the navigation element as the item's PSI
   * element, which the shared insert handler checks.
   */
  @NotNull
  public static LookupElement lookupForSelectorSuffix(@NotNull String name,
                                                      @NotNull CssSelectorSuffix selectorSuffix,
                                                      @NotNull PsiElement navigationElement,
                                                      @Nullable PsiFile contextFile) {
    String lookupString = contextFile instanceof StylesheetFile
                          ? CssEscapeUtil.escapeSpecialCssChars(name)
                          : name;
    LookupElementBuilder builder = LookupElementBuilder.createWithSmartPointer(lookupString, navigationElement)
                                  .withPresentableText(name)
                                  .withInsertHandler(SELECTOR_SUFFIX_INSERT_HANDLER);
    ItemPresentation presentation = selectorSuffix.getPresentation();
    // Without assertions enabled, a null presentation would fail later at getIcon.
    assert presentation != null;
    // When navigation leads somewhere other than the suffix itself, the suffix presentation is
    // wrapped with the navigation element as its context.
    if (selectorSuffix != navigationElement) {
      presentation = new CssNamedItemPresentation.WithCustomContext(presentation, navigationElement);
    }
    int priority = CSS_SELECTOR_SUFFIX_PRIORITY;
    PsiFile file = navigationElement.getContainingFile();
    // suffixes declared in the file being edited rank higher
    if (contextFile == file) {
      priority += CSS_SELECTOR_SUFFIX_FROM_HTML_PRIORITY;
    }
    // Example: a suffix declared in contextFile ends at 30, one from any other file at 20. If
    // contextFile is null and the element has no containing file, both are null, so the bonus
    // still applies.
    return PrioritizedLookupElement.withPriority(builder.withIcon(presentation.getIcon(false)).withTypeText(presentation.getLocationString()), priority);
  }

  /**
   * Uses no extra priority, so the item's priority is exactly 10.
   */
  @NotNull
  public static LookupElement lookupForSelectorSuffixFromHtml(@NotNull String name,
                                                              @NotNull CssSelectorSuffixType type,
                                                              @Nullable PsiFile contextFile,
                                                              @Nullable VirtualFile containingFile,
                                                              @NotNull Project project) {
    return lookupForSelectorSuffixFromHtml(name, type, contextFile, containingFile, project, 0);
  }

  @NotNull
  public static LookupElement lookupForSelectorSuffixFromHtml(@NotNull String name,
                                                              @NotNull CssSelectorSuffixType type,
                                                              @Nullable PsiFile contextFile,
                                                              @Nullable VirtualFile containingFile,
                                                              @Nullable Project project,
                                                              int extraPriority) {
    // The item is made from a plain string and carries no PSI element, so the shared insert
    // handler leaves the inserted text as is. The type text is the path relative to the content
    // root, the file name, or the literal "from html" when no containing file is given.
    LookupElementBuilder builder =
      LookupElementBuilder
        .create(contextFile instanceof StylesheetFile ? CssEscapeUtil.escapeSpecialCssChars(name) : name)
        .withPresentableText(name)
        .withIcon(type.getIcon())
        .withTypeText(containingFile != null ? getContainingFileText(containingFile, project) : "from html")
        .withInsertHandler(SELECTOR_SUFFIX_INSERT_HANDLER);
    return PrioritizedLookupElement.withPriority(builder, CSS_SELECTOR_SUFFIX_FROM_HTML_PRIORITY + extraPriority);
  }

  /**
   * Passes null interactivity, so no interactivity user data is attached.
   */
  public static LookupElement lookupForKeyword(@NotNull String lookupString) {
    return lookupForKeyword(lookupString, null, null);
  }

  public static LookupElement lookupForKeyword(@NotNull String lookupString, @Nullable InsertHandler<LookupElement> insertHandler) {
    // Defaults interactivity to NEVER and stores it on the item.
    return lookupForKeyword(lookupString, insertHandler, LookupElementInteractivity.NEVER);
  }

  public static LookupElement lookupForKeyword(@NotNull String lookupString, @Nullable InsertHandler<LookupElement> insertHandler,
                                               @Nullable LookupElementInteractivity interactivity) {
    // Keywords are shown bold and ranked at 20.
    LookupElementBuilder builder = LookupElementBuilder.create(lookupString).bold().withInsertHandler(insertHandler);
    if (interactivity != null) {
      builder.putUserData(LookupElementInteractivity.KEY, interactivity);
    }
    return PrioritizedLookupElement.withPriority(builder, CSS_KEYWORDS_PRIORITY);
  }

  /**
   * The path uses the platform separator character. The method falls back to the bare file name
   * when there is no project, when the file lies under no content root, or when no relative path
   * can be computed.
   */
  private static String getContainingFileText(@NotNull VirtualFile file, @Nullable Project project) {
    if (project != null) {
      ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
      VirtualFile contentRoot = fileIndex.getContentRootForFile(file);
      if (contentRoot != null) {
        String relativePath = VfsUtilCore.getRelativePath(file, contentRoot, File.separatorChar);
        if (relativePath != null) {
          return relativePath;
        }
      }
    }
    return file.getName();
  }

  @NotNull
  public static CompletionResultSet fixPrefixForVendorPrefixes(@NotNull CompletionParameters parameters,
                                                               @NotNull CompletionResultSet result,
                                                               @NotNull IElementType... typesToFix) {
    PsiElement position = parameters.getPosition();
    IElementType currentType = position.getNode().getElementType();
    // Only name tokens, at-keywords and the caller's extra token types get a corrected prefix; any
    // other position returns the result unchanged.
    if (CssElementTypes.NAME_TOKEN_TYPES.contains(currentType) ||
        currentType == CssElementTypes.CSS_ATKEYWORD ||
        TokenSet.create(typesToFix).contains(currentType)) {
      String currentText = position.getText();
      // i is the caret's offset within the token. Example: for token "-webkit-box" with the caret
      // after "-web", i = 4 and the prefix becomes "-web". A caret at the token's start (i = 0) or
      // end (i = length) keeps the original matcher.
      int i = parameters.getOffset() - position.getTextRange().getStartOffset();
      if (0 < i && i < currentText.length()) {
        result = result.withPrefixMatcher(result.getPrefixMatcher().cloneWithPrefix(currentText.substring(0, i)));
        return result;
      }
    }
    return result;
  }


  @NotNull
  public static Collection<LookupElement> lookupItemsForDescriptors(@NotNull Collection<? extends CssElementDescriptor> descriptors,
                                                                    @Nullable InsertHandler<LookupElement> insertHandler,
                                                                    int priority) {
    // Uses each descriptor's id as its lookup string.
    return lookupItemsForDescriptors(descriptors, insertHandler, CssDescriptorsUtil.GET_DESCRIPTOR_ID_FUNCTION, priority);
  }

  @NotNull
  public static Collection<LookupElement> lookupItemsForDescriptors(@NotNull Collection<? extends CssElementDescriptor> descriptors,
                                                                    @Nullable InsertHandler<LookupElement> insertHandler,
                                                                    @NotNull NotNullFunction<? super CssElementDescriptor, String> extractLookupStringFunction,
                                                                    int priority) {
    // Descriptors are grouped by id, and each group is merged into one composite descriptor, so
    // every id yields at most one item. Groups for which create returns null are skipped.
    Collection<LookupElement> lookupItems = new ArrayList<>();
    MultiMap<String, CssElementDescriptor> elementDescriptorsMap = MultiMap.create();
    for (CssElementDescriptor d : descriptors) {
      elementDescriptorsMap.putValue(d.getId(), d);
    }
    for (Map.Entry<String, Collection<CssElementDescriptor>> entry : elementDescriptorsMap.entrySet()) {
      CssElementDescriptor d = CssCompositeElementDescriptor.create(entry.getValue());
      if (d != null) {
        // The lookup string is taken from the merged descriptor, not from the individual
        // descriptors.
        lookupItems.add(lookupItemForDescriptor(extractLookupStringFunction.fun(d), d, insertHandler, priority));
      }
    }
    return lookupItems;
  }

  @NotNull
  public static LookupElement lookupItemForDescriptor(@NotNull CssElementDescriptor descriptor,
                                                      @Nullable InsertHandler<LookupElement> insertHandler,
                                                      int priority) {
    // Uses the descriptor id as the lookup string.
    return lookupItemForDescriptor(descriptor.getId(), descriptor, insertHandler, priority);
  }

  @NotNull
  public static LookupElement lookupItemForDescriptor(@NotNull String lookupString,
                                                      @NotNull CssElementDescriptor descriptor,
                                                      @Nullable InsertHandler<LookupElement> insertHandler,
                                                      int priority) {
    // The version feeds both the type text and the priority penalty below.
    CssElementDescriptor.CssVersion version = descriptor.getCssVersion();
    Icon icon = getBrowsersIcon(lookupString, descriptor);
    if (icon != null) {
      // The browser icon is drawn at 60% opacity next to the type text.
      icon = IconLoader.getTransparentIcon(icon, 0.6f);
    }
    PsiElement element = descriptor instanceof CssNavigableDescriptor ? ((CssNavigableDescriptor)descriptor).getElement() : null;

    // Navigable descriptors show their element's location string, or none if it lacks a
    // presentation. Other descriptors show the CSS version name, except when the version is
    // UNKNOWN.
    String typeText = null;
    if (element != null) {
      ItemPresentation presentation = element instanceof NavigationItem ? ((NavigationItem)element).getPresentation() : null;
      typeText = presentation == null ? null : presentation.getLocationString();
    }
    else {
      typeText = version == CssElementDescriptor.CssVersion.UNKNOWN ? null : version.getPresentableName();
    }
    // The lookup object is the navigable element when there is one, otherwise the descriptor
    // itself.
    LookupElementBuilder lookupElementBuilder =
      LookupElementBuilder.create(
          ObjectUtils.notNull(descriptor instanceof CssNavigableDescriptor ? ((CssNavigableDescriptor)descriptor).getElement() : null, descriptor),
          lookupString)
        .withIcon(descriptor.getIcon())
        .withTailText(descriptorTailText(descriptor), true)
        .withTypeText(typeText, icon, true)
        .withInsertHandler(insertHandler);
    // vendor-specific, unknown-version and Microsoft Office items rank lower
    if (CssPropertyUtil.isVendorSpecificElement(descriptor.getId()) || version == CssElementDescriptor.CssVersion.UNKNOWN) {
      // Example: priority 10 for a vendor-specific id with a known version becomes 9.
      priority--;
    }
    if (descriptor.getId().startsWith("mso-")) {
      // An "mso-" id loses 2 more; if it also counts as vendor-specific or has an unknown version,
      // 10 becomes 7.
      priority -= 2;
    }
    return PrioritizedLookupElement.withPriority(lookupElementBuilder, priority);
  }

  /**
   * Only function descriptors get tail text: their value descriptor's parameter info, with XML
   * entities unescaped and wrapped in parentheses. Returning null for other descriptors leaves the
   * tail empty.
   */
  private static String descriptorTailText(@NotNull CssElementDescriptor descriptor) {
    if (descriptor instanceof CssFunctionDescriptor) {
      final CssParameterInfoValueDescriptorsVisitor builder = new CssParameterInfoValueDescriptorsVisitor(null, true, false);
      ((CssFunctionDescriptor)descriptor).getValueDescriptor().accept(builder);
      return "(" + StringUtil.unescapeXmlEntities(builder.getParameterInfo()) + ")";
    }
    return null;
  }

  @Nullable
  private static Icon getBrowsersIcon(@NotNull String lookupString, @NotNull CssElementDescriptor descriptor) {
    BrowserVersion[] browsers = descriptor.getBrowsers();
    // The explicit browser list is used only when it names at least one browser but fewer than
    // there are Browser constants. Otherwise the vendor prefix of the lookup string decides, and
    // with no known prefix there is no icon.
    if (browsers.length > 0 && browsers.length < BrowserVersion.Browser.values().length) {
      // The row icon has one slot per listed browser, in list order.
      RowIcon result = IconManager.getInstance().createRowIcon(browsers.length);
      for (int i = 0; i < browsers.length; i++) {
        result.setIcon(browsers[i].getBrowser().getIcon(), i);
      }
      return result;
    }
    // "-ms-" and "mso-" map to Edge and IE, "-webkit-" to Chrome and Safari, "-moz-" to Firefox
    // and "-o-" to Opera.
    if (lookupString.startsWith("-ms-") || lookupString.startsWith("mso-")) {
      RowIcon result = IconManager.getInstance().createRowIcon(2);
      result.setIcon(BrowserVersion.Browser.EDGE.getIcon(), 0);
      result.setIcon(BrowserVersion.Browser.IE.getIcon(), 1);
      return result;
    }
    if (lookupString.startsWith("-moz-")) {
      return BrowserVersion.Browser.FIREFOX.getIcon();
    }
    if (lookupString.startsWith("-webkit-")) {
      RowIcon result = IconManager.getInstance().createRowIcon(2);
      result.setIcon(BrowserVersion.Browser.CHROME.getIcon(), 0);
      result.setIcon(BrowserVersion.Browser.SAFARI.getIcon(), 1);
      return result;
    }
    if (lookupString.startsWith("-o-")) {
      return BrowserVersion.Browser.OPERA.getIcon();
    }
    return null;
  }

  // Replaces the inserted range with the lookup string when the item points to a selector suffix
  private static final InsertHandler<LookupElement> SELECTOR_SUFFIX_INSERT_HANDLER = new InsertHandler<LookupElement>() {
    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      // Only items built with a PSI element, as lookupForSelectorSuffix does, can pass this check;
      // string-only items are left untouched.
      PsiElement e = item.getPsiElement();
      if (e instanceof CssSelectorSuffix) {
        Document document = context.getDocument();
        int start = context.getStartOffset();
        int end = context.getTailOffset();
        // Both offsets must lie strictly before the end of the document, so an insertion that ends
        // at the very end of the text is not rewritten.
        if (0 <= start && start < document.getTextLength() &&
            0 <= end && end < document.getTextLength()) {
          // For stylesheets the lookup string is the escaped name, so the range ends up holding
          // the escaped form.
          document.replaceString(start, end, item.getLookupString());
        }
      }
    }
  };
}
