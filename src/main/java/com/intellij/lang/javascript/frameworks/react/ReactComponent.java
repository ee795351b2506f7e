/*
 * Models the component that a JSX tag resolves to: the tag, the elements it resolved to, a
 * namespace and two resolve flags. Its main job is to build the component's props as a record
 * type, computed once and cached. A generic prop type taken from the tag is tried first. When it
 * is not good enough, its properties are merged with members found in the props namespace,
 * searched in a scope that may be narrowed to the component's own modules. The result then has
 * props made optional when resolution was weak or when they appear in defaultProps, read from
 * class fields or looked up by tag name.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ReactComponent {
  @NotNull
  private final String myNamespace;
  @NotNull
  private final XmlTag myTag;
  @NotNull
  private final Collection<? extends PsiElement> myElements;
  private final boolean myIsWeakResolve;
  private final boolean myIsResolvedComponent;
  @NotNull
  private final NullableLazyValue<JSRecordType> myProps = NullableLazyValue.createValue(() -> overrideOptional(resolvePropsNoCache()));

  ReactComponent(@NotNull XmlTag tag, @NotNull Collection<? extends PsiElement> elements, @NotNull String namespace, boolean isWeakResolve, boolean isResolvedComponent) {
    myTag = tag;
    myElements = elements;
    myNamespace = namespace;
    myIsWeakResolve = isWeakResolve;
    myIsResolvedComponent = isResolvedComponent;
  }

  public boolean isWeakResolve() {
    return myIsWeakResolve;
  }

  public boolean isResolvedComponent() {
    return myIsResolvedComponent;
  }

  @NotNull
  public Collection<? extends PsiElement> getElements() {
    return myElements;
  }

  @NotNull
  public String getNamespace() {
    return myNamespace;
  }

  public @Nullable JSRecordType getProps() {
    return myProps.getValue();
  }

  private @Nullable JSRecordType resolvePropsNoCache() {
    JSRecordType signatureType = asPropsResult(JSXPropTypesUtil.getGenericPropType(myTag, this));
    // An acceptable record from the tag's generic type is used as is, and no namespace search
    // happens.
    if (isAcceptableResult(signatureType)) {
      return asPropsResult(signatureType);
    }
    boolean isTypeScript = DialectDetector.isTypeScript(myTag);
    // In TypeScript with nothing resolved, no namespace search is attempted and the props are
    // null.
    if (isTypeScript && myElements.isEmpty()) {
      return null;
    }
    GlobalSearchScope scope = getPropsNamespaceScope();
    Collection<JSPsiElementBase> propsNamespaceMembers = JSClassResolver.getInstance().findNamespaceMembers(getNamespace(), scope);
    Stream<JSPsiElementBase> resolvedNamespaceMembers = JSXPropTypesUtil.resolveNamespacePropTypes(this, scope);
    Stream<JSPsiElementBase> propsStream = Stream.concat(propsNamespaceMembers.stream(), resolvedNamespaceMembers);
    // A LinkedHashMap keeps the signature's properties first, followed by new names in stream
    // order.
    Map<String, JSRecordType.PropertySignature> result = new LinkedHashMap<>();
    // A signature record that was rejected still seeds the map, so namespace members can add to it
    // or replace parts of it.
    if (signatureType != null) {
      signatureType.getProperties().forEach((@NotNull JSRecordType.PropertySignature el) -> {
        result.put(el.getMemberName(), el);
      });
    }
    mergeProperties(result, propsStream);
    // An empty map gives null rather than an empty record.
    return result.isEmpty()
           ? null : new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(myTag, true), new ArrayList<>(result.values()));
  }

  @NotNull
  private static JSRecordType.PropertySignature makeOptional(@NotNull JSRecordType.PropertySignature el) {
    // Copies the property with only its optional flag set to true.
    return new JSRecordTypeImpl.PropertySignatureImpl(el.getMemberName(), el.getJSType(), true, el.isConst(), el.getMemberSource());
  }

  private @Nullable JSRecordType overrideOptional(@Nullable JSRecordType type) {
    if (type != null && type.hasMembers()) {
      Collection<String> defaultProps = getDefaultProps();
      // With no default props and a strong resolve nothing changes, and the same instance is
      // returned.
      if (defaultProps.isEmpty() && !isWeakResolve()) {
        return type;
      }
      List<JSRecordType.TypeMember> newMembers = ContainerUtil.map(type.getProperties(), el -> {
        // Under weak resolve every required prop becomes optional. Otherwise only props named in
        // defaultProps do: with defaultProps {size}, a required "size" turns optional while a
        // required "label" stays required.
        if (!el.isOptional() && (isWeakResolve() || defaultProps.contains(el.getMemberName()))) {
          return makeOptional(el);
        }
        return el;
      });
      return new JSRecordTypeImpl(type.getSource(), newMembers);
    }
    return type;
  }

  private void mergeProperties(@NotNull Map<String, JSRecordType.PropertySignature> result, @NotNull Stream<JSPsiElementBase> propsStream) {
    // Members without a name are skipped; createSignature relies on this, since it requires a
    // non-null name.
    propsStream
      .filter(el -> el.getName() != null)
      .forEach(el -> {
        String name = el.getName();
        JSRecordType.PropertySignature oldSignature = result.get(name);
        JSRecordTypeImpl.PropertySignatureImpl newSignature = createSignature(el);
        // An existing entry is kept when the new one is optional or its type is null or any.
        // Because createSignature sets optional to the weak-resolve flag, under weak resolve no
        // namespace member replaces an existing entry. For example, "size: number" from the
        // signature survives a namespace "size" typed any.
        if (oldSignature != null && (newSignature.isOptional() || isNullOrAny(newSignature.getJSType()))) {
          // don't override
          return;
        }
        result.put(name, newSignature);
      });
  }

  private static boolean isNullOrAny(@Nullable JSType oldType) {
    return oldType == null || oldType instanceof JSAnyType;
  }

  private static boolean isAcceptableResult(@Nullable JSRecordType type) {
    // Null records, records without properties, and records whose source is not strict are all
    // rejected.
    if (type == null || !type.hasProperties() || !type.getSource().isStrict()) {
      return false;
    }
    int min = 0;
    // "children" alone is not enough. {children} gives 1 > 1, which is false, while {children,
    // title} gives 2 > 1, which is true. Without children, a single property is enough.
    if (type.hasProperty("children")) {
      min = 1;
    }
    return type.getProperties().size() > min;
  }

  @NotNull
  private JSRecordTypeImpl.PropertySignatureImpl createSignature(@NotNull JSPsiElementBase el) {
    // Optional mirrors the weak-resolve flag, const is always false, and the element itself
    // becomes the member source.
    return new JSRecordTypeImpl.PropertySignatureImpl(Objects.requireNonNull(el.getName()), ReactXmlExtension.getPropType(el),
                                                      isWeakResolve(), false, el);
  }


  private static @Nullable JSRecordType asPropsResult(@Nullable JSType type) {
    return type != null
           ? JSTypeUtils.getValuableType(type).asRecordType()
           : null;
  }

  public @NotNull GlobalSearchScope getPropsNamespaceScope() {
    // Either a scope narrowed by module files, or the tag's full resolve scope.
    if (useRestrictedByFilePropsNamespaceScope()) {
      return getRestrictedByFilePropsNamespaceScope();
    }
    return JSResolveUtil.getResolveScope(myTag);
  }


  private boolean useRestrictedByFilePropsNamespaceScope() {
    // TypeScript always uses the narrowed scope.
    if (DialectDetector.isTypeScript(myTag)) return true;
    if (isResolvedComponent() && !getElements().isEmpty()) {
      // Order matters here: a CommonJS module returns true, but a non-JS file met before any such
      // module returns false.
      for (PsiElement resolvedElement : getElements()) {
        PsiFile psiFile = resolvedElement.getContainingFile();
        if (!(psiFile instanceof JSFile)) return false;
        JSFile jsFile = (JSFile)psiFile;
        if (jsFile.isCommonJSModule()) return true;
      }
      return false;
    }
    // Unresolved components, or those with no elements, use the full scope.
    return false;
  }

  private @NotNull Collection<String> getDefaultProps() {
    Collection<? extends PsiElement> elements = getElements();
    if (elements.isEmpty()) {
      return Collections.emptySet();
    }
    Set<String> objects = new HashSet<>();
    for (PsiElement element : getElements()) {
      // Only classes with a defaultProps field contribute, and evaluable-only types are skipped.
      if (!(element instanceof JSClass)) continue;
      JSField props = ((JSClass)element).findFieldByName("defaultProps");
      if (props == null) continue;
      JSType type = JSTypeUtils.getTypeOfElement(props);
      if (type != null && (!(type instanceof JSEvaluableOnlyType))) {
        objects.addAll(type.asRecordType().getPropertyNames());
      }
    }
    // The index lookup by tag name is a fallback used only when no class gave any names.
    if (objects.isEmpty()) {
      objects.addAll(getDefaultPropsFromIndex(myTag.getName()));
    }
    return objects;
  }

  private @NotNull Collection<String> getDefaultPropsFromIndex(@NotNull String tagName) {
    Set<String> props = new HashSet<>();

    // Collects the property names from object-literal initializers of elements found under the
    // defaultProps name.
    Processor<JSPsiElementBase> literalProperties = CommonProcessors.processAll((base) -> {
       PsiElement root = null;
       if (base instanceof JSInitializerOwner) {
         root = ((JSInitializerOwner)base).getInitializerOrStub();
       }
      if(root instanceof JSObjectLiteralExpression) {
        JSProperty[] properties = ((JSObjectLiteralExpression)root).getProperties();
        for (JSProperty property : properties) {
          props.add(property.getName());
        }
      }
    });
    GlobalSearchScope scope = getPropsNamespaceScope();
    // For tag "Button" the queried name is "Button.defaultProps".
    JSClassResolver.getInstance().processElementsByQNameIncludingImplicit(tagName + "." + "defaultProps", scope, literalProperties);
    ArrayList<JSType> types = new ArrayList<>();
    // Return types of functions found as "<tag>.getDefaultProps" are gathered, and their record
    // property names are added below.
    Processor<JSPsiElementBase> functionProperties = CommonProcessors.processAll((base) -> {
      if (base instanceof JSFunctionItem) {
        JSType type = ((JSFunctionItem)base).getReturnType();
        ContainerUtil.addIfNotNull(types, type);
      }
    });
    JSClassResolver.getInstance().processElementsByQNameIncludingImplicit(tagName + "." + "getDefaultProps", scope, functionProperties);
    for (JSType type : types) {
      props.addAll(type.asRecordType().getPropertyNames());
    }
    return props;
  }

  private @NotNull GlobalSearchScope getRestrictedByFilePropsNamespaceScope() {
    GlobalSearchScope defaultScope = JSResolveUtil.getResolveScope(myTag);
    // Virtual files of the resolved elements; elements without a file are dropped.
    List<VirtualFile> files = ContainerUtil.filter(
      ContainerUtil.map(getElements(), (el) -> PsiUtilCore.getVirtualFile(el)), el -> el != null);
    // With no files to compare against, the tag's scope is used unfiltered.
    if (files.isEmpty()) {
      return defaultScope;
    }
    PsiManager manager = myTag.getManager();
    return new DelegatingGlobalSearchScope(defaultScope) {
      @Override
      public boolean contains(@NotNull VirtualFile candidate) {
        // A candidate must lie in the default scope and be a JS file to be included.
        if (!super.contains(candidate)) return false;
        PsiFile psiFile = manager.findFile(candidate);
        if (!(psiFile instanceof JSFile)) return false;
        JSFile jsCandidateFile = (JSFile)psiFile;
        // Any module outside the component's own files is left out. This keeps props from
        // unrelated modules out of the result, while files that are not modules still count.
        return !jsCandidateFile.isCommonJSModule() || files.contains(candidate);
      }
    };
  }
}
