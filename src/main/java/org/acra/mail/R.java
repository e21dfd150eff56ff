package org.acra.mail;

public final class R {
  private R() {
  }

  public static final class attr {
    public static final int font=0x7f030076;
    public static final int fontProviderAuthority=0x7f030078;
    public static final int fontProviderCerts=0x7f030079;
    public static final int fontProviderFetchStrategy=0x7f03007a;
    public static final int fontProviderFetchTimeout=0x7f03007b;
    public static final int fontProviderPackage=0x7f03007c;
    public static final int fontProviderQuery=0x7f03007d;
    public static final int fontStyle=0x7f03007e;
    public static final int fontWeight=0x7f030080;

    private attr() {
    }
  }

  public static final class bool {
    public static final int abc_action_bar_embed_tabs=0x7f040000;

    private bool() {
    }
  }

  public static final class color {
    public static final int notification_action_color_filter=0x7f050051;
    public static final int notification_icon_bg_color=0x7f050052;
    public static final int ripple_material_light=0x7f05005c;
    public static final int secondary_text_default_material_light=0x7f05005e;

    private color() {
    }
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material=0x7f060050;
    public static final int compat_button_inset_vertical_material=0x7f060051;
    public static final int compat_button_padding_horizontal_material=0x7f060052;
    public static final int compat_button_padding_vertical_material=0x7f060053;
    public static final int compat_control_corner_material=0x7f060054;
    public static final int notification_action_icon_size=0x7f060067;
    public static final int notification_action_text_size=0x7f060068;
    public static final int notification_big_circle_margin=0x7f060069;
    public static final int notification_content_margin_start=0x7f06006a;
    public static final int notification_large_icon_height=0x7f06006b;
    public static final int notification_large_icon_width=0x7f06006c;
    public static final int notification_main_column_padding_top=0x7f06006d;
    public static final int notification_media_narrow_margin=0x7f06006e;
    public static final int notification_right_icon_size=0x7f06006f;
    public static final int notification_right_side_padding_top=0x7f060070;
    public static final int notification_small_icon_background_padding=0x7f060071;
    public static final int notification_small_icon_size_as_large=0x7f060072;
    public static final int notification_subtext_size=0x7f060073;
    public static final int notification_top_pad=0x7f060074;
    public static final int notification_top_pad_large_text=0x7f060075;

    private dimen() {
    }
  }

  public static final class drawable {
    public static final int notification_action_background=0x7f070079;
    public static final int notification_bg=0x7f07007a;
    public static final int notification_bg_low=0x7f07007b;
    public static final int notification_bg_low_normal=0x7f07007c;
    public static final int notification_bg_low_pressed=0x7f07007d;
    public static final int notification_bg_normal=0x7f07007e;
    public static final int notification_bg_normal_pressed=0x7f07007f;
    public static final int notification_icon_background=0x7f070080;
    public static final int notification_template_icon_bg=0x7f070081;
    public static final int notification_template_icon_low_bg=0x7f070082;
    public static final int notification_tile_bg=0x7f070083;
    public static final int notify_panel_notification_icon_bg=0x7f070084;

    private drawable() {
    }
  }

  public static final class id {
    public static final int action_container=0x7f08000e;
    public static final int action_divider=0x7f080010;
    public static final int action_image=0x7f080011;
    public static final int action_text=0x7f080018;
    public static final int actions=0x7f080019;
    public static final int async=0x7f080023;
    public static final int blocking=0x7f080026;
    public static final int chronometer=0x7f080039;
    public static final int forever=0x7f080057;
    public static final int icon=0x7f08005b;
    public static final int icon_group=0x7f08005c;
    public static final int info=0x7f080061;
    public static final int italic=0x7f080065;
    public static final int line1=0x7f080068;
    public static final int line3=0x7f080069;
    public static final int normal=0x7f08007a;
    public static final int notification_background=0x7f08007b;
    public static final int notification_main_column=0x7f08007c;
    public static final int notification_main_column_container=0x7f08007d;
    public static final int right_icon=0x7f08008c;
    public static final int right_side=0x7f08008d;
    public static final int tag_transition_group=0x7f0800b7;
    public static final int text=0x7f0800ba;
    public static final int text2=0x7f0800bb;
    public static final int time=0x7f0800cd;
    public static final int title=0x7f0800ce;

    private id() {
    }
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum=0x7f090006;

    private integer() {
    }
  }

  public static final class layout {
    public static final int notification_action=0x7f0a002f;
    public static final int notification_action_tombstone=0x7f0a0030;
    public static final int notification_template_custom_big=0x7f0a0037;
    public static final int notification_template_icon_group=0x7f0a0038;
    public static final int notification_template_part_chronometer=0x7f0a003c;
    public static final int notification_template_part_time=0x7f0a003d;

    private layout() {
    }
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow=0x7f0c0086;

    private string() {
    }
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification=0x7f0d00fb;
    public static final int TextAppearance_Compat_Notification_Info=0x7f0d00fc;
    public static final int TextAppearance_Compat_Notification_Line2=0x7f0d00fe;
    public static final int TextAppearance_Compat_Notification_Time=0x7f0d0101;
    public static final int TextAppearance_Compat_Notification_Title=0x7f0d0103;
    public static final int Widget_Compat_NotificationActionContainer=0x7f0d016e;
    public static final int Widget_Compat_NotificationActionText=0x7f0d016f;

    private style() {
    }
  }

  public static final class styleable {
    /**
     * <p>This symbol is the offset where the <code>android:font</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_android_font=0;
    /**
     * <p>This symbol is the offset where the <code>android:fontStyle</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_android_fontStyle=2;
    /**
     * <p>This symbol is the offset where the <code>android:fontVariationSettings</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_android_fontVariationSettings=4;
    /**
     * <p>This symbol is the offset where the <code>android:fontWeight</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_android_fontWeight=1;
    /**
     * <p>This symbol is the offset where the <code>android:ttcIndex</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_android_ttcIndex=3;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:font</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_font=5;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:fontStyle</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_fontStyle=6;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:fontVariationSettings</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_fontVariationSettings=7;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:fontWeight</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_fontWeight=8;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:ttcIndex</code>
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     */
    public static final int FontFamilyFont_ttcIndex=9;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:fontProviderAuthority</code>
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static final int FontFamily_fontProviderAuthority=0;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:fontProviderCerts</code>
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static final int FontFamily_fontProviderCerts=1;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:fontProviderFetchStrategy</code>
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static final int FontFamily_fontProviderFetchStrategy=2;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:fontProviderFetchTimeout</code>
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static final int FontFamily_fontProviderFetchTimeout=3;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:fontProviderPackage</code>
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static final int FontFamily_fontProviderPackage=4;
    /**
     * <p>This symbol is the offset where the <code>org.acra.mail:fontProviderQuery</code>
     * attribute's value can be found in the {@link #FontFamily} array.
     */
    public static final int FontFamily_fontProviderQuery=5;
    /**
     * Attributes that can be used with a FontFamily.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderAuthority org.acra.mail:fontProviderAuthority}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderCerts org.acra.mail:fontProviderCerts}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy org.acra.mail:fontProviderFetchStrategy}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout org.acra.mail:fontProviderFetchTimeout}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderPackage org.acra.mail:fontProviderPackage}</code></td><td></td></tr>
     * <tr><td><code>{@link #FontFamily_fontProviderQuery org.acra.mail:fontProviderQuery}</code></td><td></td></tr>
     * </table>
     * @see #FontFamily_fontProviderAuthority
     * @see #FontFamily_fontProviderCerts
     * @see #FontFamily_fontProviderFetchStrategy
     * @see #FontFamily_fontProviderFetchTimeout
     * @see #FontFamily_fontProviderPackage
     * @see #FontFamily_fontProviderQuery
     */
    public static final int[] FontFamily = {
      0x7f030078, 0x7f030079, 0x7f03007a, 0x7f03007b,
      0x7f03007c, 0x7f03007d
    };
    /**
     * Attributes that can be used with a FontFamilyFont.
     */
    public static final int[] FontFamilyFont = {
      0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
      0x01010570, 0x7f030076, 0x7f03007e, 0x7f03007f,
      0x7f030080, 0x7f03010b
    };

    private styleable() {
    }
  }
}
