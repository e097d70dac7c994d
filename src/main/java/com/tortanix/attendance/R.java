package com.tortanix.attendance;

/** Application-wide resource id handles. */
public final class R {
  private R() {
  }

  /** Drawable resource ids. */
  public static final class drawable {
    public static int g001 = 2130968576;
    public static int g002 = 2130968577;
    public static int g003 = 2130968578;
    public static int g004 = 2130968579;
    public static int g005 = 2130968580;
    public static int s001 = 2130968600;
    public static int s002 = 2130968601;
    public static int s011 = 2130968602;
    public static int s012 = 2130968603;
    public static int s021 = 2130968604;
    public static int tongan_logo = 2130968605;

    private drawable() {
    }
  }

  /** String resource ids. */
  public static final class string {
    public static int app_name = 2131230721;

    private string() {
    }
  }

  /** Style resource ids. */
  public static final class style {
    public static int Theme_Tongan = 2131296264;

    private style() {
    }
  }

  /** XML resource ids. */
  public static final class xml {
    public static int file_paths = 2131427328;

    private xml() {
    }
  }
}
