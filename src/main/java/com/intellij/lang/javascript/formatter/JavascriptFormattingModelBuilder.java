/*
 * Builds the formatting model for JavaScript and for languages that embed it, and picks the XML
 * policy that lays out any markup inside it. createModel makes a JSBlockContext, builds the root
 * block from the element's node, wraps it in a document-based or PSI-based model, and only then
 * gives the context an XML policy. The policy needs the model's document model, so the context has
 * to exist before the policy can be set on it. JSX code gets an HTML policy with JSX-specific
 * wrapping and inline rules; other code gets a plain XML policy.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormatTextRanges;
import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.formatting.FormattingMode;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilderEx;
import com.intellij.formatting.FormattingModelProvider;
import com.intellij.formatting.WrapType;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExitPoint;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.DocumentBasedFormattingModel;
import com.intellij.psi.formatter.FormattingDocumentModelImpl;
import com.intellij.psi.formatter.xml.HtmlPolicy;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.formatter.xml.XmlPolicy;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavascriptFormattingModelBuilder implements FormattingModelBuilderEx {

  /**
   * Lets an outer formatter attach an alignment to a node, which createModel then gives to the
   * root block it builds for that node.
   */
  public static final Key<Alignment> BLOCK_ALIGNMENT = Key.create("js.block.alignment");

  public static FormattingModel createJSFormattingModel(PsiFile file, CodeStyleSettings settings, Block rootBlock) {
    final Document document = FormattingDocumentModelImpl.getDocumentToBeUsedFor(file);
    // The document-based model is used only for a top-level JSFile. A file with a context, such as
    // an injected fragment, falls back to the PSI-based model.
    if (document != null && FormattingDocumentModelImpl.canUseDocumentModel(document, file) && file instanceof JSFile && file.getContext() == null) {
      return new DocumentBasedFormattingModel(rootBlock, file.getProject(), settings, file.getFileType(), file);
    }
    else {
      return FormattingModelProvider.createFormattingModelForPsiFile(file, rootBlock, settings);
    }
  }

  @Override
  @NotNull
  public FormattingModel createModel(@NotNull final PsiElement element, @NotNull final CodeStyleSettings settings,
                                     @NotNull FormattingMode mode) {
    final Language dialect = JSLanguageUtil.getLanguageDialect(element);
    // Null when no alignment was stored on the node, in which case the root block has no
    // alignment.
    final Alignment alignment = element.getNode().getUserData(BLOCK_ALIGNMENT);
    JSBlockContext jsBlockContext = createBlockFactory(settings, dialect, mode);
    final Block rootBlock = jsBlockContext.createBlock(element.getNode(), null, alignment, null, null, null);
    final FormattingModel formattingModel = createJSFormattingModel(element.getContainingFile(), settings, rootBlock);
    final XmlFormattingPolicy xmlFormattingPolicy = getPolicy(element, settings, formattingModel.getDocumentModel());
    // Set last because the policy is built from formattingModel.getDocumentModel(), which exists
    // only after the model has been created.
    jsBlockContext.setXmlFormattingPolicy(xmlFormattingPolicy);
    return formattingModel;
  }

  @Override
  @NotNull
  public FormattingModel createModel(final PsiElement element, final CodeStyleSettings settings) {
    // The mode-less call formats as a full reformat.
    return createModel(element, settings, FormattingMode.REFORMAT);
  }

  @NotNull
  protected JSBlockContext createBlockFactory(CodeStyleSettings settings, Language dialect, FormattingMode mode) {
    return new JSBlockContext(settings, dialect, null, mode);
  }

  @NotNull
  private static XmlFormattingPolicy getPolicy(PsiElement element,
                                               CodeStyleSettings settings,
                                               FormattingDocumentModel model) {
    return DialectDetector.isJSX(element) ? new HtmlPolicy(settings, model) {
      @Override
      public WrapType getWrappingTypeForTagBegin(final XmlTag tag) {
        final PsiElement parent = tag.getParent();
        // A tag whose parent is a function exit point, such as a JSX tag returned directly, is
        // never wrapped onto its own line.
        if (isRestrictedProduction(parent)) return WrapType.NONE;
        // A nested tag that follows text and whitespace keeps its line, as in "Hello <b>x</b>".
        // Other nested tags use the HTML rule, and a top-level tag gets NORMAL wrapping.
        return parent instanceof XmlTag ? newlineProhibitedBefore(tag) ? WrapType.NONE : super.getWrappingTypeForTagBegin(tag) : WrapType.NORMAL;
      }

      @Override
      public boolean indentChildrenOf(final XmlTag parentTag) {
        // A tag with an empty name, as in the fragment <>...</>, always indents its children.
        if (parentTag != null && parentTag.getName().isEmpty()) {
          return true;
        }
        return super.indentChildrenOf(parentTag);
      }

      @Override
      public boolean allowWrapBeforeText() {
        return false;
      }

      @Override
      public boolean insertLineBreakBeforeTag(final XmlTag xmlTag) {
        return false;
      }

      @Override
      protected boolean checkName(XmlTag tag, String option) {
        return checkName(tag, option, false);
      }

      @Override
      protected boolean isInlineTag(final XmlTag tag) {
        // Capitalized tags such as <MyComponent> count as inline, as do the tags the HTML policy
        // already treats that way.
        return StringUtil.isCapitalized(tag.getName()) || super.isInlineTag(tag);
      }
    } : new XmlPolicy(settings, model) {
      @Override
      public WrapType getWrappingTypeForTagBegin(final XmlTag tag) {
        // In non-JSX code only nested tags follow the XML rule; a tag whose parent is not a tag
        // gets NORMAL wrapping.
        return tag.getParent() instanceof XmlTag ? super.getWrappingTypeForTagBegin(tag) : WrapType.NORMAL;
      }
    };
  }

  @Nullable
  @Override
  public CommonCodeStyleSettings.IndentOptions getIndentOptionsToUse(@NotNull PsiFile file,
                                                                     @NotNull FormatTextRanges ranges,
                                                                     @NotNull CodeStyleSettings settings) {
    // Returning null supplies no file-specific indent options for the given ranges.
    return null;
  }

  private static boolean newlineProhibitedBefore(PsiElement tag) {
    final PsiElement prevSibling = tag.getPrevSibling();
    // True only for the sibling order text, whitespace, tag. A tag preceded by another tag, or
    // with no whitespace before it, gives false.
    return prevSibling instanceof PsiWhiteSpace && prevSibling.getPrevSibling() instanceof XmlText;
  }

  private static boolean isRestrictedProduction(@Nullable final PsiElement parent) {
    return parent instanceof JSFunctionExitPoint;
  }
}
