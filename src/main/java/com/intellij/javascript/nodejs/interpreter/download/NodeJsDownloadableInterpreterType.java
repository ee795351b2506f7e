/*
 * A singleton interpreter type that offers one downloadable interpreter, for the release in
 * DEFAULT_VERSION, yet turns any "download:<version>" reference with a parseable version back into
 * an interpreter. The list is fixed: setInterpreters ignores its argument and showAddDialog offers
 * nothing. Availability depends only on NodeJsDownloadService knowing a platform name.
 */
package com.intellij.javascript.nodejs.interpreter.download;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.openapi.project.Project;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Offers a Node.js release to download. Its only interpreter is the release named by
 * {@link #DEFAULT_VERSION}; a reference to another release still resolves.
 */
public class NodeJsDownloadableInterpreterType extends NodeJsInterpreterType<NodeJsDownloadableInterpreter> {
  /**
   * Parsed on every getInterpreters call; if it failed to parse, the type would list no
   * interpreters.
   */
  static final String DEFAULT_VERSION = "18.18.2";

  private static final NodeJsDownloadableInterpreterType INSTANCE = new NodeJsDownloadableInterpreterType();

  @NotNull
  public static NodeJsDownloadableInterpreterType getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean isAvailable() {
    // A null platform name makes the type unavailable, and then every downloadable interpreter
    // fails validate.
    return NodeJsDownloadService.getPlatformName() != null;
  }

  @NotNull
  @Override
  public String getName() {
    return "Download";
  }

  @Nullable
  @Override
  public NodeJsDownloadableInterpreter findByReferenceName(@NotNull String referenceName) {
    // Any other prefix yields null.
    if (!referenceName.startsWith(NodeJsDownloadableInterpreter.REFERENCE_NAME_PREFIX)) {
      return null;
    }
    // For example "download:20.1.0" gives version 20.1.0; text that SemVer cannot parse gives null
    // rather than an exception.
    SemVer version = SemVer.parseFromText(referenceName.substring(NodeJsDownloadableInterpreter.REFERENCE_NAME_PREFIX.length()));
    return version != null ? new NodeJsDownloadableInterpreter(version) : null;
  }

  @NotNull
  @Override
  public List<NodeJsDownloadableInterpreter> getInterpreters() {
    SemVer version = SemVer.parseFromText(DEFAULT_VERSION);
    // A new instance on each call; instances of the same version are equal.
    return version != null ? Collections.singletonList(new NodeJsDownloadableInterpreter(version)) : Collections.emptyList();
  }

  @Override
  public void setInterpreters(@NotNull List<NodeJsDownloadableInterpreter> interpreters) {
    // the downloadable releases are not configurable
  }

  @Nullable
  @Override
  public NodeJsDownloadableInterpreter showAddDialog(@NotNull Project project) {
    return null;
  }
}
