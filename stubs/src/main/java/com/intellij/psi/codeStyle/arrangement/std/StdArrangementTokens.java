// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.std;

import org.jetbrains.annotations.NotNull;

import static com.intellij.psi.codeStyle.arrangement.std.StdArrangementSettingsToken.token;

/**
 * The standard tokens of the arrangement settings.
 */
public final class StdArrangementTokens {
  private StdArrangementTokens() {
  }

  /**
   * Builds the shown name from the id, lower-cased with underscores as spaces, so "STATIC_INIT"
   * shows as "static init"; the platform takes these names from its localized message bundle
   * instead.
   */
  @NotNull
  private static StdArrangementSettingsToken of(@NotNull String id, @NotNull StdArrangementTokenType type) {
    String name = id.toLowerCase().replace('_', ' ');
    return token(id, name, type);
  }

  public static final class General {
    public static final ArrangementSettingsToken TYPE = of("TYPE", StdArrangementTokenType.GENERAL);
    public static final ArrangementSettingsToken MODIFIER = of("MODIFIER", StdArrangementTokenType.GENERAL);
    public static final ArrangementSettingsToken ORDER = of("ORDER", StdArrangementTokenType.GENERAL);

    private General() {
    }
  }

  public static final class Section {
    public static final ArrangementSettingsToken START_SECTION = of("SECTION_START", StdArrangementTokenType.SECTION);
    public static final ArrangementSettingsToken END_SECTION = of("SECTION_END", StdArrangementTokenType.SECTION);

    private Section() {
    }
  }

  public static final class Regexp {
    public static final StdArrangementSettingsToken NAME = of("NAME", StdArrangementTokenType.REG_EXP);

    private Regexp() {
    }
  }

  public static final class EntryType {
    public static final ArrangementSettingsToken CLASS = of("CLASS", StdArrangementTokenType.ENTRY_TYPE);
    public static final ArrangementSettingsToken INTERFACE = of("INTERFACE", StdArrangementTokenType.ENTRY_TYPE);
    public static final ArrangementSettingsToken CONSTRUCTOR = of("CONSTRUCTOR", StdArrangementTokenType.ENTRY_TYPE);
    public static final ArrangementSettingsToken METHOD = of("METHOD", StdArrangementTokenType.ENTRY_TYPE);
    public static final ArrangementSettingsToken FIELD = of("FIELD", StdArrangementTokenType.ENTRY_TYPE);
    public static final ArrangementSettingsToken PROPERTY = of("PROPERTY", StdArrangementTokenType.ENTRY_TYPE);
    public static final ArrangementSettingsToken STATIC_INIT = of("STATIC_INIT", StdArrangementTokenType.ENTRY_TYPE);

    private EntryType() {
    }
  }

  /**
   * Only some of the platform's modifier tokens are declared here; FINAL, for one, is absent.
   */
  public static final class Modifier {
    public static final ArrangementSettingsToken PUBLIC = of("PUBLIC", StdArrangementTokenType.MODIFIER);
    public static final ArrangementSettingsToken PROTECTED = of("PROTECTED", StdArrangementTokenType.MODIFIER);
    public static final ArrangementSettingsToken PRIVATE = of("PRIVATE", StdArrangementTokenType.MODIFIER);
    public static final ArrangementSettingsToken STATIC = of("STATIC", StdArrangementTokenType.MODIFIER);
    public static final ArrangementSettingsToken ABSTRACT = of("ABSTRACT", StdArrangementTokenType.MODIFIER);
    public static final ArrangementSettingsToken READONLY = of("READONLY", StdArrangementTokenType.MODIFIER);
    public static final ArrangementSettingsToken OVERRIDDEN = of("OVERRIDDEN", StdArrangementTokenType.MODIFIER);

    private Modifier() {
    }
  }

  public static final class Grouping {
    public static final ArrangementSettingsToken GROUP_PROPERTY_FIELD_WITH_GETTER_SETTER =
      of("GROUP_PROPERTY_FIELD_WITH_GETTER_SETTER", StdArrangementTokenType.GROUPING);
    public static final ArrangementSettingsToken OVERRIDDEN_METHODS = of("OVERRIDDEN_METHODS", StdArrangementTokenType.GROUPING);

    private Grouping() {
    }
  }

  public static final class Order {
    public static final ArrangementSettingsToken KEEP = of("KEEP", StdArrangementTokenType.ORDER);
    public static final ArrangementSettingsToken BY_NAME = of("BY_NAME", StdArrangementTokenType.ORDER);

    private Order() {
    }
  }
}
