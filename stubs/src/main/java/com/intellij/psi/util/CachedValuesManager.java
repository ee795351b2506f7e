// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes cached values and keeps them in the user data of their holders.
 */
public class CachedValuesManager {
  private static final Map<Class<?>, Key<?>> ourProviderKeys = new ConcurrentHashMap<>();

  private final Project myProject;

  public CachedValuesManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static CachedValuesManager getManager(@NotNull Project project) {
    // Each call makes a new manager, so two calls for one project give different objects, unlike
    // the IDE, where the manager is a single service per project.
    return new CachedValuesManager(project);
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public <T> CachedValue<T> createCachedValue(@NotNull CachedValueProvider<T> provider, boolean trackValue) {
    return new CachedValueImpl<T, Object>(myProject, provider);
  }

  @NotNull
  public <T> CachedValue<T> createCachedValue(@NotNull CachedValueProvider<T> provider) {
    return createCachedValue(provider, false);
  }

  @NotNull
  public <T, P> ParameterizedCachedValue<T, P> createParameterizedCachedValue(@NotNull ParameterizedCachedValueProvider<T, P> provider,
                                                                              boolean trackValue) {
    return new CachedValueImpl<>(myProject, provider);
  }

  public <T> T getCachedValue(@NotNull UserDataHolder dataHolder,
                              @NotNull Key<CachedValue<T>> key,
                              @NotNull CachedValueProvider<T> provider,
                              boolean trackValue) {
    CachedValue<T> value = dataHolder.getUserData(key);
    if (value == null) {
      value = createCachedValue(provider, trackValue);
      dataHolder.putUserData(key, value);
    }
    return value.getValue();
  }

  /**
   * Keeps the value under a key of the provider's class.
   */
  public <T> T getCachedValue(@NotNull UserDataHolder dataHolder, @NotNull CachedValueProvider<T> provider) {
    return getCachedValue(dataHolder, getKeyForClass(provider.getClass()), provider, false);
  }

  public <T, P> T getParameterizedCachedValue(@NotNull UserDataHolder dataHolder,
                                              @NotNull Key<ParameterizedCachedValue<T, P>> key,
                                              @NotNull ParameterizedCachedValueProvider<T, P> provider,
                                              boolean trackValue,
                                              P parameter) {
    ParameterizedCachedValue<T, P> value = dataHolder.getUserData(key);
    if (value == null) {
      value = createParameterizedCachedValue(provider, trackValue);
      dataHolder.putUserData(key, value);
    }
    return value.getValue(parameter);
  }

  @Nullable
  public static <T> T getCachedValue(@NotNull PsiElement context, @NotNull CachedValueProvider<T> provider) {
    return getCachedValue(context, getKeyForClass(provider.getClass()), provider);
  }

  @Nullable
  public static <T> T getCachedValue(@NotNull PsiElement context, @NotNull Key<CachedValue<T>> key, @NotNull CachedValueProvider<T> provider) {
    return getManager(context.getProject()).getCachedValue(context, key, provider, false);
  }

  @NotNull
  private static <T> Key<CachedValue<T>> getKeyForClass(@NotNull Class<?> providerClass) {
    //noinspection unchecked
    return (Key<CachedValue<T>>)ourProviderKeys.computeIfAbsent(providerClass, c -> Key.create(c.getName()));
  }
}
