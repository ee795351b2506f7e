package com.intellij.lang.javascript.documentation;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the content of a doc comment line by line: the tags (@param {Type} name text...) as
 * pattern matches, and the plain text lines when it asks for them.
 */
public interface JSDocumentationProcessor {
  /**
   * The kinds of doc tags, each with the tag names that stand for it.
   */
  enum MetaDocType {
    PARAMETER("param", "arg", "argument"),
    FIELD("field"),
    PROPERTY("property", "prop"),
    TYPEDEF("typedef"),
    TYPE("type"),
    RETURN("return", "returns"),
    ENUM("enum"),
    THIS("this"),
    THROWS("throws", "throw", "exception"),
    MEMBER("member", "var"),
    NAME("name"),
    ALIAS("alias"),
    NAMESPACE("namespace"),
    CLASS("class"),
    CONSTRUCTOR("constructor"),
    MEMBER_OF("memberof"),
    LENDS("lends"),
    INTERFACE("interface"),
    MIXIN("mixin"),
    CALLBACK("callback"),
    FUNCTION("function", "func"),
    METHOD("method"),
    EXTERNAL("external", "host"),
    EVENT("event"),
    MODULE("module"),
    EXPORTS("exports"),
    FINAL("final", "const", "constant"),
    OPTIONAL_PARAMETERS("optional"),
    TEMPLATE("template"),
    DEFAULT("default", "defaultvalue"),
    EXTENDS("extends", "augments"),
    IMPLEMENTS("implements"),
    MIXES("mixes"),
    PRIVATE("private"),
    PROTECTED("protected"),
    PUBLIC("public"),
    STATIC("static"),
    INSTANCE("instance"),
    ABSTRACT("abstract", "virtual"),
    DEPRECATED("deprecated"),
    CONSTRUCTS("constructs"),
    GLOBAL("global"),
    OVERRIDE("override"),
    INHERIT_DOC("inheritdoc"),
    CONFIG("config", "cfg"),
    DESCRIPTION("description", "desc", "classdesc"),
    SEE("see"),
    SINCE("since"),
    VERSION("version"),
    AUTHOR("author"),
    EXAMPLE("example"),
    NOTE("note"),
    TODO("todo"),
    FILE_OVERVIEW("fileoverview", "overview", "file"),
    REQUIRES("requires"),
    BROWSER("browser"),
    FIRES("fires", "emits");

    @NotNull private final Set<String> myTagNames;

    /**
     * The names are copied into a set of their own and wrapped unmodifiable, so the set that
     * getTagNames hands out cannot change the enum's state.
     */
    MetaDocType(@NotNull String... tagNames) {
      Set<String> names = new HashSet<>();
      Collections.addAll(names, tagNames);
      myTagNames = Collections.unmodifiableSet(names);
    }

    /**
     * The names of the tag, lower case and without the @.
     */
    @NotNull
    public Set<String> getTagNames() {
      // This is the same unmodifiable set on every call.
      return myTagNames;
    }

    /**
     * The kind of the tag of the name (without the @, any case), null for an unknown tag.
     */
    @Nullable
    public static MetaDocType forTagName(@NotNull String tagName) {
      // Locale.ROOT keeps the lowering independent of the default locale, so that, for instance,
      // "INHERITDOC" still becomes "inheritdoc" under a Turkish locale.
      String lowerCase = tagName.toLowerCase(Locale.ROOT);
      // No tag name is listed under two kinds, so the order of values() never decides which kind
      // is found.
      for (MetaDocType type : values()) {
        if (type.myTagNames.contains(lowerCase)) return type;
      }
      // An unknown tag name gives null, and getDocTag then reads the line as no tag at all.
      return null;
    }
  }

  /**
   * The tags whose value ({Type}) is a type.
   */
  Set<MetaDocType> TYPE_AS_VALUE_TAGS = Collections.unmodifiableSet(EnumSet.of(
    MetaDocType.PARAMETER, MetaDocType.FIELD, MetaDocType.PROPERTY, MetaDocType.TYPEDEF, MetaDocType.TYPE, MetaDocType.RETURN,
    MetaDocType.ENUM, MetaDocType.THIS, MetaDocType.THROWS, MetaDocType.MEMBER));

  /**
   * The tags whose name is the name path of a type.
   */
  Set<MetaDocType> NAMEPATH_AS_NAME_TAGS = Collections.unmodifiableSet(EnumSet.of(
    MetaDocType.EXTENDS, MetaDocType.IMPLEMENTS, MetaDocType.MIXES, MetaDocType.LENDS, MetaDocType.MEMBER_OF));

  /**
   * Whether the plain text lines are wanted too.
   */
  boolean needsPlainCommentData();

  /**
   * A line of plain text; false stops the processing.
   */
  boolean onCommentLine(@NotNull String line);

  /**
   * A tag.
   *
   * @param matchName            the name the tag names (a parameter, a namepath...)
   * @param matchValue           the type the tag gives, from its braces
   * @param remainingLineContent the rest of the line after them
   * @param line                 the whole line
   * @param patternMatched       the tag as written, with its @
   * @return false to stop the processing
   */
  boolean onPatternMatch(@NotNull MetaDocType type,
                         @Nullable String matchName,
                         @Nullable String matchValue,
                         @Nullable String remainingLineContent,
                         @NotNull String line,
                         @NotNull String patternMatched);

  /**
   * Called once the whole comment was processed.
   */
  void postProcess();
}
