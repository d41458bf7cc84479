package art.dinkel.mindora;

public final class R {
  private R() {}

  public static final class color {
    public static int mindora_icon_bg = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;

    public static int trust_contract_body = 0x7f090060;

    public static int trust_contract_primary_action = 0x7f090061;

    public static int trust_contract_title = 0x7f090062;

    private string() {}
  }

  public static final class style {
    public static int Theme_Mindora = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;

    private xml() {}
  }
}
