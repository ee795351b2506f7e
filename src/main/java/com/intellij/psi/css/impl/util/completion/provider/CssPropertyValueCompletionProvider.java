/*
 * Offers completion items for CSS property values and function arguments. The provider finds the
 * term list around the caret and takes the value-owner descriptors from the declaration or
 * function that owns it. It maps each descriptor's value grammar to the descriptors allowed at the
 * caret, then visits each one with a visitor that turns it into lookup elements. When the caret
 * sits right after a number, a unit visitor is used instead. One visitor instance serves every
 * descriptor, so its set of seen lookup strings keeps a string from being added twice across
 * descriptors.
 */
package com.intellij.psi.css.impl.util.completion.provider;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.css.CssDialect;
import com.intellij.lang.css.CssDialectMappings;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.CssPropertyInfo;
import com.intellij.psi.css.CssPropertyValue;
import com.intellij.psi.css.CssString;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.descriptor.CssValueOwnerDescriptor;
import com.intellij.psi.css.descriptor.value.CssAnyValue;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptorVisitor;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.descriptor.value.CompletionCssValueDescriptorMapper;
import com.intellij.psi.css.impl.descriptor.value.CssAngleValue;
import com.intellij.psi.css.impl.descriptor.value.CssColorValue;
import com.intellij.psi.css.impl.descriptor.value.CssFunctionInvocationValue;
import com.intellij.psi.css.impl.descriptor.value.CssInlineValue;
import com.intellij.psi.css.impl.descriptor.value.CssLengthValue;
import com.intellij.psi.css.impl.descriptor.value.CssNameValue;
import com.intellij.psi.css.impl.descriptor.value.CssStringValue;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorVisitorImpl;
import com.intellij.psi.css.impl.util.completion.AngleUserLookup;
import com.intellij.psi.css.impl.util.completion.CssCompletionUtil;
import com.intellij.psi.css.impl.util.completion.LengthUserLookup;
import com.intellij.psi.css.impl.util.completion.handler.CssPropertyValueInsertHandler;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.impl.util.table.CssFontFamilyDescriptor;
import com.intellij.psi.css.impl.util.table.CssLookupValue;
import com.intellij.psi.css.inspections.invalid.CssInvalidPropertyValueInspection;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssPropertyValueCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * Returns with no items when the caret's term list is neither inside a declaration nor inside
     * a function. The dialect shortcut is checked before the grammar-driven loop, and it ends the
     * method when it applies.
     */
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
        if (parameters == null) {
            reportNull(0);
        }
        if (context == null) {
            reportNull(1);
        }
        if (result == null) {
            reportNull(2);
        }
        PsiElement element = parameters.getPosition();
        PsiElement elementParent = element.getParent();

        // The same parent test is repeated inside the visitor when deciding whether to wrap string
        // values in quotes.
        boolean isInsideString = elementParent instanceof CssString;
        // A parent of number-term type means the caret is in the unit part right after a number,
        // as in typing after "10".
        boolean isValueUnit = elementParent.getNode().getElementType() == CssElementTypes.CSS_NUMBER_TERM;

        CssTermList cssTermList = PsiTreeUtil.getParentOfType(element, CssTermList.class);
        PsiElement parent = cssTermList == null ? null : cssTermList.getParent();
        Collection<? extends CssValueOwnerDescriptor> descriptors;
        // A declaration's descriptors come filtered through the invalid-value inspection, while a
        // function's descriptors are filtered by the caret's context. Both give the set of value
        // owners whose grammar is tried below.
        if (parent instanceof CssDeclaration) {
            descriptors = CssInvalidPropertyValueInspection.getFilteredPropertyDescriptors((CssDeclaration) parent);
        }
        else if (parent instanceof CssFunction) {
            descriptors = CssDescriptorsUtil.filterDescriptorsByContext(((CssFunction) parent).getDescriptors(), element);
        }
        else {
            return;
        }

        // Only the non-unit visitor supports the old-school path, so that path is guarded by
        // !isValueUnit, which also makes the cast below valid.
        CssValueDescriptorVisitor visitor = isValueUnit ? new ValueUnitCompletionVisitor(result) : new ValueDescriptorCompletionVisitor(result, element);

        // The helper only returns true for exactly one CssPropertyDescriptor, so taking the first
        // element and casting it is sound here. Such a property accepts any value, so its own
        // variant list is offered instead of walking the grammar.
        if (!isValueUnit && isNotClassicDialectWithSingleAnyValueDescriptor(element, descriptors)) {
            ((ValueDescriptorCompletionVisitor) visitor).addOldSchoolLookupElements((CssPropertyDescriptor) descriptors.iterator().next());
            return;
        }

        for (CssValueOwnerDescriptor descriptor : descriptors) {
            ProgressManager.checkCanceled();
            CssValueDescriptor valueDescriptor = descriptor.getValueDescriptor();

            // A fresh mapper per descriptor, built over the current term list, narrows that
            // descriptor's value grammar to the alternatives that can still appear at the caret.
            CompletionCssValueDescriptorMapper mapper = new CompletionCssValueDescriptorMapper(cssTermList);
            mapper.mapValue(valueDescriptor);
            Collection<CssValueDescriptor> allowableDescriptorsForCompletion = mapper.getAllowableDescriptorsForCompletion();
            for (CssValueDescriptor computedValueDescriptor : allowableDescriptorsForCompletion) {
                // Hidden descriptors are skipped, and inside a string literal only string-value
                // descriptors pass. The condition reduces to "shown and (not inside a string or is
                // a string value)".
                if (computedValueDescriptor.isShowInCompletion() && !(isInsideString && !(computedValueDescriptor instanceof CssStringValue))) {
                    computedValueDescriptor.accept(visitor);
                }
            }
        }
    }

    /**
     * True only when there is a single descriptor that is a CssPropertyDescriptor whose value is
     * CssAnyValue, and the default dialect for the original file's virtual file is not CLASSIC.
     * Every other case returns false.
     */
    private static boolean isNotClassicDialectWithSingleAnyValueDescriptor(@NotNull PsiElement element,
                                                                           @NotNull Collection<? extends CssValueOwnerDescriptor> descriptors) {
        if (element == null) {
            reportNull(3);
        }
        if (descriptors == null) {
            reportNull(4);
        }
        if (descriptors.size() == 1) {
            CssValueOwnerDescriptor descriptor = descriptors.iterator().next();
            if (descriptor instanceof CssPropertyDescriptor && descriptor.getValueDescriptor() instanceof CssAnyValue) {
                final CssDialect dialect = CssDialectMappings.getInstance(element.getProject())
                        .getDefaultMapping(element.getContainingFile().getOriginalFile().getVirtualFile());
                return dialect != CssDialect.CLASSIC;
            }
        }
        return false;
    }

    /**
     * Turns each visited value descriptor into lookup elements. Name, function and string values
     * become prioritized items, while colors, lengths, angles and font families are expanded
     * through table-based property values.
     */
    private static class ValueDescriptorCompletionVisitor extends CssValueDescriptorVisitorImpl {
        @NotNull
        private final CompletionResultSet myCompletionResultSet;
        @NotNull
        private final PsiElement myContext;
        /**
         * Shared across every visit and every descriptor in one completion call, so a lookup
         * string reached through several grammars is added once.
         */
        private final Set<String> myProcessedLookupStrings = new THashSet<>();

        ValueDescriptorCompletionVisitor(@NotNull CompletionResultSet completionResultSet, @NotNull PsiElement context) {
            if (completionResultSet == null) {
                reportNull(0);
            }
            if (context == null) {
                reportNull(1);
            }
            myCompletionResultSet = completionResultSet;
            myContext = context;
        }

        @Override
        public void visitNameValue(@NotNull CssNameValue nameValue) {
            if (nameValue == null) {
                reportNull(2);
            }
            String value = nameValue.getValue();
            if (value == null) {
                return;
            }
            // Set.add returns false for a string already offered, which skips the duplicate.
            // Priority 50 lifts these items relative to lower-priority ones.
            if (myProcessedLookupStrings.add(value)) {
                LookupElement element = LookupElementBuilder.create(nameValue, value)
                        .withInsertHandler(CssPropertyValueInsertHandler.INSTANCE);
                myCompletionResultSet.addElement(PrioritizedLookupElement.withPriority(element, 50));
            }
        }

        @Override
        public void visitFunctionValue(@NotNull CssFunctionInvocationValue functionValue) {
            if (functionValue == null) {
                reportNull(3);
            }
            String functionName = functionValue.getFunctionName();
            // "url" becomes url("") and any other name gets empty parentheses, so "rgb" is offered
            // as rgb().
            String lookupString = functionName.equals("url") ? functionName + "(\"\")" : functionName + "()";
            if (myProcessedLookupStrings.add(lookupString)) {
                LookupElement element = LookupElementBuilder.create(functionValue, lookupString)
                        .withInsertHandler(CssPropertyValueInsertHandler.INSTANCE);
                myCompletionResultSet.addElement(PrioritizedLookupElement.withPriority(element, 50));
            }
        }

        @Override
        public void visitStringValue(@NotNull CssStringValue stringValue) {
            if (stringValue == null) {
                reportNull(4);
            }
            String value = stringValue.getValue();
            if (value == null) {
                return;
            }
            boolean isInsideString = myContext.getParent() instanceof CssString;

            // Outside a string the value is quoted, so abc is offered as "abc" with the quotes.
            // Inside a string the bare value is offered, since the quotes are already typed.
            String lookupString = isInsideString ? value : "\"" + value + "\"";
            if (myProcessedLookupStrings.add(lookupString)) {
                LookupElement element = LookupElementBuilder.create(stringValue, lookupString)
                        .withInsertHandler(CssPropertyValueInsertHandler.INSTANCE);
                myCompletionResultSet.addElement(PrioritizedLookupElement.withPriority(element, 50));
            }
        }

        @Override
        public void visitColorValue(@NotNull CssColorValue colorValue) {
            if (colorValue == null) {
                reportNull(5);
            }
            // Builds a table-style color value carrying the descriptor's all-keywords-known flag
            // and expands it like any other old-school value.
            addOldSchoolLookupElements(new com.intellij.psi.css.impl.util.table.CssColorValue(colorValue.isAllColorKeywordsKnown()));
        }

        @Override
        public void visitLengthValue(@NotNull CssLengthValue lengthValue) {
            if (lengthValue == null) {
                reportNull(6);
            }
            addOldSchoolLookupElements(new CssLookupValue(new LengthUserLookup()));
        }

        @Override
        public void visitAngleValue(@NotNull CssAngleValue angleValue) {
            if (angleValue == null) {
                reportNull(7);
            }
            addOldSchoolLookupElements(new CssLookupValue(new AngleUserLookup()));
        }

        @Override
        public void visitInlineValue(@NotNull CssInlineValue inlineValue) {
            if (inlineValue == null) {
                reportNull(8);
            }
            // Only the font-family inline reference yields items, taken from a font-family
            // descriptor with no property info. Other inline values add nothing.
            if (inlineValue.getRefId().equals("font-family")) {
                addOldSchoolLookupElements(new CssFontFamilyDescriptor("font-family", CssPropertyInfo.EMPTY_ARRAY));
            }
        }

        /**
         * Adds each variant the property descriptor reports for the caret element, with
         * deduplication done per item.
         */
        private void addOldSchoolLookupElements(@NotNull CssPropertyDescriptor propertyDescriptor) {
            if (propertyDescriptor == null) {
                reportNull(9);
            }
            for (Object variant : propertyDescriptor.getVariants(myContext)) {
                addOldSchoolLookupElement(variant);
            }
        }

        /**
         * Adds the value itself, then recurses depth-first into its dynamic variants for the caret
         * element. Each nested value contributes its own value and its own variants in turn.
         */
        private void addOldSchoolLookupElements(@NotNull CssPropertyValue oldSchoolPropertyValue) {
            if (oldSchoolPropertyValue == null) {
                reportNull(10);
            }
            Object value = oldSchoolPropertyValue.getValue();
            addOldSchoolLookupElement(value);

            Collection<? extends CssPropertyValue> dynamicVariants = oldSchoolPropertyValue.getDynamicVariants(myContext);
            for (CssPropertyValue dynamicValue : dynamicVariants) {
                addOldSchoolLookupElements(dynamicValue);
            }
        }

        /**
         * valueLookupElement may produce null for a value it cannot present, and such values are
         * skipped. These items are added without a priority wrapper, unlike the name, function and
         * string items.
         */
        private void addOldSchoolLookupElement(@Nullable Object value) {
            LookupElement element = CssCompletionUtil.valueLookupElement(value);
            if (element != null && myProcessedLookupStrings.add(element.getLookupString())) {
                myCompletionResultSet.addElement(element);
            }
        }

        /**
         * Maps the visitor's null-check index to a parameter name and method name and throws
         * IllegalArgumentException. Index 0 falls to the defaults: completionResultSet in <init>.
         */
        private static void reportNull(int index) {
            Object[] args = new Object[3];
            switch (index) {
            case 1:
                args[0] = "context";
                break;
            case 2:
                args[0] = "nameValue";
                break;
            case 3:
                args[0] = "functionValue";
                break;
            case 4:
                args[0] = "stringValue";
                break;
            case 5:
                args[0] = "colorValue";
                break;
            case 6:
                args[0] = "lengthValue";
                break;
            case 7:
                args[0] = "angleValue";
                break;
            case 8:
                args[0] = "inlineValue";
                break;
            case 9:
                args[0] = "propertyDescriptor";
                break;
            case 10:
                args[0] = "oldSchoolPropertyValue";
                break;
            default:
                args[0] = "completionResultSet";
            }
            args[1] = "com/intellij/psi/css/impl/util/completion/provider/CssPropertyValueCompletionProvider$ValueDescriptorCompletionVisitor";
            switch (index) {
            case 2:
                args[2] = "visitNameValue";
                break;
            case 3:
                args[2] = "visitFunctionValue";
                break;
            case 4:
                args[2] = "visitStringValue";
                break;
            case 5:
                args[2] = "visitColorValue";
                break;
            case 6:
                args[2] = "visitLengthValue";
                break;
            case 7:
                args[2] = "visitAngleValue";
                break;
            case 8:
                args[2] = "visitInlineValue";
                break;
            case 9:
            case 10:
                args[2] = "addOldSchoolLookupElements";
                break;
            default:
                args[2] = "<init>";
            }
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args));
        }
    }

    /**
     * Index 0 falls to the defaults, parameters in addCompletions. Indices 3 and 4 belong to the
     * dialect helper.
     */
    private static void reportNull(int index) {
        Object[] args = new Object[3];
        switch (index) {
        case 1:
            args[0] = "context";
            break;
        case 2:
            args[0] = "result";
            break;
        case 3:
            args[0] = "element";
            break;
        case 4:
            args[0] = "descriptors";
            break;
        default:
            args[0] = "parameters";
        }
        args[1] = "com/intellij/psi/css/impl/util/completion/provider/CssPropertyValueCompletionProvider";
        switch (index) {
        case 3:
        case 4:
            args[2] = "isNotClassicDialectWithSingleAnyValueDescriptor";
            break;
        default:
            args[2] = "addCompletions";
        }
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args));
    }
}
