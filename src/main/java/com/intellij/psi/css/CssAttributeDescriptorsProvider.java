/*
 * Supplies HTML tags with extra attribute descriptors built from attributes declared in style
 * sheets and found through the CSS attribute stub index. getAttributeDescriptors lists every such
 * attribute for a tag. Results are cached per tag name in a concurrent map stored in the user data
 * of the tag's module, or of the project when there is no module. Each cached value is invalidated
 * by CSS modifications and by changes to the declaring elements. getAttributeDescriptor resolves a
 * single name directly through the index without the cache. Both methods share getDescriptor,
 * which turns the first matching index entry into a CssAttributeDescriptor.
 */
package com.intellij.psi.css;

import com.intellij.lang.Language;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.UserDataHolderEx;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.impl.stubs.index.CssAttributeIndex;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.impl.PsiCachedValueImpl;
import com.intellij.psi.impl.PsiModificationTrackerImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlAttributeDescriptorsProvider;
import com.intellij.xml.impl.BasicXmlAttributeDescriptor;
import com.intellij.xml.impl.XmlAttributeDescriptorEx;
import com.intellij.xml.util.HtmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides attribute descriptors for HTML tags from attributes declared in style sheets (looked up in the CSS attribute index)
 */
public class CssAttributeDescriptorsProvider implements XmlAttributeDescriptorsProvider {

  /**
   * Key under which a module or project stores its map from tag local name to the cached
   * descriptor array for that tag.
   */
  public final static Key<ConcurrentMap<String, CachedValue<XmlAttributeDescriptor[]>>> CACHE = Key.create("css.attr.cache");
  /**
   * A tag holding TRUE under this key gets an empty array from getAttributeDescriptors.
   */
  public final static Key<Boolean> DO_NOT_PROVIDE_ATTRIBUTES_FROM_CSS = Key.create("do.not.provide.attributes.from.css");

  @Override
  public XmlAttributeDescriptor[] getAttributeDescriptors(final XmlTag context) {
    // Non-HTML tags, opted-out tags and dumb mode, when indexes cannot be queried, all return
    // EMPTY without creating a cache entry.
    if (!HtmlUtil.isHtmlTag(context) || Boolean.TRUE.equals(context.getUserData(DO_NOT_PROVIDE_ATTRIBUTES_FROM_CSS)) ||
        DumbService.isDumb(context.getProject())) {
      return XmlAttributeDescriptor.EMPTY;
    }
    final String name = context.getLocalName();
    final Module module = ModuleUtilCore.findModuleForPsiElement(context);
    final Project project = context.getProject();
    // Tags in the same module share one cache, and the cache key is the tag name alone. The
    // provider below keeps the scope and project of the tag that first created the entry.
    final ComponentManager holder = module != null ? module : project;
    final GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(context);
    final ConcurrentMap<String, CachedValue<XmlAttributeDescriptor[]>> cache = getCache(holder);
    CachedValue<XmlAttributeDescriptor[]> cached = cache.get(name);
    if (cached == null) {
      final PsiManager manager = PsiManager.getInstance(project);
      PsiCachedValueImpl<XmlAttributeDescriptor[]> impl = new PsiCachedValueImpl<>(manager,
                                                                                   new CachedValueProvider<XmlAttributeDescriptor[]>() {

        private CachedValueProvider.Result<XmlAttributeDescriptor[]> emptyResult() {
          // Empty results still depend on the CSS modification tracker, so they are recomputed
          // after any CSS change rather than staying empty.
          return CachedValueProvider.Result.create(XmlAttributeDescriptor.EMPTY, getCssModificationTracker(manager));
        }

        @NotNull
        @Override
        public CachedValueProvider.Result<XmlAttributeDescriptor[]> compute() {
          // Every key of the attribute index is scanned on each recomputation, and results are
          // filtered by prefix.
          final Collection<String> keys = StubIndex.getInstance().getAllKeys(CssAttributeIndex.KEY, project);
          if (keys.isEmpty()) {
            return emptyResult();
          }
          final List<XmlAttributeDescriptor> descriptors = new ArrayList<>();
          // index keys have the form "<tag name>.<attribute>" or "*.<attribute>" for any tag
          for (String key : keys) {
            // For tag "div", the keys "div.color" and "*.title" match and "span.color" does not.
            // Because the dot is part of the prefix, "divx.color" also does not match.
            if (key.startsWith(name + ".") || key.startsWith("*.")) {
              ContainerUtil.addIfNotNull(descriptors, getDescriptor(key, scope, project));
            }
          }
          if (descriptors.isEmpty()) {
            return emptyResult();
          }
          final XmlAttributeDescriptor[] result = descriptors.toArray(XmlAttributeDescriptor.EMPTY);
          // The result depends on the CSS tracker plus each declaring CssAttribute, so editing one
          // of those elements also invalidates the cached array.
          Collection<Object> dependencies = ContainerUtil.<Object>newArrayList(getCssModificationTracker(manager));
          for (XmlAttributeDescriptor descriptor : descriptors) {
            ContainerUtil.addIfNotNull(dependencies, descriptor.getDeclaration());
          }
          return CachedValueProvider.Result.create(result, dependencies);
        }
      });
      // If two threads build an entry for the same name, putIfAbsent keeps the first one and both
      // use it, so each name has a single cached value.
      final CachedValue<XmlAttributeDescriptor[]> value = cache.putIfAbsent(name, impl);
      cached = value == null ? impl : value;
    }
    // getValue computes lazily on the first call and recomputes once any dependency has changed.
    return cached.getValue();
  }

  @NotNull
  private static ConcurrentMap<String, CachedValue<XmlAttributeDescriptor[]>> getCache(@NotNull ComponentManager holder) {
    // Holders that support atomic putUserDataIfAbsent get the map without locking. Other holders
    // use a double-checked creation under the holder's monitor, so concurrent callers never
    // install two different maps.
    ConcurrentMap<String, CachedValue<XmlAttributeDescriptor[]>> cache = holder.getUserData(CACHE);
    if (cache == null) {
      if (holder instanceof UserDataHolderEx) {
        cache = ((UserDataHolderEx)holder).putUserDataIfAbsent(CACHE, ContainerUtil.<String, CachedValue<XmlAttributeDescriptor[]>>newConcurrentMap());
      }
      else {
        synchronized (holder) {
          cache = holder.getUserData(CACHE);
          if (cache == null) {
            cache = ContainerUtil.newConcurrentMap();
            holder.putUserData(CACHE, cache);
          }
        }
      }
    }
    return cache;
  }

  @Override
  @Nullable
  public XmlAttributeDescriptor getAttributeDescriptor(final String attributeName, final XmlTag context) {
    if (HtmlUtil.isHtmlTag(context) && !DumbService.isDumb(context.getProject())) {
      GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(context);
      // The tag-specific key is tried before the wildcard. For attribute "title" on "div",
      // "div.title" is looked up first, then "*.title".
      final XmlAttributeDescriptor descriptor = getDescriptor(context.getLocalName() + "." + attributeName, scope, context.getProject());
      return descriptor != null ? descriptor : getDescriptor("*." + attributeName, scope, context.getProject());
    }
    return null;
  }

  private static XmlAttributeDescriptor getDescriptor(String attributeIndexKey, GlobalSearchScope scope, Project project) {
    final Ref<XmlAttributeDescriptor> result = Ref.create();
    // Returning false from the processor stops iteration after the first element, so at most one
    // descriptor is made per key. The result is null when nothing lies in scope.
    StubIndex.getInstance().processElements(CssAttributeIndex.KEY, attributeIndexKey, project, scope, CssAttribute.class,
                                            attribute -> {
                                              result.set(new CssAttributeDescriptor(attribute));
                                              return false;
                                            });
    return result.get();
  }

  @NotNull
  static ModificationTracker getCssModificationTracker(@NotNull PsiManager manager) {
    // The returned tracker changes whenever PSI of CSS or any language derived from it is
    // modified.
    return ((PsiModificationTrackerImpl)manager.getModificationTracker()).forLanguages(language -> language.isKindOf(CSSLanguage.INSTANCE));
  }

  /**
   * Exposes an index-found CssAttribute as an optional, non-ID, non-enumerated attribute with no
   * default value. Its name comes from the CSS attribute, and its declaration points at that
   * attribute.
   */
  private static class CssAttributeDescriptor extends BasicXmlAttributeDescriptor implements XmlAttributeDescriptorEx {
    private final CssAttribute myAttribute;

    CssAttributeDescriptor(CssAttribute attribute) {
      myAttribute = attribute;
    }

    @Override
    public boolean isRequired() {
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
    @Nullable
    public String handleTargetRename(@NotNull @NonNls String newTargetName) {
      return null;
    }

    @Override
    public boolean isEnumerated() {
      return false;
    }

    @Override
    public PsiElement getDeclaration() {
      return myAttribute;
    }

    @Override
    public String getName() {
      return myAttribute.getAttributeName();
    }

    @Override
    public void init(PsiElement element) {
    }

    @NotNull
    @Override
    public Object[] getDependencies() {
      // Only the CSS attribute is a dependency, so caches built on this descriptor follow changes
      // to that one element.
      return new Object[] {myAttribute};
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
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }
  }

}
