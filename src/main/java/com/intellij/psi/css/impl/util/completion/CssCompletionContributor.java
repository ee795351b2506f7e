/*
 * Registers one completion provider for each kind of place in a stylesheet, in the constructor,
 * each behind a pattern on the element at the caret. The value provider covers anything in a term
 * list, the at-keyword provider covers an at-keyword token, and the property-name provider covers
 * a declaration's name identifier. Class and id suffixes cover class and id selectors, and
 * pseudo-selectors cover anything in a pseudo selector. Patterns can overlap, so several providers
 * may run for one caret. The two nested providers look up the descriptor provider of the caret's
 * context and turn its property or pseudo-selector descriptors into items.
 */
package com.intellij.psi.css.impl.util.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementDescriptorProvider;
import com.intellij.psi.css.CssIdSelector;
import com.intellij.psi.css.CssPseudoSelector;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.descriptor.CssPseudoElementDescriptor;
import com.intellij.psi.css.descriptor.CssPseudoSelectorDescriptor;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.util.completion.provider.CssAtKeywordsCompletionProvider;
import com.intellij.psi.css.impl.util.completion.provider.CssPropertyValueCompletionProvider;
import com.intellij.psi.css.impl.util.completion.provider.CssSelectorSuffixCompletionProvider;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.util.CssCompletionUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

import static com.intellij.patterns.PlatformPatterns.psiElement;

/**
 * Completion in stylesheets: property names, property and function values from the scheme,
 * at-keywords, class and id selectors, pseudo-classes and pseudo-elements.
 */
public class CssCompletionContributor extends CompletionContributor {
  public CssCompletionContributor() {
    // inside() accepts a term list at any depth above the caret's element, so nested function
    // arguments match too.
    extend(CompletionType.BASIC, psiElement().inside(psiElement(CssTermList.class)), new CssPropertyValueCompletionProvider());
    extend(CompletionType.BASIC, psiElement(CssElementTypes.CSS_ATKEYWORD), new CssAtKeywordsCompletionProvider());
    // Only the identifier that is the declaration's name passes; another identifier directly under
    // a declaration fails the condition below.
    extend(CompletionType.BASIC, psiElement(CssElementTypes.CSS_IDENT).withParent(CssDeclaration.class).with(
      new PatternCondition<PsiElement>("property name") {
        @Override
        public boolean accepts(@NotNull PsiElement element, ProcessingContext context) {
          // withParent above already requires a CssDeclaration parent, so this cast holds.
          CssDeclaration declaration = (CssDeclaration)element.getParent();
          return element == declaration.getPropertyNameElement();
        }
      }), new PropertyNameCompletionProvider());
    // Any element directly under a class selector completes class names, whatever its token type.
    extend(CompletionType.BASIC, psiElement().withParent(CssClass.class),
           new CssSelectorSuffixCompletionProvider(CssSelectorSuffixType.CLASS));
    // For ids only the hash token counts, unlike the class case above.
    extend(CompletionType.BASIC, psiElement(CssElementTypes.CSS_HASH).withParent(CssIdSelector.class),
           new CssSelectorSuffixCompletionProvider(CssSelectorSuffixType.ID));
    extend(CompletionType.BASIC, psiElement().inside(psiElement(CssPseudoSelector.class)), new PseudoSelectorCompletionProvider());
  }

  /**
   * The properties allowed where the declaration stands; choosing one adds the colon and asks for
   * the value.
   */
  private static class PropertyNameCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition();
      // A context with no descriptor provider gets no property items at all.
      CssElementDescriptorProvider provider = CssDescriptorsUtil.findDescriptorProvider(position);
      if (provider == null) return;
      // One handler is built per completion call and shared by every property item of this result.
      InsertHandler<LookupElement> insertHandler = new InsertHandler<LookupElement>() {
        @Override
        public void handleInsert(@NotNull InsertionContext insertionContext, @NotNull LookupElement item) {
          Editor editor = insertionContext.getEditor();
          CharSequence text = insertionContext.getDocument().getCharsSequence();
          int tail = insertionContext.getTailOffset();
          // When a name is typed over an existing declaration, the colon already sits at the tail,
          // so the caret steps past it instead of doubling it; choosing "color" for "col" in "col:
          // red" puts the caret just after ':'.
          if (tail < text.length() && text.charAt(tail) == ':') {
            editor.getCaretModel().moveToOffset(tail + 1);
          }
          else {
            // insertStringAtCaret leaves the caret after the inserted ": ", where the value
            // begins.
            EditorModificationUtil.insertStringAtCaret(editor, ": ");
          }
          // Reopens the completion popup so value completion can start without another keystroke.
          AutoPopupController.getInstance(insertionContext.getProject()).scheduleAutoPopup(editor);
        }
      };
      result.addAllElements(CssCompletionUtil.lookupItemsForDescriptors(provider.getAllPropertyDescriptors(position), insertHandler,
                                                                         CssCompletionUtil.CSS_PROPERTY_NAME_PRIORITY));
    }
  }

  /**
   * The pseudo-classes and pseudo-elements allowed in the context.
   */
  private static class PseudoSelectorCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition();
      // Below a term list the value provider's pattern also matches, so this provider adds nothing
      // there.
      if (PsiTreeUtil.getParentOfType(position, CssTermList.class) != null) return;
      CssElementDescriptorProvider provider = CssDescriptorsUtil.findDescriptorProvider(position);
      if (provider == null) return;
      Collection<? extends CssPseudoSelectorDescriptor> descriptors = provider.getAllPseudoSelectorDescriptors(position);
      // after "::" only a pseudo-element may follow; after ":" a pseudo-class or an old-style pseudo-element
      CssPseudoSelector selector = PsiTreeUtil.getParentOfType(position, CssPseudoSelector.class);
      // The test reads the selector's own text, so "::bef" keeps only CssPseudoElementDescriptor
      // entries while ":bef" keeps every descriptor.
      if (selector != null && selector.getText().startsWith("::")) {
        descriptors = ContainerUtil.filter(descriptors, descriptor -> descriptor instanceof CssPseudoElementDescriptor);
      }
      // No insert handler is passed, unlike property names, so no colon or popup follows a chosen
      // pseudo-selector.
      result.addAllElements(CssCompletionUtil.lookupItemsForDescriptors(descriptors, null, CssCompletionUtil.CSS_PSEUDO_SELECTOR_PRIORITY));
    }
  }
}
