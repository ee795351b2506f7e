/*
 * Static helpers that CSS inspections and annotators call to report problems on PSI elements. The
 * reference checks report an element when its references fail to resolve, or resolve only outside
 * the file's imports. The descriptor filters narrow property or rule descriptors by context or
 * media group, and report why when none survive. checkDescriptorValue matches a value's terms
 * against each descriptor's value descriptor and reports unmatched or redundant parameters. It
 * builds the message with buildInvalidValueErrorMessage and the range with a
 * CssInvalidValueRangeProvider, and keeps no state between calls; every result goes to the holder
 * passed in.
 */
package com.intellij.psi.css.inspections;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.css.util.CssPsiUtil;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssMediaGroupAwareDescriptor;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.CssValueOwner;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.CssMediaGroup;
import com.intellij.psi.css.descriptor.CssValueOwnerDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueMatchData;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.css.impl.descriptor.value.CssGroupValue;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorMapper;
import com.intellij.psi.css.impl.descriptor.visitor.CssParameterInfoValueDescriptorsVisitor;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.parameterinfo.CssParameterInfoValueDescriptorComparator;
import com.intellij.psi.css.resolve.CssValueReference;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.JBColor;
import com.intellij.util.ArrayUtil;
import com.intellij.xml.util.XmlStringUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has only static methods plus a nested range provider; callers use it without creating instances.
 */
public class CssInspectionsUtil {

  /**
   * Overload that highlights the same element it checks.
   */
  public static void checkForTotalUnresolved(@NotNull PsiElement psiElement,
                                             ProblemsHolder holder,
                                             String message) {
    checkForTotalUnresolved(psiElement, psiElement, holder, message);
  }

  /**
   * Reports a problem only when the element has at least one reference and none of them resolves.
   * An element without references is never reported. A poly-variant reference counts as resolved
   * when multiResolve returns any result at all, valid or not.
   */
  public static void checkForTotalUnresolved(@NotNull PsiElement psiElement,
                                             @NotNull PsiElement highlightingElement,
                                             ProblemsHolder holder,
                                             String message) {
    final PsiReference[] references = psiElement.getReferences();
    // The flag starts true only when references exist and is only ever cleared afterwards. The
    // order of references therefore does not matter: if the first of two references is unresolved
    // and the second resolves, no problem is reported.
    boolean hasProblem = references.length > 0;
    for (PsiReference reference: references) {
      if (reference instanceof PsiPolyVariantReference) {
        if (((PsiPolyVariantReference)reference).multiResolve(false).length > 0) {
          hasProblem = false;
        }
      } else if (reference.resolve() != null) {
        hasProblem = false;
      }
    }

    if (hasProblem) {
      holder.registerProblem(highlightingElement, message);
    }
  }

  /**
   * Overload that highlights the same element it checks.
   */
  public static void checkForProperlyResolving(PsiElement psiElement,
                                               ProblemsHolder holder,
                                               String message) {
    checkForProperlyResolving(psiElement, psiElement, holder, message);
  }

  /**
   * Unlike checkForTotalUnresolved, resolving is not enough here; a plain reference must resolve
   * into a file that the element's file imports. A poly-variant reference reassigns the flag
   * outright, while a plain reference changes it only when it resolves. The outcome therefore
   * depends on the later references in the array.
   */
  public static void checkForProperlyResolving(PsiElement psiElement,
                                               PsiElement highlightingElement,
                                               ProblemsHolder holder,
                                               String message) {
    final PsiReference[] references = psiElement.getReferences();
    boolean hasProblem = false;
    Collection<VirtualFile> importedFiles = null;
    for (PsiReference reference: references) {
      if (reference instanceof PsiPolyVariantReference) {
        final ResolveResult[] resolveResults =
          ((PsiPolyVariantReference)reference).multiResolve(false);
        // A poly-variant reference is a problem when it has results but none is valid; an empty
        // result set clears the flag instead.
        hasProblem = resolveResults.length > 0;
        for (ResolveResult resolveResult: resolveResults) {
          if (resolveResult.isValidResult()) {
            hasProblem = false;
          }
        }
      } else {
        final PsiElement resolveResult = reference.resolve();
        if (resolveResult != null) {
          // A resolved plain reference is provisionally a problem until its target file is found
          // among the imported files. A target whose file has no VirtualFile stays a problem.
          hasProblem = true;

          final PsiFile file = resolveResult.getContainingFile();

          final VirtualFile virtualFile = file.getVirtualFile();
          if (importedFiles == null) {
            // The imported-file set is computed once, from this element's file, and then reused for
            // every later reference.
            importedFiles = CssUtil.getImportedFiles(psiElement.getContainingFile(), psiElement, false);
          }
          if (virtualFile != null &&
              importedFiles.contains(virtualFile)) {
            hasProblem = false;
          }
        }
      }
    }

    if (hasProblem) {
      holder.registerProblem(highlightingElement, message);
    }
  }

  /**
   * Returns false when a sibling touching the name, before the nearest whitespace or colon on
   * either side, belongs to a language other than CSS. An example is a token of an embedding
   * template language glued to the name. Null or invalid elements also give false.
   */
  public static boolean isPureCssPropertyName(@Nullable PsiElement propertyNameElement) {
    if ((propertyNameElement == null) || !propertyNameElement.isValid()) {
      return false;
    }

    // Backward scan; it stops at whitespace, a colon or the first child.
    PsiElement curElement = propertyNameElement.getPrevSibling();

    while (
      curElement != null
        && !(curElement instanceof PsiWhiteSpace)
        && curElement.getNode().getElementType() != CssElementTypes.CSS_COLON
        ) {
      if (!curElement.getLanguage().is(CSSLanguage.INSTANCE)) {
        return false;
      }
      curElement = curElement.getPrevSibling();
    }

    // Forward scan with the same stop conditions, so only tokens directly attached to the name are
    // examined.
    curElement = propertyNameElement.getNextSibling();

    while (
      curElement != null
        && !(curElement instanceof PsiWhiteSpace)
        && curElement.getNode().getElementType() != CssElementTypes.CSS_COLON
        ) {
      if (!curElement.getLanguage().is(CSSLanguage.INSTANCE)) {
        return false;
      }
      curElement = curElement.getNextSibling();
    }

    return true;
  }

  /**
   * Returns the descriptors allowed in the element's context. When none survive, it reports one
   * problem per distinct descriptor name that lists the contexts where that name is allowed. The
   * caller keeps working with the returned, possibly empty, collection. If descriptors is empty,
   * the grouping loop registers nothing.
   */
  @NotNull
  public static <T extends CssElementDescriptor> Collection<T> filterDescriptorsByContextAndCheck(@NotNull Collection<T> descriptors,
                                                                                                  @NotNull PsiElement nameIdentifier,
                                                                                                  @NotNull ProblemsHolder holder) {
    final Collection<T> filteredByContextDescriptors =
      CssDescriptorsUtil.filterDescriptorsByContext(descriptors, nameIdentifier);

    if (filteredByContextDescriptors.isEmpty()) {
      Map<String, Set<CssContextType>> name2AtRuleTypes = Maps.newHashMap();

      for (CssElementDescriptor descriptor : descriptors) {
        final CssContextType[] allowedInRules = descriptor.getAllowedContextTypes();
        // The key combines type name and presentable name. Two descriptors with the same key are
        // merged, their allowed contexts are unioned, and only one problem is registered for them.
        final String presentableText = descriptor.getElementTypeName() + " <code>" + descriptor.getPresentableName() + "</code>";

        if (!name2AtRuleTypes.containsKey(presentableText) ) {
          name2AtRuleTypes.put(presentableText, Sets.newHashSet(allowedInRules));
        } else {
          name2AtRuleTypes.get(presentableText).addAll(Sets.newHashSet(allowedInRules));
        }
      }

      for (Map.Entry<String, Set<CssContextType>> entry: name2AtRuleTypes.entrySet()) {
        // The comparator-ordered set gives a stable order to the joined context list in the
        // message.
        final Collection<CssContextType> rules = new TreeSet<CssContextType>(CssContextType.COMPARATOR);
        rules.addAll(entry.getValue());

        String errorMessage;
        // No specific contexts to name, either because none are listed or because ANY is allowed,
        // so the generic "not allowed here" message is used.
        if (rules.size() > 0 && !rules.contains(CssContextType.ANY)) {
          errorMessage = CssBundle.message("css.inspections.wrong.context", entry.getKey(), StringUtil.join(rules, ", "));
        } else {
          errorMessage = CssBundle.message("css.inspections.element.not.allowed.here", entry.getKey());
        }

        holder.registerProblem(nameIdentifier, errorMessage, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
      }
    }

    return filteredByContextDescriptors;
  }

  /**
   * Same scheme as filterDescriptorsByContextAndCheck, but it groups by allowed media groups and
   * lower-cases the joined group list.
   */
  @NotNull
  public static <T extends CssMediaGroupAwareDescriptor> Collection<T>
  filterDescriptorsByMediaTypeAndCheck(@NotNull Collection<T> descriptors, @NotNull PsiElement nameIdentifier, @NotNull ProblemsHolder holder) {
    final Collection<T> filteredByMediaTypeDescriptors =
      CssDescriptorsUtil.filterDescriptorsByMediaType(descriptors, nameIdentifier);

    if (filteredByMediaTypeDescriptors.isEmpty()) {
      final Map<String, Set<CssMediaGroup>> name2MediaGroups = Maps.newHashMap();

      for (CssMediaGroupAwareDescriptor descriptor: descriptors) {
        final CssMediaGroup[] allowedMediaGroups = descriptor.getMediaGroups();
        final String presentableText = descriptor.getElementTypeName() + " <code>" + descriptor.getPresentableName() + "</code>";

        if (!name2MediaGroups.containsKey(presentableText)) {
          name2MediaGroups.put(presentableText, Sets.newHashSet(allowedMediaGroups));
        } else {
          name2MediaGroups.get(presentableText).addAll(Sets.newHashSet(allowedMediaGroups));
        }
      }

      for (Map.Entry<String, Set<CssMediaGroup>> entry: name2MediaGroups.entrySet()) {
        final Collection<CssMediaGroup> groups = new TreeSet<CssMediaGroup>(CssMediaGroup.COMPARATOR);
        groups.addAll(entry.getValue());
        final String groupsList = StringUtil.toLowerCase(StringUtil.join(groups, ", "));
        String errorMessage;

        // An empty group set or one containing ALL yields the generic message instead of a list of
        // media groups.
        if (groups.size() > 0 && !groups.contains(CssMediaGroup.ALL)) {
          errorMessage = CssBundle.message("css.inspections.wrong.media", entry.getKey(), groupsList);
        } else {
          errorMessage = CssBundle.message("css.inspections.element.not.allowed.here", entry.getKey());
        }

        holder.registerProblem(nameIdentifier, errorMessage, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
      }
    }

    return filteredByMediaTypeDescriptors;
  }

  /**
   * Uses the default range provider.
   */
  public static void checkDescriptorValue(@NotNull Collection<? extends CssValueOwnerDescriptor> descriptors,
                                          @NotNull CssValueOwner valueOwner,
                                          @NotNull ProblemsHolder holder,
                                          @NotNull String errorMessageKey) {
    checkDescriptorValue(descriptors, valueOwner, holder, errorMessageKey, CssInvalidValueRangeProvider.INSTANCE);
  }

  /**
   * Empty values are ignored here; toggle and var values are still checked.
   */
  public static void checkDescriptorValue(@NotNull Collection<? extends CssValueOwnerDescriptor> descriptors,
                                          @NotNull CssValueOwner valueOwner,
                                          @NotNull ProblemsHolder holder,
                                          @NotNull String errorMessageKey,
                                          @NotNull CssInvalidValueRangeProvider invalidValueRangeProvider) {
    checkDescriptorValue(descriptors, valueOwner, holder, errorMessageKey, invalidValueRangeProvider, true, false, false);
  }

  /**
   * Returns silently when the value should not be checked: no descriptors, template fragments, a
   * language filter veto, an ignored empty, toggle or var value, or a resolved value reference. It
   * also returns silently when the value fully matches any descriptor. Otherwise it registers one
   * problem per distinct unmatched descriptor, or, if every descriptor matched partially, one per
   * descriptor with redundant parameters.
   */
  public static void checkDescriptorValue(@NotNull Collection<? extends CssValueOwnerDescriptor> descriptors,
                                          @NotNull CssValueOwner valueOwner,
                                          @NotNull ProblemsHolder holder,
                                          @NotNull String errorMessageKey,
                                          @NotNull CssInvalidValueRangeProvider invalidValueRangeProvider,
                                          boolean ignoreEmptyValue,
                                          boolean ignoreToggleValue,
                                          boolean ignoreVarValue) {
    if (descriptors.isEmpty()) {
      return;
    }
    // Skip values containing template language fragments
    if (PsiTreeUtil.findChildOfType(valueOwner, OuterLanguageElement.class) != null) {
      return;
    }
    CssTermList value = valueOwner.getValue();

    // Let the stylesheet language's filter skip values that shouldn't be checked against the CSS scheme
    final Language language = CssPsiUtil.getStylesheetLanguage(valueOwner);
    if (language != null) {
      final CssInspectionFilter inspectionFilter =
        CssInspectionFilter.INSTANCE.forLanguage(language);
      if (inspectionFilter != null && !inspectionFilter.isValueShouldBeValidatedWithCssScheme(value)) {
        return;
      }
    }

    // A missing term list is treated as zero terms, so the empty-value rules below apply to it
    // too.
    CssTerm[] terms = value != null ? value.getTerms(): CssTerm.TERMS_EMPTY_ARRAY;

    // Ignore empty values
    final boolean emptyValue = terms.length == 0;
    if (ignoreEmptyValue && emptyValue) {
      return;
    }

    // Ignore a single toggle term in value
    if (terms.length == 1 && ignoreToggleValue) {
      final CssTerm firstTerm = ArrayUtil.getFirstElement(terms);
      if (firstTerm != null && firstTerm.getTermType() == CssTermTypes.TOGGLE) {
        return;
      }
    }

    // Don't check values containing variable terms
    for (CssTerm term: terms) {
      // Any single var term anywhere in the value is enough to skip the check when ignoreVarValue
      // is set.
      if (ignoreVarValue && term.getTermType() == CssTermTypes.VAR) {
        return;
      }
    }

    // Don't check values containing resolved value references
    if (value != null) {
      // Ref carries the flag out of the anonymous visitor, which cannot assign a local variable.
      final Ref<Boolean> containsResolvedValueReference = Ref.create(false);
      value.acceptChildren(new PsiRecursiveElementVisitor() {
        @Override
        public void visitElement(PsiElement element) {
          if (element.getNode().getElementType() == CssElementTypes.CSS_IDENT) {
            for (PsiReference reference: element.getReferences()) {
              if (reference instanceof CssValueReference && reference.resolve() != null) {
                containsResolvedValueReference.set(true);
                // Returning without calling super stops descent into this identifier only; sibling
                // elements are still visited.
                return;
              }
            }
          }
          super.visitElement(element);
        }
      });
      if (containsResolvedValueReference.get()) {
        return;
      }
    }

    // The last deepest term marks the end of the value; a match that reaches it has consumed the
    // whole value.
    final PsiElement stopElement = CssPsiUtil.getLastDeepestTerm(value);

    // Sort not matched and matched values by parameters
    final Set<CssValueMatchData> notMatchedData = new TreeSet<CssValueMatchData>((o1, o2) -> Comparing.compare(
      o1.getDescriptor(),
      o2.getDescriptor(),
      new CssParameterInfoValueDescriptorComparator()
    ));

    final Set<CssValueMatchData> matchedDataWithRedundantParameters = new TreeSet<CssValueMatchData>((o1, o2) -> Comparing.compare(
      o1.getDescriptor(),
      o2.getDescriptor(),
      new CssParameterInfoValueDescriptorComparator()
    ));

    // The first descriptor that matches the whole value ends the method without reporting
    // anything; a value valid for any one descriptor is accepted.
    for (CssValueOwnerDescriptor descriptor: CssDescriptorsUtil.sortDescriptors(descriptors)) {
      final CssValueDescriptor valueDescriptor = descriptor.getValueDescriptor();

      final CssValueMatchData matchData = value != null
                                          ? value.matchWithValueDescriptor(valueDescriptor)
                                          : new CssValueDescriptorMapper(null).mapValue(valueDescriptor);

      if (matchData.isMatched()) {
        // For an empty value, a match is accepted only when nothing is mandatory. That holds when
        // minOccur is zero or less, or when the descriptor is a group with no required children;
        // otherwise it continues to the last-element check.
        if (emptyValue) {
          // Check if property has no any mandatory parameters
          if (valueDescriptor.getMinOccur() <= 0) {
            return;
          }
          if (valueDescriptor instanceof CssGroupValue &&
              CssValueDescriptorMapper.getAllRequired(((CssGroupValue) valueDescriptor).getChildren()).isEmpty()) {
            return;
          }
        }
        // If the last matched element is the last term of the value, the whole value is matched;
        // otherwise the value has redundant parameters
        final PsiElement lastMatchedElement = matchData.getLastMatchedElement();
        if (lastMatchedElement != null) {
          if (stopElement == lastMatchedElement) {
            return;
          }
          // The last matched element may be composite, such as a term containing nested terms. So
          // the term enclosing its deepest last leaf is also compared with the stop element;
          // getNonStrictParentOfType counts the leaf's own element.
          final PsiElement deepestLastMatchedElement = PsiTreeUtil.getNonStrictParentOfType(PsiTreeUtil.getDeepestLast(lastMatchedElement), CssTerm.class);
          if (deepestLastMatchedElement != null && deepestLastMatchedElement == stopElement) {
            return;
          }
        }
        // Matched, but trailing terms were left over.
        matchedDataWithRedundantParameters.add(matchData);
      } else {
        notMatchedData.add(matchData);
      }
    }

    // The trimmed value range is made relative to the owner, because the range passed to
    // registerProblem is taken within valueOwner. For example, an owner at offset 100 with a
    // trimmed value spanning 108..115 gives 8..15.
    final TextRange valueTextRange =
      valueOwner.getTrimmedValueTextRange().shiftRight(-valueOwner.getTextRange().getStartOffset());

    // Unmatched descriptors take precedence: redundant-parameter problems are reported only when
    // no descriptor failed to match.
    if (notMatchedData.isEmpty()) {
      for (CssValueMatchData matchData: matchedDataWithRedundantParameters) {
        // No descriptor is passed for highlighting, since the problem is extra terms rather than a
        // failing parameter.
        final String message = buildInvalidValueErrorMessage(
          matchData, null, errorMessageKey, holder.isOnTheFly()
        );
        final PsiElement lastMatchedElement = matchData.getLastMatchedElement();

        holder.registerProblem(
          valueOwner,
          message,
          ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
          invalidValueRangeProvider.calculateInvalidRange(
            valueOwner,
            lastMatchedElement,
            valueTextRange
          )
        );
      }
    } else {
      for (CssValueMatchData notMatched: notMatchedData) {
        // The innermost failing descriptor is the part marked in the message's parameter info.
        final CssValueMatchData deepestNotMatchedData = notMatched.findDeepestNotMatchedData();
        assert deepestNotMatchedData != null;

        final String message = buildInvalidValueErrorMessage(
          notMatched, deepestNotMatchedData.getDescriptor(), errorMessageKey, holder.isOnTheFly()
        );
        holder.registerProblem(valueOwner,
                               message,
                               ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                               invalidValueRangeProvider.calculateInvalidRange(valueOwner, notMatched.getLastMatchedElement(), valueTextRange));
      }
    }
  }

  /**
   * Builds the parameter-info text for the matched descriptor by visiting its descriptor tree. The
   * visitor also yields the offsets of highlightingDescriptor within that text. The result is
   * formatted with errorMessageKey, taking the descriptor's presentable name and the parameter
   * info as arguments.
   */
  @NotNull
  private static String buildInvalidValueErrorMessage(@NotNull CssValueMatchData matchData,
                                                      @Nullable CssValueDescriptor highlightingDescriptor,
                                                      @NotNull String errorMessageKey,
                                                      boolean onTheFly) {
    final CssParameterInfoValueDescriptorsVisitor messageBuilder =
      new CssParameterInfoValueDescriptorsVisitor(highlightingDescriptor, true, false);

    final CssValueDescriptor parentDescriptor = matchData.getDescriptor();
    parentDescriptor.accept(messageBuilder);

    final int highlightingStart = messageBuilder.getHighlightingStart();
    final int highlightingEnd = messageBuilder.getHighlightingEnd();
    final StringBuilder parameterInfo = new StringBuilder(messageBuilder.getParameterInfo());

    // Highlighting needs both offsets and an on-the-fly holder; batch results get no span.
    if (highlightingStart > -1 && highlightingEnd > -1 && onTheFly) {
      // The closing tag goes in first so the start offset stays valid. Inserting at the start
      // first would shift the end by the opening tag's length; with offsets 4..5, "</span>" goes
      // in at 5, then the opening tag at 4.
      parameterInfo.
        insert(highlightingEnd, "</span>").
        insert(
          highlightingStart,
          "<span style='font-weight: bold; color: rgb(" + JBColor.RED.getRed() + "," + JBColor.RED.getGreen() +
          "," + JBColor.RED.getBlue() + ");'>"
        );
    }

    String message = CssBundle.message(errorMessageKey, parentDescriptor.getPresentableName(), parameterInfo);
    // On-the-fly messages are wrapped as HTML for the tooltip. Batch messages
    // stay plain text without the highlight span.
    return onTheFly ? XmlStringUtil.wrapInHtml(message) : message;
  }

  public static void checkUnclosedComment(@NotNull PsiComment comment, @NotNull AnnotationHolder holder) {
    if (comment.getTokenType() == CssElementTypes.CSS_COMMENT) {
      final String commentText = comment.getText();
      if (!commentText.endsWith("*/")) {
        final int offset = comment.getTextRange().getEndOffset();
        final Annotation annotation = holder.createErrorAnnotation(
          TextRange.create(offset, offset),
          CssBundle.message("css.unclosed.comment")
        );
        annotation.setAfterEndOfLine(true);
      }
    }
  }

  /**
   * Default provider; it ignores lastMatchedElement and keeps the given range. Only when that
   * range is empty, as for a value that is blank after trimming, does it fall back to the whole
   * owner relative to itself, 0..length.
   */
  public static class CssInvalidValueRangeProvider {
    public static final CssInvalidValueRangeProvider INSTANCE = new CssInvalidValueRangeProvider();

    public TextRange calculateInvalidRange(@NotNull CssValueOwner valueOwner,
                                           @Nullable PsiElement lastMatchedElement, @NotNull TextRange defaultValue) {
      final TextRange valueOwnerTextRange = valueOwner.getTextRange();
      return defaultValue.isEmpty() ? valueOwnerTextRange.shiftRight(-valueOwnerTextRange.getStartOffset()) : defaultValue;
    }
  }

}
