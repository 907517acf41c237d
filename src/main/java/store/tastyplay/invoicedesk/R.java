package store.tastyplay.invoicedesk;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2130968582;
  }

  public static final class raw {
    private raw() {}

    public static int apache_license = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;
  }
}
