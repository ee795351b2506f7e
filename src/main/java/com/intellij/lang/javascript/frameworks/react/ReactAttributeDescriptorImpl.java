/*
 * Describes one prop of a React component as an XML attribute, so JSX tags can be checked and
 * completed like HTML attributes. Each descriptor holds a name, an optional declaration and an
 * optional JS type. Whether the prop is required is read from the declaration, and its allowed
 * values are read from the type. create wraps the basic descriptor in a nested HTML-descriptor
 * subclass, which adds a presentable type name, a JSX icon and the value type.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.html.dtd.HtmlAttributeDescriptorImpl;
import com.intellij.psi.meta.PsiPresentableMetaData;
import com.intellij.psi.xml.XmlElement;
import com.intellij.util.ArrayUtilRt;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.impl.BasicXmlAttributeDescriptor;

import icons.JavaScriptLanguageIcons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactAttributeDescriptorImpl extends BasicXmlAttributeDescriptor implements ReactAttributeDescriptor {
  private final String myAttributeName;
  @Nullable private final PsiElement myDeclaration;
  @Nullable private final JSType myType;
  /**
   * When true, isRequired answers false whatever the declaration says.
   */
  private final boolean myForceOptional;

  private ReactAttributeDescriptorImpl(String attributeName,
                                       @Nullable PsiElement declaration,
                                       @Nullable JSType type,
                                       boolean forceOptional) {
    myAttributeName = attributeName;
    myDeclaration = declaration;
    myType = type;
    myForceOptional = forceOptional;
  }

  @Override
  public @Nullable JSType getValueType() {
    return myType;
  }

  @NotNull
  public static XmlAttributeDescriptor create(@NotNull String name, @Nullable PsiElement declaration, @Nullable JSType type, boolean forceOptional) {
    // Callers get the nested wrapper, never this class directly. The private constructor is
    // reached only through the wrapper's first constructor.
    return new ReactHtmlAttributeDescriptorImpl(name, declaration, type, forceOptional);
  }

  @Override
  public boolean isRequired() {
    // The force flag is checked before the declaration is inspected.
    if (myForceOptional) return false;
    PsiElement declaration = getDeclaration();
    if (declaration instanceof JSImplicitElement) {
      // "r" marks a required prop in the implicit element's user string
      return "r".equals(((JSImplicitElement)declaration).getUserString());
    }
    // A declaration that is a property signature is required exactly when that signature is not
    // optional.
    if (declaration instanceof JSRecordType.PropertySignature) {
      return !((JSRecordType.PropertySignature)declaration).isOptional();
    }
    // A null declaration, or any other kind, counts as optional.
    return false;
  }

  @Override
  public boolean hasIdType() {
    return false;
  }

  @Override
  public boolean hasIdRefType() {
    return false;
  }

  @Override
  public boolean isEnumerated() {
    // True only for a non-empty result, so a boolean-typed prop counts as enumerated with one
    // value.
    String[] arr = getEnumeratedValues();
    return arr != null && arr.length > 0;
  }

  @Override
  protected PsiElement getEnumeratedValueDeclaration(XmlElement xmlElement, String value) {
    // The XML element itself serves as the declaration of any enumerated value.
    return xmlElement;
  }

  @Override
  public @Nullable PsiElement getDeclaration() {
    return myDeclaration;
  }

  @Override
  public String getName() {
    return myAttributeName;
  }

  @Override
  public void init(PsiElement element) {
  }

  @Override
  public boolean isFixed() {
    return false;
  }

  @Override
  public String getDefaultValue() {
    return null;
  }

  @Override
  public String[] getEnumeratedValues() {
    JSType type = myType;
    // A boolean prop has one allowed value, its own name; a prop "disabled" yields {"disabled"}.
    if (type instanceof JSBooleanType) {
      return new String[] { myAttributeName };
    }
    List<String> result = new ArrayList<>();
    // Each string literal met in the expanded type adds its text, and other types are skipped;
    // returning true keeps the walk going. For example, "small" | "large" yields {"small",
    // "large"}.
    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSStringLiteralTypeImpl) {
        result.add(((JSStringLiteralTypeImpl)t).getLiteral());
      }
      return true;
    }, type, false, true, true);
    if (result.size() > 0) {
      return ArrayUtilRt.toStringArray(result);
    }
    // Without literals the result is an empty array rather than null, so isEnumerated is false.
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  static class ReactHtmlAttributeDescriptorImpl extends HtmlAttributeDescriptorImpl implements ReactAttributeDescriptor, PsiPresentableMetaData {
    private final JSType myType;

    ReactHtmlAttributeDescriptorImpl(String name, PsiElement declaration, @Nullable JSType type, boolean forceOptional) {
      super(new ReactAttributeDescriptorImpl(name, declaration, type, forceOptional), true);
      myType = type;
    }

    /**
     * Built around an existing delegate with no type, so getTypeName and getValueType return null.
     */
    ReactHtmlAttributeDescriptorImpl(@NotNull XmlAttributeDescriptor _delegate) {
      super(_delegate, true);
      myType = null;
    }

    @Override
    public String getTypeName() {
      JSType type = myType;
      // A type name is shown only when the type contains no evaluable part; otherwise the result
      // is null.
      return type != null && !JSTypeUtils.hasTypes(type, JSEvaluableType.class)
               ? type.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
               : null;
    }

    @Override
    public @Nullable Icon getIcon() {
      return JavaScriptLanguageIcons.Logos.Jsx_16;
    }

    @Override
    public @Nullable JSType getValueType() {
      return myType;
    }
  }
}
