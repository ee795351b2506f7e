/*
 * Renders a CSS value descriptor tree as grammar-style text, such as "[a | b]+", by visiting each
 * node and appending its name, its separators and an occurrence suffix to one builder. It also
 * records the span of that text that belongs to a chosen descriptor. The constructor first moves
 * the chosen descriptor up through its groups, then puts it and all its ancestors into an identity
 * set. Each visit of a node in that set moves the start offset before its text and the end offset
 * after it. Callers read the text and the offsets once the traversal is done.
 */
package com.intellij.psi.css.impl.descriptor.visitor;

import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.impl.descriptor.value.CssFunctionInvocationValue;
import com.intellij.psi.css.impl.descriptor.value.CssGroupValue;
import com.intellij.psi.css.impl.descriptor.value.CssPropertyReferenceValue;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorVisitorImpl;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.util.XmlStringUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssParameterInfoValueDescriptorsVisitor extends CssValueDescriptorVisitorImpl {
    @NotNull private final StringBuilder myParameterInfoBuilder = new StringBuilder();
    /**
     * Holds the adjusted highlighting descriptor and every ancestor up to the root, and is checked
     * by identity. It stays empty when no descriptor is given, so both offsets then remain -1.
     */
    private final HashSet<CssValueDescriptor> myHighlightingDescriptors = new HashSet<>();
    private final boolean myEscapeXml;
    private final boolean myAddLinksForReferenceValues;
    /**
     * These are offsets into the builder, so they also count escaped characters and any link
     * markup written before the marked text.
     */
    private int myHighlightingStart = -1;
    private int myHighlightingEnd = -1;

    public CssParameterInfoValueDescriptorsVisitor(@Nullable CssValueDescriptor highlightingDescriptor, boolean escapeXml,
                                                   boolean addLinksForReferenceValues) {
        myEscapeXml = escapeXml;
        myAddLinksForReferenceValues = addLinksForReferenceValues;
        highlightingDescriptor = adjustHighlightingDescriptor(highlightingDescriptor);
        while (highlightingDescriptor != null) {
            myHighlightingDescriptors.add(highlightingDescriptor);
            highlightingDescriptor = highlightingDescriptor.getParent();
        }
    }

    @NotNull
    public String getParameterInfo() {
        return myParameterInfoBuilder.toString();
    }

    public int getHighlightingStart() {
        return myHighlightingStart;
    }

    public int getHighlightingEnd() {
        return myHighlightingEnd;
    }

    @Override
    public void visitGroupValue(@NotNull CssGroupValue groupValue) {
        if (isHighlightingDescriptor(groupValue)) {
            updateHighlightingStart();
        }
        String presentableName = groupValue.getPresentableName();
        if (presentableName.isEmpty()) {
            Collection<CssValueDescriptor> children = groupValue.getChildren();
            Iterator<CssValueDescriptor> childrenIterator = children.iterator();
            CssValueDescriptor parent = groupValue.getParent();
            CssGroupValue.Type groupValueType = groupValue.getType();
            // Because && binds tighter than ||, a comma-separated group is always bracketed, even
            // at the root. Otherwise only a nested group of two or more children gets brackets,
            // unless it is an ALL group with both occurrence bounds at least 1. For example, a
            // nested OR of a and b gives "[a | b]", while a nested ALL of a and b with min=max=1
            // gives "a b".
            boolean withBrackets = parent != null && children.size() > 1 &&
                    (groupValueType != CssGroupValue.Type.ALL || groupValue.getMinOccur() < 1 || groupValue.getMaxOccur() < 1) ||
                    groupValue.isCommaSeparated();
            if (withBrackets) {
                append("[");
            }
            CssValueDescriptor separator = groupValue.getValuesSeparator();
            String separatorString = separator != null ? separator.getPresentableName() : getDefaultGroupSeparator(groupValueType);
            while (childrenIterator.hasNext()) {
                childrenIterator.next().accept(this);
                if (childrenIterator.hasNext()) {
                    append(separatorString);
                }
            }
            if (withBrackets) {
                append("]");
            }
        }
        else {
            append(presentableName);
        }
        addExtraQualifiers(groupValue);
        if (isHighlightingDescriptor(groupValue)) {
            updateHighlightingEnd();
        }
    }

    @Override
    public void visitFunctionValue(@NotNull CssFunctionInvocationValue functionValue) {
        if (myAddLinksForReferenceValues && !"url".equals(functionValue.getFunctionName())) {
            // url() functions get no link. The tags bypass append(), so they stay as markup even
            // when XML escaping is on.
            myParameterInfoBuilder.append("<a href=\"psi_element://F:").append(functionValue.getId()).append("\">");
            super.visitFunctionValue(functionValue);
            myParameterInfoBuilder.append("</a>");
            return;
        }
        super.visitFunctionValue(functionValue);
    }

    @Override
    public void visitPropertyReferenceValue(@NotNull CssPropertyReferenceValue propertyReferenceValue) {
        if (myAddLinksForReferenceValues) {
            myParameterInfoBuilder.append("<a href=\"psi_element://P:").append(propertyReferenceValue.getId()).append("\">");
            super.visitPropertyReferenceValue(propertyReferenceValue);
            myParameterInfoBuilder.append("</a>");
            return;
        }
        super.visitPropertyReferenceValue(propertyReferenceValue);
    }

    @Override
    public void visitValue(@NotNull CssValueDescriptor value) {
        if (isHighlightingDescriptor(value)) {
            updateHighlightingStart();
        }
        append(value.getPresentableName());
        addExtraQualifiers(value);
        if (isHighlightingDescriptor(value)) {
            updateHighlightingEnd();
        }
    }

    private void updateHighlightingStart() {
        // The start only moves forward and the end only moves backward. Ancestors open before
        // their descendants and close after them, so the span narrows to the deepest marked node
        // reached.
        if (myHighlightingStart < 0 || myHighlightingStart < myParameterInfoBuilder.length()) {
            myHighlightingStart = myParameterInfoBuilder.length();
        }
    }

    private void updateHighlightingEnd() {
        if (myHighlightingEnd < 0 || myHighlightingEnd > myParameterInfoBuilder.length()) {
            myHighlightingEnd = myParameterInfoBuilder.length();
        }
    }

    private boolean isHighlightingDescriptor(CssValueDescriptor value) {
        return ContainerUtil.containsIdentity(myHighlightingDescriptors, value);
    }

    private static String getDefaultGroupSeparator(CssGroupValue.Type groupValueType) {
        if (groupValueType == CssGroupValue.Type.OR) {
            return " | ";
        }
        if (groupValueType == CssGroupValue.Type.ANY) {
            return " || ";
        }
        if (groupValueType == CssGroupValue.Type.AND) {
            return " && ";
        }
        return " ";
    }

    private void addExtraQualifiers(@NotNull CssValueDescriptor value) {
        // Worked cases: comma-separated gives "#" whatever the counts; min=0, max=0 gives "*";
        // min=max=2 gives "{2}"; min=1, max=3 gives "{1,3}"; min=1, max=0 gives "+"; min=0, max=1
        // gives "?"; min=max=1 gives nothing.
        int minOccur = value.getMinOccur();
        int maxOccur = value.getMaxOccur();
        if (value.isCommaSeparated()) {
            append("#");
        }
        else if (maxOccur < 1 && minOccur < 1) {
            append("*");
        }
        else if (minOccur == maxOccur && minOccur > 1) {
            append("{").append(minOccur).append("}");
        }
        else if (maxOccur > 1 && minOccur > 0) {
            append("{").append(minOccur).append(",").append(maxOccur).append("}");
        }
        else if (maxOccur < 1) {
            append("+");
        }
        else if (minOccur < 1) {
            append("?");
        }
    }

    private StringBuilder append(@NotNull String string) {
        // The text is escaped only here. Numbers chained on through the returned builder skip
        // escaping.
        return myParameterInfoBuilder.append(myEscapeXml ? XmlStringUtil.escapeString(string) : string);
    }

    // Climbs to enclosing non-root groups, stopping at an ALL group whose first child is not the current descriptor
    @Nullable
    private static CssValueDescriptor adjustHighlightingDescriptor(@Nullable CssValueDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        CssValueDescriptor parent = descriptor.getParent();
        while (parent instanceof CssGroupValue && parent.getParent() != null) {
            CssGroupValue.Type type = ((CssGroupValue)parent).getType();
            // In an ALL sequence "a b c", starting from b returns b, so only b is highlighted.
            // Starting from a moves up to the group, so the whole sequence is highlighted unless a
            // further ALL parent stops it.
            if (type == CssGroupValue.Type.ALL) {
                CssValueDescriptor firstChild = ContainerUtil.getFirstItem(((CssGroupValue)parent).getChildren());
                if (firstChild != descriptor) {
                    return descriptor;
                }
            }
            descriptor = parent;
            parent = descriptor.getParent();
        }
        return descriptor;
    }
}
