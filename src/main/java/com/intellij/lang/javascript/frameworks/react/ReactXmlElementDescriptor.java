/*
 * Describes JSX tags to the XML layer, including their names, child element descriptors, attribute
 * descriptors, content type and declaration. Component-name tags get their attributes from the
 * props of a ReactComponent resolved from the tag's reference; that component is cached per tag
 * until types are invalidated. Other tags combine TypeScript property signatures found by
 * TypeScriptReactTagUtil with descriptors from the parent namespace's element descriptor. Child
 * element lookups are delegated to a ReactXmlElementNSDescriptor built in the constructor.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactTagUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlElementsGroup;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.impl.schema.AnyXmlAttributeDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactXmlElementDescriptor implements XmlElementDescriptor {
  /**
   * Parent attributes with these exact names are never merged in. On a tag with TypeScript
   * declarations, asking for one of them returns only the TypeScript match, or null, with no
   * parent fallback.
   */
  private final static Collection<String> IGNORED_ATTRIBUTES = ContainerUtil.immutableSet("class", "for");
  @NotNull private final String myName;
  @NotNull private final PsiElement myContext;
  private final boolean myStrict;
  @Nullable private final ReactXmlElementNSDescriptor myDescriptor;
  @Nullable private final XmlNSDescriptor myParentNSDescriptor;

  public ReactXmlElementDescriptor(@NotNull String name,
                                   @NotNull PsiElement context,
                                   @Nullable XmlNSDescriptor parentNSDescriptor,
                                   boolean isStrict) {
    myName = name;
    myContext = context;
    myParentNSDescriptor = parentNSDescriptor;
    myStrict = isStrict;
    // The namespace descriptor is told whether the name is dotted, such as "Foo.Bar".
    myDescriptor = new ReactXmlElementNSDescriptor(parentNSDescriptor, myContext, name.contains("."), isStrict);
  }

  @Override
  public String getQualifiedName() {
    return myName;
  }

  @Override
  public String getDefaultName() {
    return myName;
  }

  @Override
  public XmlElementDescriptor[] getElementsDescriptors(XmlTag context) {
    final XmlNSDescriptor descriptor = getNSDescriptor();
    if (descriptor == null) return XmlElementDescriptor.EMPTY_ARRAY;

    // Possible children are the root descriptors of the React namespace descriptor; the tag
    // argument is not used.
    return descriptor.getRootElementsDescriptors(null);
  }

  @Override
  public XmlElementDescriptor getElementDescriptor(XmlTag childTag, XmlTag contextTag) {
    XmlNSDescriptor descriptor = getNSDescriptor();
    return descriptor == null ? null : descriptor.getElementDescriptor(childTag);
  }

  @Override
  public XmlAttributeDescriptor[] getAttributesDescriptors(@Nullable XmlTag context) {
    if (context == null) return XmlAttributeDescriptor.EMPTY;
    // Component tags list their resolved props. Other tags list TypeScript attributes, merged with
    // the parent's attributes when that applies.
    if (ReactXmlExtension.isComponentName(context.getName())) {
      return getComponentProps(context);
    }
    else {
      return resolveTagAttributes(context);
    }
  }

  @Nullable
  @Override
  public XmlAttributeDescriptor getAttributeDescriptor(@NonNls String attributeName, @Nullable XmlTag context) {
    // Without a tag, or while indexes are unavailable, a catch-all descriptor is returned so no
    // attribute is reported as unknown.
    if (context == null || DumbService.isDumb(myContext.getProject())) return new ReactAnyXmlAttributeDescriptor(attributeName);

    if (ReactXmlExtension.isComponentName(context.getName())) {
      return findComponentProp(attributeName, context);
    }
    else {
      return resolveTagAttribute(context, attributeName);
    }
  }

  @NotNull
  private static XmlAttributeDescriptor findComponentProp(@NonNls String attributeName, @NotNull XmlTag context) {
    ReactComponent reactComponent = getComponent(context);
    JSRecordType props = reactComponent.getProps();
    JSRecordType.PropertySignature signature = props == null ? null : props.findPropertySignature(attributeName);
    XmlAttributeDescriptor descriptor;
    descriptor = signature != null ? ReactAttributeDescriptorImpl.create(attributeName,
                                                                         signature.getMemberSource().getSingleElement(),
                                                                         signature.getJSType(),
                                                                         reactComponent.isWeakResolve())
                                   : new ReactAnyXmlAttributeDescriptor(attributeName);
    return descriptor;
  }

  private static XmlAttributeDescriptor[] getComponentProps(@NotNull XmlTag context) {
    ReactComponent reactComponent = getComponent(context);
    return TypeScriptReactTagUtil.getXmlAttributeDescriptors(reactComponent.getProps());
  }

  @NotNull
  public static ReactComponent getComponent(@NotNull final XmlTag context) {
    return CachedValuesManager.getCachedValue(context, () -> CachedValueProvider.Result.create(getComponentNoCache(context),
                                                                                               JSTypeUtils.getTypeInvalidationDependency()));
  }

  @NotNull
  private static ReactComponent getComponentNoCache(@NotNull final XmlTag context) {
    PsiReference reference = context.getReference();
    Collection<JSElement> components = ContainerUtil.newSmartList();
    boolean isWeakResolve = false;
    boolean isResolvedComponent = true;
    JSElement firstComponent = null;
    if (reference != null) {
      PsiElement resolve = reference.resolve();
      final Collection<PsiElement> elements = ReactXmlExtension.getElementsByImport(resolve, false);
      for (PsiElement el : elements) {
        if (el instanceof JSCallExpression) {
          // A call target is only the first result of resolving the call, so the match is marked
          // weak.
          isWeakResolve = true;
          // The first item may be null, in which case every following instanceof check fails and
          // the entry is skipped.
          el = ContainerUtil.getFirstItem(ReactXmlExtension.resolveCallExpression((JSCallExpression)el));
        }
        // a variable initialized by require() can't be resolved to the actual component
        if (isRequireCall(el)) {
          isResolvedComponent = false;
          isWeakResolve = true;
        }
        if (el instanceof JSQualifiedNamedElement || el instanceof JSImplicitElement) {
          firstComponent = firstComponent == null ? (JSElement)el : firstComponent;
          components.add((JSElement)el);
        }
      }
    }

    String name;

    // With no named candidate, the tag's own name is used and the component counts as unresolved
    // and weakly resolved.
    if (firstComponent == null || firstComponent.getName() == null) {
      name = context.getName();
      isResolvedComponent = false;
      isWeakResolve = true;
    }
    else {
      name = firstComponent.getName();
    }
    // For example, a tag resolving to a component named Button gets the namespace "Button.props".
    String namespace = name + "." + "props";
    ReactComponent component =  new ReactComponent(context, components, namespace, isWeakResolve, isResolvedComponent);
    assert component != null;
    return component;
  }

  private static boolean isRequireCall(@Nullable PsiElement el) {
    // True only for a variable whose initializer, possibly read from a stub, is a call expression
    // that reports itself as a require call.
    if (!(el instanceof JSVariable)) return false;
    final JSExpression initializer = ((JSVariable)el).getInitializerOrStub();
    if (!(initializer instanceof JSCallExpression)) return false;
    return ((JSCallExpression)initializer).isRequireCall();
  }

  @NotNull
  private XmlAttributeDescriptor[] resolveTagAttributes(XmlTag context) {
    final XmlAttributeDescriptor[] typeScriptProperties = getPropertyAttributes(context);

    final XmlElementDescriptor elementDescriptor = getXmlElementDescriptorFormParent(context);

    // Parent attributes are merged only when the parent descriptor is not another React
    // descriptor, such as an HTML one. Otherwise the TypeScript list is returned alone and may be
    // empty.
    if (elementDescriptor != null && !(elementDescriptor instanceof ReactXmlElementDescriptor)) {
      final XmlAttributeDescriptor[] descriptors = mergeAttributes(typeScriptProperties, elementDescriptor.getAttributesDescriptors(context));
      assert descriptors != null;
      return descriptors;
    }
    assert typeScriptProperties != null;

    return typeScriptProperties;
  }

  private static XmlAttributeDescriptor[] getPropertyAttributes(XmlTag context) {
    // When no TypeScript signature is found for the tag, the result is an empty array.
    final TypeScriptPropertySignature property = TypeScriptReactTagUtil.resolveTag(context);


    XmlAttributeDescriptor[] typeScriptProperties = XmlAttributeDescriptor.EMPTY;

    if (property != null) {
      typeScriptProperties = TypeScriptReactTagUtil.getXmlAttributeDescriptors(property);
    }
    return typeScriptProperties;
  }

  protected XmlAttributeDescriptor[] mergeAttributes(@NotNull XmlAttributeDescriptor[] typeScriptProperties,
                                                     @NotNull XmlAttributeDescriptor[] parentDescriptors) {


    // If either side is empty, the other array is returned as is, without the ignored-name
    // filtering below.
    if (parentDescriptors.length == 0) {
      return typeScriptProperties;
    }

    if (typeScriptProperties.length == 0) return parentDescriptors;

    final List<XmlAttributeDescriptor> result = ContainerUtil.newArrayList(typeScriptProperties);

    // TypeScript names are lowercased but keep their hyphens, while parent names are also stripped
    // of hyphens. So parent "aria-label" becomes "arialabel" and is skipped when TypeScript
    // declares "ariaLabel".
    final Set<String> names =
      Arrays.stream(typeScriptProperties).map(el -> StringUtil.toLowerCase(el.getName())).collect(Collectors.toSet());

    // parent attributes are added only when not already declared by TypeScript
    for (XmlAttributeDescriptor descriptor : parentDescriptors) {
      final String name = descriptor.getName();
      if (!IGNORED_ATTRIBUTES.contains(name) && !names.contains(normalizeAttributeName(StringUtil.toLowerCase(name)))) {
        result.add(descriptor);
      }
    }

    return result.toArray(XmlAttributeDescriptor.EMPTY);
  }

  @Nullable
  private XmlAttributeDescriptor resolveTagAttribute(XmlTag context, @NonNls String attributeName) {
    final TypeScriptPropertySignature property = TypeScriptReactTagUtil.resolveTag(context);
    final boolean hasTypeScriptDeclarations = property != null;
    if (hasTypeScriptDeclarations) {
      Ref<XmlAttributeDescriptor> resultRef = Ref.create();
      final Collection<String> lowCaseNames = new HashSet<>();
      // The processor stops at the first exact, case-sensitive match by returning false. Before
      // that, it records every visited name in lowercase.
      TypeScriptReactTagUtil.processAttributes(property, attribute -> {
        JSRecordType.PropertySignature sig = (JSRecordType.PropertySignature)attribute;
        String name = sig.getMemberName();
        if (name.equals(attributeName)) {
          resultRef.set(TypeScriptReactTagUtil.createAttributeDescriptor(sig, false));
          return false;
        }
        lowCaseNames.add(StringUtil.toLowerCase(name));
        return true;
      });
      // An exact match, a normalized match or an ignored name ends the lookup here. For example,
      // "tab-index" normalizes to "tabindex" and matches a declared "tabIndex", so null is
      // returned rather than a parent descriptor.
      if (!resultRef.isNull() ||
          lowCaseNames.contains(normalizeAttributeName(StringUtil.toLowerCase(attributeName))) ||
          IGNORED_ATTRIBUTES.contains(attributeName)) {
        return resultRef.isNull() ? null : resultRef.get();
      }
    }

    final XmlElementDescriptor elementDescriptor = getXmlElementDescriptorFormParent(context);

    if (elementDescriptor != null) {
      // A React parent has nothing to add, so the attribute becomes unknown or catch-all.
      if (elementDescriptor instanceof ReactXmlElementDescriptor) {
        return getEmptyAttributeValue(attributeName, hasTypeScriptDeclarations);
      }

      XmlAttributeDescriptor attributeDescriptor = elementDescriptor.getAttributeDescriptor(attributeName, context);

      if (attributeDescriptor == null) {
        return getEmptyAttributeValue(attributeName, hasTypeScriptDeclarations);
      }

      // Descriptors from HTML or other parents are wrapped so that callers always receive a React
      // attribute descriptor.
      if (!(attributeDescriptor instanceof ReactAttributeDescriptor)) {
        attributeDescriptor = new ReactAttributeDescriptorImpl.ReactHtmlAttributeDescriptorImpl(attributeDescriptor);
      }

      return attributeDescriptor;
    }

    // When TypeScript declarations exist, unresolved attributes return null. Otherwise they get a
    // catch-all descriptor.
    return getEmptyAttributeValue(attributeName, hasTypeScriptDeclarations);
  }

  @NotNull
  private static String normalizeAttributeName(@NotNull String attributeName) {
    // Only hyphens are removed; callers lowercase the name first.
    return attributeName.replace("-", "");
  }

  @Nullable
  private static XmlAttributeDescriptor getEmptyAttributeValue(@NotNull String attributeName, boolean strict) {
    return strict ? null : new ReactAnyXmlAttributeDescriptor(attributeName);
  }

  @Nullable
  @Override
  public XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute) {
    // The attribute's parent tag serves as the lookup context.
    return getAttributeDescriptor(attribute.getName(), attribute.getParent());
  }

  @Override
  public XmlNSDescriptor getNSDescriptor() {
    return myDescriptor;
  }

  @Nullable
  @Override
  public XmlElementsGroup getTopGroup() {
    return null;
  }

  @Override
  public int getContentType() {
    // Component tags other than "Fragment" report empty content unless their "children" attribute
    // is required. All other names report any content.
    return ReactXmlExtension.isComponentName(myName) && !"Fragment".equals(myName) && !requiredChildren() ? CONTENT_TYPE_EMPTY : CONTENT_TYPE_ANY;
  }

  protected boolean requiredChildren() {
    // Without a tag context, children count as required, which yields any content. The "children"
    // lookup goes through the same prop or TypeScript resolution as other attributes.
    if (!(myContext instanceof XmlTag)) return true;
    final XmlAttributeDescriptor descriptor = getAttributeDescriptor("children", (XmlTag)myContext);
    return descriptor != null && descriptor.isRequired();
  }

  @Nullable
  @Override
  public String getDefaultValue() {
    return null;
  }

  @Override
  public void init(PsiElement element) {

  }

  @Nullable
  @Override
  public PsiElement getDeclaration() {
    // For non-strict, non-component tags, a non-null declaration from a non-React parent
    // descriptor, such as an HTML element's, takes precedence. In every other case the tag context
    // is returned.
    if (!myStrict && myContext instanceof XmlTag && !ReactXmlExtension.isComponentName(myName)) {
      XmlElementDescriptor descriptor = getXmlElementDescriptorFormParent((XmlTag)myContext);
      if (descriptor != null && !(descriptor instanceof ReactXmlElementDescriptor)) {
        final PsiElement element = descriptor.getDeclaration();
        if (element != null) return element;
      }
    }
    return myContext;
  }

  @Override
  public String getName(PsiElement context) {
    return getName();
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  private XmlElementDescriptor getXmlElementDescriptorFormParent(@Nullable XmlTag context) {
    // Returns null when there is no tag or no parent namespace descriptor.
    return context != null && myParentNSDescriptor != null ? myParentNSDescriptor.getElementDescriptor(context) : null;
  }

  /**
   * Catch-all attribute descriptor that accepts any name and reports no JS value type.
   */
  private static class ReactAnyXmlAttributeDescriptor extends AnyXmlAttributeDescriptor implements ReactAttributeDescriptor {
    ReactAnyXmlAttributeDescriptor(String attributeName) {
      super(attributeName);
    }

    @Nullable
    @Override
    public JSType getValueType() {
      return null;
    }
  }
}
