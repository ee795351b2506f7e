package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the class that an XML file declares; another plug-in that supports such files registers
 * itself as the service.
 */
public abstract class XmlBackedJSClassFactory {
  /**
   * Called only when a factory is registered as the service.
   */
  @Nullable
  protected abstract XmlBackedJSClass getXmlBackedClassImpl(@NotNull XmlFile file);

  /**
   * The class declared by the file, or null if no support of such files is installed.
   */
  @Nullable
  public static XmlBackedJSClass getXmlBackedClass(@NotNull XmlFile file) {
    // With no registered service, the factory is null and the method returns null instead of
    // failing.
    final XmlBackedJSClassFactory factory = ServiceManager.getService(XmlBackedJSClassFactory.class);
    return factory != null ? factory.getXmlBackedClassImpl(file) : null;
  }
}
