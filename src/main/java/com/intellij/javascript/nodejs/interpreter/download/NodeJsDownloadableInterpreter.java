/*
 * Represents a Node.js release known only by its SemVer, so every question about the interpreter
 * (name, version, validity) is answered from that one value without running anything. The
 * reference name is "download:" plus the parsed version, and
 * NodeJsDownloadableInterpreterType.findByReferenceName parses it back into an equal instance.
 * equals and hashCode use the same parsed version text, so a round-tripped reference compares
 * equal. Validation and getType both go to the singleton downloadable type, whose availability
 * depends on a known platform name.
 */
package com.intellij.javascript.nodejs.interpreter.download;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.util.NullableConsumer;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Node.js release that is not installed yet: {@link NodeJsDownloadService#ensureInstalled} downloads it
 * into {@link NodeJsDownloadService#getInstallDirectory()} when it is about to be used.
 */
public class NodeJsDownloadableInterpreter extends NodeJsInterpreter {
  /**
   * Shared with NodeJsDownloadableInterpreterType, which strips this prefix before parsing the
   * version; changing it stops stored references from resolving.
   */
  static final String REFERENCE_NAME_PREFIX = "download:";

  private final SemVer myVersion;

  public NodeJsDownloadableInterpreter(@NotNull SemVer version) {
    myVersion = version;
  }

  @NotNull
  public SemVer getVersion() {
    return myVersion;
  }

  @NotNull
  @Override
  public String getReferenceName() {
    // The same text findByReferenceName expects: prefix plus parsed version text, with nothing in
    // between.
    return REFERENCE_NAME_PREFIX + myVersion.getParsedVersion();
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return "Download Node.js " + myVersion.getParsedVersion();
  }

  @Nullable
  @Override
  public Ref<SemVer> getCachedVersion() {
    // A new Ref on each call, and never null here because the version is fixed at construction.
    return Ref.create(myVersion);
  }

  @Override
  public void fetchVersion(@NotNull NullableConsumer<? super SemVer> consumer) {
    // Answers synchronously with the version given at construction.
    consumer.consume(myVersion);
  }

  @Nullable
  @Override
  public String validate(@Nullable Project project) {
    // Null means valid; the only check is whether the type can download for this platform.
    return NodeJsDownloadableInterpreterType.getInstance().isAvailable()
           ? null
           : "Node.js cannot be downloaded for this platform";
  }

  @NotNull
  @Override
  public NodeJsInterpreterType<? extends NodeJsInterpreter> getType() {
    return NodeJsDownloadableInterpreterType.getInstance();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Compares parsed version texts, not SemVer objects, matching hashCode below.
    return myVersion.getParsedVersion().equals(((NodeJsDownloadableInterpreter)o).myVersion.getParsedVersion());
  }

  @Override
  public int hashCode() {
    return myVersion.getParsedVersion().hashCode();
  }

  @Override
  public String toString() {
    return getReferenceName();
  }
}
