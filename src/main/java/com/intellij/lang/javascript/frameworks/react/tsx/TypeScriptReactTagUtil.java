package com.intellij.lang.javascript.frameworks.react.tsx;

import com.intellij.lang.javascript.frameworks.react.ReactAttributeDescriptorImpl;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.xml.XmlAttributeDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The intrinsic elements of TSX: the lowercase tags that the {@code JSX.IntrinsicElements} interface
 * of the typings declares as its properties, and their attributes, which are the properties of each
 * property's type.
 */
public final class TypeScriptReactTagUtil {
  /**
   * Looked up by qualified name, filtered by the project's configuration, so the result depends on
   * which typings the context can see.
   */
  private static final String INTRINSIC_ELEMENTS = "JSX.IntrinsicElements";

  private TypeScriptReactTagUtil() {
  }

  /**
   * Whether the typings visible from the tag declare the intrinsic elements, so that tags and
   * attributes can be checked strictly against them.
   */
  public static boolean hasTagsNamespace(@NotNull XmlTag tag) {
    // True as soon as any interface with this name is found; several declarations may add to it,
    // and one is enough.
    return !findIntrinsicElements(tag).isEmpty();
  }

  /**
   * The declarations of all intrinsic elements, one per tag name.
   */
  @NotNull
  public static Collection<TypeScriptPropertySignature> getAllTags(@NotNull PsiElement context) {
    // Insertion order follows lookup order, and putIfAbsent keeps the first declaration of each
    // name, so a later interface repeating a tag name is ignored. Properties without a name are
    // skipped.
    Map<String, TypeScriptPropertySignature> result = new LinkedHashMap<>();
    for (TypeScriptInterface intrinsicElements : findIntrinsicElements(context)) {
      for (TypeScriptPropertySignature property : getProperties(intrinsicElements)) {
        String name = property.getName();
        if (name != null) result.putIfAbsent(name, property);
      }
    }
    return result.values();
  }

  /**
   * The declaration of the intrinsic element the tag stands for, or null.
   */
  @Nullable
  public static TypeScriptPropertySignature resolveTag(@NotNull XmlTag tag) {
    String name = tag.getName();
    // Returns the first match in lookup order, the same declaration getAllTags keeps for that
    // name.
    for (TypeScriptInterface intrinsicElements : findIntrinsicElements(tag)) {
      for (TypeScriptPropertySignature property : getProperties(intrinsicElements)) {
        if (name.equals(property.getName())) return property;
      }
    }
    return null;
  }

  /**
   * Passes the members of the attributes type of an intrinsic element to the processor until it
   * returns false.
   */
  public static void processAttributes(@NotNull TypeScriptPropertySignature tag, @NotNull Processor<? super JSRecordType.TypeMember> processor) {
    JSType type = tag.getJSType();
    // An untyped tag has no attributes: the processor is never called.
    if (type == null) return;
    // Stops at the first false from the processor and skips the remaining properties.
    for (JSRecordType.PropertySignature property : type.asRecordType().getProperties()) {
      if (!processor.process(property)) return;
    }
  }

  /**
   * The attribute descriptors of an intrinsic element; each keeps the optionality its declaration
   * gives, since forceOptional is false.
   */
  @NotNull
  public static XmlAttributeDescriptor[] getXmlAttributeDescriptors(@NotNull TypeScriptPropertySignature tag) {
    List<XmlAttributeDescriptor> result = new ArrayList<>();
    processAttributes(tag, member -> {
      if (member instanceof JSRecordType.PropertySignature) {
        result.add(createAttributeDescriptor((JSRecordType.PropertySignature)member, false));
      }
      return true;
    });
    return result.toArray(XmlAttributeDescriptor.EMPTY);
  }

  /**
   * The descriptors of the props of a component, from the type of its props.
   */
  @NotNull
  public static XmlAttributeDescriptor[] getXmlAttributeDescriptors(@Nullable JSRecordType props) {
    // A component without a known props type gets the shared empty array, never null.
    if (props == null) return XmlAttributeDescriptor.EMPTY;
    List<XmlAttributeDescriptor> result = new ArrayList<>();
    for (JSRecordType.PropertySignature property : props.getProperties()) {
      result.add(createAttributeDescriptor(property, false));
    }
    return result.toArray(XmlAttributeDescriptor.EMPTY);
  }

  /**
   * forceOptional lets a caller mark the attribute optional whatever the property declares.
   */
  @NotNull
  public static XmlAttributeDescriptor createAttributeDescriptor(@NotNull JSRecordType.PropertySignature property, boolean forceOptional) {
    return ReactAttributeDescriptorImpl.create(property.getMemberName(),
                                               property.getMemberSource().getSingleElement(),
                                               property.getJSType(),
                                               forceOptional);
  }

  /**
   * The files of the React typings: the bundled ones and the @types/react packages of the project.
   */
  @NotNull
  public static GlobalSearchScope getReactLibraryScope(@NotNull Project project) {
    // A set, so a typings file found both among the predefined libraries and by the index is
    // listed once.
    Set<VirtualFile> files = new LinkedHashSet<>(JSCorePredefinedLibrariesProvider.getJSXPredefinedLibraryFiles());
    // Searched in allScope so that library files count; only files in a folder named "react" whose
    // parent is "@types", e.g. node_modules/@types/react/index.d.ts, are added.
    for (VirtualFile file : FilenameIndex.getVirtualFilesByName(project, "index.d.ts", GlobalSearchScope.allScope(project))) {
      VirtualFile packageDirectory = file.getParent();
      // A file with no grandparent directory can't match and is skipped.
      VirtualFile typesDirectory = packageDirectory != null ? packageDirectory.getParent() : null;
      if (typesDirectory != null && "react".equals(packageDirectory.getName()) && "@types".equals(typesDirectory.getName())) {
        files.add(file);
      }
    }
    return GlobalSearchScope.filesScope(project, files);
  }

  @NotNull
  private static List<TypeScriptInterface> findIntrinsicElements(@NotNull PsiElement context) {
    List<TypeScriptInterface> result = new ArrayList<>();
    for (JSQualifiedNamedElement element : TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(INTRINSIC_ELEMENTS, context)) {
      // Other kinds of element with the same qualified name are dropped.
      if (element instanceof TypeScriptInterface) result.add((TypeScriptInterface)element);
    }
    return result;
  }

  @NotNull
  private static List<TypeScriptPropertySignature> getProperties(@NotNull TypeScriptInterface anInterface) {
    TypeScriptObjectType body = anInterface.getBody();
    // An interface without a body declares no tags.
    if (body == null) return new ArrayList<>();
    List<TypeScriptPropertySignature> result = new ArrayList<>();
    for (TypeScriptTypeMember member : body.getTypeMembers()) {
      // Only property signatures name tags; methods and other members are not taken.
      if (member instanceof TypeScriptPropertySignature) result.add((TypeScriptPropertySignature)member);
    }
    return result;
  }
}
