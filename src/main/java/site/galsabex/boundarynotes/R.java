package site.galsabex.boundarynotes;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_brand = 2130968576;

    public static int ic_chat = 2130968583;

    public static int ic_launcher = 2130968584;

    public static int ic_moon = 2130968585;

    public static int ic_person = 2130968586;

    public static int ic_read = 2130968587;

    public static int ic_sun = 2130968588;

    private drawable() {
    }
  }
}
