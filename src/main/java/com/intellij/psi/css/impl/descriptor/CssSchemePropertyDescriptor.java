/*
 * Describes a scheme property. It keeps its own inheritance flag, initial value, applies-to text,
 * percentages and media groups, and delegates the rest to the property-table descriptor with the
 * same id. Each delegating method looks that descriptor up afresh and falls back when it is null.
 * The fallback is the value grammar's keywords for variants, true for suffix-less integers, and
 * empty or null results otherwise. getKeywords gathers those keywords by walking the grammar with
 * a visitor that enters groups.
 */
package com.intellij.psi.css.impl.descriptor;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.CssPropertyValue;
import com.intellij.psi.css.descriptor.CssMediaGroup;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.impl.descriptor.value.CssNameValue;
import com.intellij.psi.css.impl.descriptor.value.CssValueDescriptorVisitorImpl;
import com.intellij.psi.css.impl.descriptor.value.CssGroupValue;
import com.intellij.psi.css.impl.util.table.CssElementDescriptorFactory;
import com.intellij.psi.css.impl.util.table.CssPropertyValueImpl;
import com.intellij.psi.css.impl.util.table.CssTableValue;
import com.intellij.util.ArrayUtilRt;

import icons.CssIcons;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property of the CSS scheme. What the old property tables also know of it (shorthand expansion,
 * completion variants) comes from the table descriptor of the same name.
 */
public class CssSchemePropertyDescriptor extends CssValueOwnerDescriptorImpl implements CssPropertyDescriptor {
  private final boolean myInherited;
  /**
   * Null when the scheme gives no initial value.
   */
  @Nullable private final String myInitialValue;
  @NotNull private final String myAppliesTo;
  @NotNull private final String myPercentages;
  @NotNull private final CssMediaGroup[] myMediaGroups;

  public CssSchemePropertyDescriptor(@NotNull CssCommonDescriptorData commonDescriptorData,
                                     @NotNull CssValueDescriptor valueDescriptor,
                                     boolean inherited,
                                     @Nullable String initialValue,
                                     @NotNull String appliesTo,
                                     @NotNull String percentages,
                                     @NotNull CssMediaGroup[] mediaGroups) {
    super(commonDescriptorData, valueDescriptor);
    myInherited = inherited;
    myInitialValue = initialValue;
    myAppliesTo = appliesTo;
    myPercentages = percentages;
    myMediaGroups = mediaGroups;
  }

  /**
   * Looked up by id on every call and never cached, so each answer reflects the tables at that
   * moment.
   */
  @Nullable
  private CssPropertyDescriptor getTableDescriptor() {
    return CssElementDescriptorFactory.getDescriptor(getId());
  }

  @NotNull
  @Override
  public String getPropertyName() {
    return getId();
  }

  @Override
  public boolean isInherited() {
    return myInherited;
  }

  /**
   * Answers from the same field as isInherited.
   */
  @Override
  public boolean getInherited() {
    return myInherited;
  }

  @Nullable
  @Override
  public String getInitialValue() {
    return myInitialValue;
  }

  @NotNull
  @Override
  public String getPercentageValue() {
    return myPercentages;
  }

  @NotNull
  @Override
  public String getAppliesToValue() {
    return myAppliesTo;
  }

  @NotNull
  @Override
  public CssMediaGroup[] getMediaGroups() {
    return myMediaGroups;
  }

  @NotNull
  @Override
  public String getElementTypeName() {
    return CssBundle.message("css.property.name");
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return CssIcons.Property;
  }

  /**
   * The value tree of the property table, or an empty one for a property the tables do not have.
   */
  @NotNull
  @Override
  @Deprecated
  public CssPropertyValue getValue() {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    // A property the tables lack gets a new empty OR value on each call.
    return tableDescriptor != null ? tableDescriptor.getValue() : new CssPropertyValueImpl(CssTableValue.Type.OR);
  }

  @NotNull
  @Override
  public PsiElement[] getDeclarations(PsiElement context) {
    // No declarations are returned, whatever the context.
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public boolean is4ValueProperty() {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    return tableDescriptor != null && tableDescriptor.is4ValueProperty();
  }

  @Override
  public boolean isShorthandValue() {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    return tableDescriptor != null && tableDescriptor.isShorthandValue();
  }

  @Nullable
  @Override
  public CssPropertyValue getReferencedPropertyValue(@NotNull String name) {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    return tableDescriptor != null ? tableDescriptor.getReferencedPropertyValue(name) : null;
  }

  @Override
  public boolean allowsIntegerWithoutSuffix() {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    // The fallback here is true, unlike the other delegations: a property found only in the scheme
    // allows integers without a unit.
    return tableDescriptor == null || tableDescriptor.allowsIntegerWithoutSuffix();
  }

  @Override
  public Object[] getAllVariants() {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    // Falls back to the grammar keywords as strings, as getVariants does.
    return tableDescriptor != null ? tableDescriptor.getAllVariants() : ArrayUtilRt.toStringArray(getKeywords());
  }

  @Nullable
  @Override
  public String[] getRefNames() {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    return tableDescriptor != null ? tableDescriptor.getRefNames() : null;
  }

  /**
   * The table's variants, or the keywords of the value grammar when the tables lack the property.
   */
  @NotNull
  @Override
  public Object[] getVariants(@NotNull PsiElement contextElement) {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    return tableDescriptor != null ? tableDescriptor.getVariants(contextElement) : ArrayUtilRt.toStringArray(getKeywords());
  }

  @NotNull
  private Set<String> getKeywords() {
    // A LinkedHashSet keeps keywords in first-seen order and drops duplicates.
    Set<String> result = new LinkedHashSet<>();
    getValueDescriptor().accept(new CssValueDescriptorVisitorImpl() {
      @Override
      public void visitGroupValue(@NotNull CssGroupValue groupValue) {
        // Groups are entered explicitly so that names nested inside them are reached.
        groupValue.acceptChildren(this);
      }

      @Override
      public void visitNameValue(@NotNull CssNameValue nameValue) {
        String value = nameValue.getValue();
        // A name is kept when it has a value, is marked for completion and starts with a letter.
        // For example, auto passes, while a name value beginning with a digit or a comma is
        // skipped.
        if (value != null && nameValue.isShowInCompletion() && Character.isLetter(value.charAt(0))) {
          result.add(value);
        }
      }
    });
    return result;
  }

  @NotNull
  @Override
  public String[] expand(@NotNull CssDeclaration declaration) {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    // Without a table entry nothing is expanded, and the result is an empty array.
    return tableDescriptor != null ? tableDescriptor.expand(declaration) : ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  @Override
  public PsiElement[] getShorthandPsiValue(@NotNull CssDeclaration decl, @NotNull String propertyName) {
    CssPropertyDescriptor tableDescriptor = getTableDescriptor();
    // Without a table entry there are no shorthand parts, and the result is an empty array.
    return tableDescriptor != null ? tableDescriptor.getShorthandPsiValue(decl, propertyName) : PsiElement.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  public String toCanonicalName(@NotNull String propertyName) {
    // The canonical name is the lower-case form, so Color becomes color.
    return StringUtil.toLowerCase(propertyName);
  }
}
