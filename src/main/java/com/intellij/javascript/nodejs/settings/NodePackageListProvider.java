/*
 * Declares a source of every remote npm package name, which may fail with IOException; getInstance
 * looks up the registered service implementation.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.openapi.components.ServiceManager;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface NodePackageListProvider {

  @NotNull
  List<String> listAllRemotePackageNames() throws IOException;

  @NotNull
  static NodePackageListProvider getInstance() {
    return ServiceManager.getService(NodePackageListProvider.class);
  }
}
