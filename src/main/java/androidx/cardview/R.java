package androidx.cardview;

public final class R {
   private R() {
   }

   public static final class attr {
      public static final int cardBackgroundColor = 2130968692;
      public static final int cardCornerRadius = 2130968693;
      public static final int cardElevation = 2130968694;
      public static final int cardMaxElevation = 2130968696;
      public static final int cardPreventCornerOverlap = 2130968697;
      public static final int cardUseCompatPadding = 2130968698;
      public static final int cardViewStyle = 2130968699;
      public static final int contentPadding = 2130968790;
      public static final int contentPaddingBottom = 2130968791;
      public static final int contentPaddingLeft = 2130968792;
      public static final int contentPaddingRight = 2130968793;
      public static final int contentPaddingTop = 2130968794;

      private attr() {
      }
   }

   public static final class color {
      public static final int cardview_dark_background = 2131099700;
      public static final int cardview_light_background = 2131099701;
      public static final int cardview_shadow_end_color = 2131099702;
      public static final int cardview_shadow_start_color = 2131099703;

      private color() {
      }
   }

   public static final class dimen {
      public static final int cardview_compat_inset_shadow = 2131165275;
      public static final int cardview_default_elevation = 2131165276;
      public static final int cardview_default_radius = 2131165277;

      private dimen() {
      }
   }

   public static final class style {
      public static final int Base_CardView = 2131886108;
      public static final int CardView = 2131886319;
      public static final int CardView_Dark = 2131886320;
      public static final int CardView_Light = 2131886321;

      private style() {
      }
   }

   public static final class styleable {
      public static final int CardView_android_minHeight;
      public static final int CardView_android_minWidth;
      public static final int CardView_cardBackgroundColor;
      public static final int CardView_cardCornerRadius;
      public static final int CardView_cardElevation;
      public static final int CardView_cardMaxElevation;
      public static final int CardView_cardPreventCornerOverlap;
      public static final int CardView_cardUseCompatPadding;
      public static final int CardView_contentPadding;
      public static final int CardView_contentPaddingBottom;
      public static final int CardView_contentPaddingLeft;
      public static final int CardView_contentPaddingRight;
      public static final int CardView_contentPaddingTop;
      public static final int[] CardView;

      static {
         CardView = new int[]{16843071, 16843072, 2130968692, 2130968693, 2130968694, 2130968696, 2130968697, 2130968698, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794};
         CardView_android_minHeight = 1;
         CardView_android_minWidth = 0;
         CardView_cardBackgroundColor = 2;
         CardView_cardCornerRadius = 3;
         CardView_cardElevation = 4;
         CardView_cardMaxElevation = 5;
         CardView_cardPreventCornerOverlap = 6;
         CardView_cardUseCompatPadding = 7;
         CardView_contentPadding = 8;
         CardView_contentPaddingBottom = 9;
         CardView_contentPaddingLeft = 10;
         CardView_contentPaddingRight = 11;
         CardView_contentPaddingTop = 12;
      }

      private styleable() {
      }
   }
}
