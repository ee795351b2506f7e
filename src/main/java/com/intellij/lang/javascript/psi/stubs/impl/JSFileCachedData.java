/*
 * Collects facts about one JavaScript file during stub building and stores them compactly: module
 * status, test-file kind, ES6 syntax, the flow flag and whether the default export references an
 * import all share the single byte myFlags, alongside a set of referenced paths and a serialized
 * type alias. Setters rewrite the byte through ByteFlagsSerializer, and getters decode it using
 * the same FLAGS_STRUCTURE. serialize and deserialize must keep one order: flag byte, then path
 * count and paths, then the alias name.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.ByteFlagsSerializer;
import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.index.flags.NullableEnumStructureElement;
import com.intellij.lang.javascript.psi.JSFile.ModuleStatus;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.StringRef;

import gnu.trove.THashSet;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileCachedData {
  private static final EnumStructureElement<ModuleStatus> MODULE_STATUS_FLAG = new EnumStructureElement<>(ModuleStatus.class);
  private static final NullableEnumStructureElement<JSTestFileType> TEST_FILE_FLAG = new NullableEnumStructureElement<>(JSTestFileType.class);
  private static final BooleanStructureElement HAS_ES6_SYNTAX_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement REFERENCES_IMPORT_IN_DEFAULT_EXPORT = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_FLOW_FLAG = new BooleanStructureElement();
  /**
   * Every read and write of the five flag elements passes this one structure, which is how they
   * share the byte myFlags.
   */
  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(MODULE_STATUS_FLAG, TEST_FILE_FLAG,
                                                                           HAS_ES6_SYNTAX_FLAG, REFERENCES_IMPORT_IN_DEFAULT_EXPORT,
                                                                           HAS_FLOW_FLAG);

  /**
   * Holds all flag elements together; serialize writes it as a single byte.
   */
  private byte myFlags;
  /**
   * Stays null until setReferencedPaths or the first addReferencedPath; getReferencedPaths turns
   * null into an empty set.
   */
  private Set<String> myReferencedPaths;
  @Nullable private StringRef myExportsInnerAlias;

  public JSFileCachedData() {
  }

  /**
   * Only ever strengthens the status. With COMMONJS stored, applying MAYBE_COMMONJS combines to
   * COMMONJS, so nothing is written. Applying ES6 combines to ES6, which is then written.
   */
  public void applyModuleStatus(@NotNull ModuleStatus moduleStatus) {
    final ModuleStatus existingModuleStatus = getModuleStatus();
    ModuleStatus newModuleStatus = combineModuleStatuses(existingModuleStatus, moduleStatus);
    if (newModuleStatus != existingModuleStatus) {
      myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, MODULE_STATUS_FLAG, newModuleStatus, myFlags);
    }
  }

  @NotNull
  private static ModuleStatus combineModuleStatuses(@NotNull ModuleStatus status1, @NotNull ModuleStatus status2) {
    if (status1 == ModuleStatus.ES6 || status2 == ModuleStatus.ES6) {
       return ModuleStatus.ES6;
    }
    else if (status1 == ModuleStatus.COMMONJS || status2 == ModuleStatus.COMMONJS) {
      return ModuleStatus.COMMONJS;
    }
    else if (status1 == ModuleStatus.MAYBE_COMMONJS || status2 == ModuleStatus.MAYBE_COMMONJS) {
      return ModuleStatus.MAYBE_COMMONJS;
    }
    else {
      return ModuleStatus.NONE;
    }
  }

  /**
   * Null is accepted because the nullable enum element can encode it, and getTestFileType then
   * returns null.
   */
  public void setTestFileType(@Nullable JSTestFileType testFileType) {
    myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, TEST_FILE_FLAG, testFileType, myFlags);
  }

  /**
   * One-way: nothing here clears this flag once it is set.
   */
  public void setHasES6Syntax() {
    myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, HAS_ES6_SYNTAX_FLAG, true, myFlags);
  }

  /**
   * Keeps the given set itself, so later addReferencedPath calls change the caller's set.
   */
  public void setReferencedPaths(Set<String> referencedPaths) {
    myReferencedPaths = referencedPaths;
  }

  @NotNull
  public ModuleStatus getModuleStatus() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, MODULE_STATUS_FLAG, myFlags);
  }

  @Nullable
  public JSTestFileType getTestFileType() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, TEST_FILE_FLAG, myFlags);
  }

  public boolean hasES6Syntax() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, HAS_ES6_SYNTAX_FLAG, myFlags);
  }

  public void setHasFlowFlag(boolean hasFlowFlag) {
    myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, HAS_FLOW_FLAG, hasFlowFlag, myFlags);
  }

  public boolean hasFlowFlag() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, HAS_FLOW_FLAG, myFlags);
  }

  @NotNull
  public Set<String> getReferencedPaths() {
    // Hands out the stored set itself, so changes a caller makes to it change this object.
    return myReferencedPaths != null ? myReferencedPaths : Collections.emptySet();
  }

  /**
   * Creates the set lazily on first use, and adding the same path twice keeps one entry.
   */
  public void addReferencedPath(String referencedPath) {
    if (myReferencedPaths == null) {
      myReferencedPaths = new THashSet<>();
    }
    myReferencedPaths.add(referencedPath);
  }

  @Nullable
  public String getExportsInnerAlias() {
    return StringRef.toString(myExportsInnerAlias);
  }

  /**
   * Keeps only the serialized text of the type, so getExportsInnerAlias returns that string rather
   * than a JSType.
   */
  public void setExportsInnerAlias(@Nullable JSType exportsInnerAlias) {
    myExportsInnerAlias = StringRef.fromString(JSTypeUtils.serializeType(exportsInnerAlias));
  }

  public boolean referencesImportInDefaultExport() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, REFERENCES_IMPORT_IN_DEFAULT_EXPORT, myFlags);
  }

  public void setReferencesImportInDefaultExport() {
    myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, REFERENCES_IMPORT_IN_DEFAULT_EXPORT, true, myFlags);
  }

  public void serialize(@NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeByte(myFlags);

    Set<String> referencedPaths = getReferencedPaths();
    // The count goes first so deserialize knows how many strings to read back.
    DataInputOutputUtil.writeINT(dataStream, referencedPaths.size());
    for (String referencedFile : referencedPaths) {
      dataStream.writeUTFFast(referencedFile);
    }
    // Written with writeName so deserialize can read it back with readName; it may be null.
    dataStream.writeName(StringRef.toString(myExportsInnerAlias));
  }

  public static JSFileCachedData deserialize(StubInputStream dataStream) throws IOException {
    JSFileCachedData cachedData = new JSFileCachedData();
    cachedData.myFlags = dataStream.readByte();
    final int referencedFilesCount = DataInputOutputUtil.readINT(dataStream);
    // Presizes the set from the stored count.
    final Set<String> referencedPaths = new THashSet<>(referencedFilesCount);
    for (int i = 0; i < referencedFilesCount; i++) {
      String referencedFile = dataStream.readUTFFast();
      referencedPaths.add(referencedFile);
    }
    cachedData.setReferencedPaths(referencedPaths);
    cachedData.myExportsInnerAlias = dataStream.readName();
    return cachedData;
  }
}
