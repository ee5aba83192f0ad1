package de.aldevo.duckdo.mobile;

/**
 * R-Klasse (Ressourcen-IDs).
 */
public final class R {

  private R() {}

  public static final class layout {
    private layout() {}

    /** Capture-Screen. */
    public static int duckdo_capture = 0x7f080001;

    /** Inhalt des Scanner-Screens. */
    public static int duckdo_scanner_content = 0x7f080002;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0001;
    public static int shortcuts = 0x7f0e0003;

    public static int data_extraction_rules = 0x7f0e0000;
    public static int network_security_config = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    /** Anzeigename der App. */
    public static int app_name = 0x7f0b0001;

    /** Kurze Beschriftung des Capture-Launchers. */
    public static int capture_label = 0x7f0b000a;

    /** Lange Beschriftung des Capture-Launchers. */
    public static int capture_long = 0x7f0b000b;

  }

  public static final class style {
    private style() {}

    /** App-Theme. */
    public static int Theme_DuckDo = 0x7f0c000a;

    /** Theme für den Capture-Screen. */
    public static int Theme_DuckDo_Capture = 0x7f0c000b;
  }

  public static final class drawable {
    private drawable() {}

    /** Entchen-Logo. */
    public static int duck_logo = 0x7f040000;

    /** Capture-Icon. */
    public static int ic_capture = 0x7f040007;

    /** Hintergrund des Launcher-Icons. */
    public static int ic_launcher_background = 0x7f040008;
  }

  public static final class mipmap {
    private mipmap() {}

    /** Launcher-Icon. */
    public static int ic_launcher = 0x7f090000;

    /** Vordergrund des Launcher-Icons. */
    public static int ic_launcher_foreground = 0x7f090001;
  }

  public static final class font {
    private font() {}

    /** Schriftfamilien lexend/atkinson/opendyslexic/quattro mit ihren Schnitten. */
    public static int atkinson = 0x7f050000;

    public static int atkinson_bold = 0x7f050001;

    public static int atkinson_bold_italic = 0x7f050002;

    public static int atkinson_italic = 0x7f050003;

    public static int atkinson_regular = 0x7f050004;

    public static int lexend = 0x7f050005;

    public static int lexend_regular = 0x7f050006;

    public static int opendyslexic = 0x7f050007;

    public static int opendyslexic_bold = 0x7f050008;

    public static int opendyslexic_bold_italic = 0x7f050009;

    public static int opendyslexic_italic = 0x7f05000A;

    public static int opendyslexic_regular = 0x7f05000B;

    public static int quattro = 0x7f05000C;

    public static int quattro_bold = 0x7f05000D;

    public static int quattro_bold_italic = 0x7f05000E;

    public static int quattro_italic = 0x7f05000F;

    public static int quattro_regular = 0x7f050010;
  }
}
