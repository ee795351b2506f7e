// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;

/**
 * One registration of a per-language extension, as read from a plug-in descriptor:
 * {@code <lang.parserDefinition language="JavaScript" implementationClass="..."/>}.
 * The instance is created on first use with the class's no-argument constructor.
 */
public class LanguageExtensionPoint<T> {
  public String language;
  public String implementationClass;
  private T myInstance;

  public LanguageExtensionPoint() {
  }

  public LanguageExtensionPoint(@NotNull String language, @NotNull String implementationClass) {
    this.language = language;
    this.implementationClass = implementationClass;
  }

  public LanguageExtensionPoint(@NotNull String language, @NotNull T instance) {
    this.language = language;
    this.implementationClass = instance.getClass().getName();
    myInstance = instance;
  }

  public String getKey() {
    return language;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public synchronized T getInstance() {
    if (myInstance == null) {
      try {
        // Uses this class's loader and no-argument constructor; the platform loads through the
        // declaring plug-in.
        Class<?> aClass = Class.forName(implementationClass, true, LanguageExtensionPoint.class.getClassLoader());
        java.lang.reflect.Constructor<?> constructor = aClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        myInstance = (T)constructor.newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new RuntimeException("Cannot create " + implementationClass + " for language " + language, e);
      }
    }
    return myInstance;
  }
}
