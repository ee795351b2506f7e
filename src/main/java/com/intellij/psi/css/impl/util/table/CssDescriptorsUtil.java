/*
 * Every descriptor getter hands a lookup lambda to find, which picks the context's provider with
 * findDescriptorProvider, runs the lookup on it and, when that yields nothing and the provider
 * allows it, tries the other registered providers in extension order. The two filter methods
 * narrow a finished collection afterwards, one by the rule kind the provider reports for the
 * context, the other by the media of an enclosing @media or @import. The only shared state is one
 * plain CSS provider built once and used when no registered provider accepts the context.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementDescriptorProvider;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssMedia;
import com.intellij.psi.css.CssMediaFeatureDescriptor;
import com.intellij.psi.css.CssMediaGroupAwareDescriptor;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.psi.css.descriptor.CssFunctionDescriptor;
import com.intellij.psi.css.descriptor.CssMediaGroup;
import com.intellij.psi.css.descriptor.CssMediaType;
import com.intellij.psi.css.descriptor.CssPseudoSelectorDescriptor;
import com.intellij.psi.css.descriptor.CssVersionDescriptorComparator;
import com.intellij.psi.css.impl.util.scheme.CssElementDescriptorProviderImpl;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.NotNullFunction;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks descriptors up through the providers and filters them by where an element stands.
 */
public final class CssDescriptorsUtil {
  /**
   * Function form of getId, for use wherever a NotNullFunction from descriptor to id is expected.
   */
  public static final NotNullFunction<CssElementDescriptor, String> GET_DESCRIPTOR_ID_FUNCTION = CssElementDescriptor::getId;

  /**
   * Built once at class load and returned by findDescriptorProvider when no registered provider
   * accepts the context.
   */
  private static final CssElementDescriptorProvider DEFAULT_PROVIDER = new CssElementDescriptorProviderImpl();

  private CssDescriptorsUtil() {
  }

  /**
   * The provider that answers for the element: a registered dialect provider whose context it is,
   * otherwise the plain CSS one.
   */
  @Nullable
  public static CssElementDescriptorProvider findDescriptorProvider(@Nullable PsiElement context) {
    // Holds the first accepting plain CSS provider; a dialect provider that accepts the context
    // later in the list still wins over it.
    CssElementDescriptorProvider fallback = null;
    for (CssElementDescriptorProvider provider : CssElementDescriptorProvider.EP_NAME.getExtensionList()) {
      if (!provider.isMyContext(context)) continue;
      // Exact class comparison: only a provider whose class is exactly
      // CssElementDescriptorProviderImpl is held back, so a subclass counts as a dialect and is
      // returned at once.
      if (provider.getClass() == CssElementDescriptorProviderImpl.class) {
        if (fallback == null) fallback = provider;
      }
      else {
        return provider;
      }
    }
    // With an empty extension list, or none accepting the context, the shared default answers.
    return fallback != null ? fallback : DEFAULT_PROVIDER;
  }

  @NotNull
  public static Collection<? extends CssPropertyDescriptor> getPropertyDescriptors(@NotNull String propertyName, @Nullable PsiElement context) {
    // Each getter binds its name into the lambda, so find stays the same for all four descriptor
    // kinds.
    return find(context, (provider, c) -> provider.findPropertyDescriptors(propertyName, c));
  }

  @NotNull
  public static Collection<? extends CssFunctionDescriptor> getFunctionDescriptors(@NotNull String functionName, @Nullable PsiElement context) {
    return find(context, (provider, c) -> provider.findFunctionDescriptors(functionName, c));
  }

  @NotNull
  public static Collection<? extends CssPseudoSelectorDescriptor> getPseudoSelectorDescriptors(@NotNull String name,
                                                                                               @Nullable PsiElement context) {
    return find(context, (provider, c) -> provider.findPseudoSelectorDescriptors(name, c));
  }

  @NotNull
  public static Collection<? extends CssMediaFeatureDescriptor> getMediaFeatureDescriptors(@NotNull String name, @Nullable PsiElement context) {
    return find(context, (provider, c) -> provider.findMediaFeatureDescriptors(name, c));
  }

  /**
   * Asks the provider of the context, then the other providers when it knows nothing and allows it.
   */
  @NotNull
  private static <T> Collection<? extends T> find(@Nullable PsiElement context,
                                                  @NotNull BiFunction<CssElementDescriptorProvider, PsiElement, Collection<? extends T>> lookup) {
    CssElementDescriptorProvider provider = findDescriptorProvider(context);
    if (provider == null) return Collections.emptyList();
    Collection<? extends T> result = lookup.apply(provider, context);
    // A non-empty answer from the context's own provider, or a provider that refuses fallback,
    // ends the search with that answer.
    if (!result.isEmpty() || !provider.shouldAskOtherProviders(context)) return result;
    // Answers are never merged: the first non-empty one wins. Example: if the dialect provider
    // finds nothing for a name and the next provider in the list finds two descriptors, exactly
    // those two are returned.
    for (CssElementDescriptorProvider other : CssElementDescriptorProvider.EP_NAME.getExtensionList()) {
      // Identity check skips the provider already asked; when that was the shared default, which
      // is not in the list, every registered provider is tried.
      if (other == provider) continue;
      Collection<? extends T> otherResult = lookup.apply(other, context);
      if (!otherResult.isEmpty()) return otherResult;
    }
    // Nothing found anywhere, so the first, empty, result goes back.
    return result;
  }

  /**
   * The descriptors allowed in the kind of rule the context is in; all of them without a context.
   */
  @NotNull
  public static <T extends CssElementDescriptor> Collection<T> filterDescriptorsByContext(@NotNull Collection<T> descriptors,
                                                                                          @Nullable PsiElement context) {
    // No filtering without a context: the input collection itself is returned.
    if (context == null) return descriptors;
    CssElementDescriptorProvider provider = findDescriptorProvider(context);
    CssContextType contextType = provider != null ? provider.getCssContextType(context) : CssContextType.ANY;
    // A null or ANY context type lets every descriptor through unchanged.
    if (contextType == null || contextType == CssContextType.ANY) return descriptors;
    return ContainerUtil.filter(descriptors, descriptor -> descriptor.isAllowedInContextType(contextType));
  }

  /**
   * The descriptors meaningful for the media the context applies to (through an enclosing @media or
   * the import's media); all of them outside any media rule.
   */
  @NotNull
  public static <T extends CssMediaGroupAwareDescriptor> Collection<T> filterDescriptorsByMediaType(@NotNull Collection<T> descriptors,
                                                                                                    @Nullable PsiElement context) {
    // Null means the context lies under neither @media nor @import; a set holding ALL covers every
    // medium. Both cases keep all descriptors.
    Set<CssMediaType> mediaTypes = getMediaTypes(context);
    if (mediaTypes == null || mediaTypes.contains(CssMediaType.ALL)) return descriptors;
    // Unions the groups supported by each listed media type into one EnumSet, so a group shared by
    // two types is counted once.
    Set<CssMediaGroup> groups = EnumSet.noneOf(CssMediaGroup.class);
    for (CssMediaType type : mediaTypes) {
      Collections.addAll(groups, type.getSupportedGroups());
    }
    return ContainerUtil.filter(descriptors, descriptor -> {
      CssMediaGroup[] descriptorGroups = descriptor.getMediaGroups();
      // A descriptor with no groups, or one tagged ALL, fits any medium.
      if (descriptorGroups.length == 0 || ArrayUtil.contains(CssMediaGroup.ALL, descriptorGroups)) return true;
      // Otherwise one group in common with the media is enough to keep it.
      for (CssMediaGroup group : descriptorGroups) {
        if (groups.contains(group)) return true;
      }
      return false;
    });
  }

  @Nullable
  private static Set<CssMediaType> getMediaTypes(@Nullable PsiElement context) {
    // The nearest @media wins; the import's media list is used only when no @media encloses the
    // context.
    CssMedia media = PsiTreeUtil.getParentOfType(context, CssMedia.class);
    if (media != null) return media.getMediaTypes();
    CssImport cssImport = PsiTreeUtil.getParentOfType(context, CssImport.class);
    return cssImport != null ? cssImport.getMediaTypes() : null;
  }

  /**
   * The property name the way its descriptor writes it (lower case for CSS).
   */
  @NotNull
  public static String getCanonicalPropertyName(@NotNull CssDeclaration declaration) {
    String name = declaration.getPropertyName();
    CssPropertyDescriptor descriptor = declaration.getDescriptor();
    // When the declaration has no descriptor the name is only lower-cased, e.g. "Color" gives
    // "color".
    return descriptor != null ? descriptor.toCanonicalName(name) : StringUtil.toLowerCase(name);
  }

  /**
   * The descriptors from the latest CSS level to the earliest.
   */
  @NotNull
  public static <T extends CssElementDescriptor> List<T> sortDescriptors(@NotNull Collection<T> descriptors) {
    // Sorts a copy, so the caller's collection keeps its order; the ordering is
    // CssVersionDescriptorComparator's.
    List<T> result = new ArrayList<>(descriptors);
    result.sort(new CssVersionDescriptorComparator());
    return result;
  }
}
