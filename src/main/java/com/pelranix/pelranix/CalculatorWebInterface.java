/*
 * Lets JavaScript running in a WebView call into the app, forwarding each bridge call to one
 * listener supplied at construction. Every bridge method checks the listener for null first and
 * drops the call silently when none is set. A few calls also write a log line before forwarding.
 */
package com.pelranix.pelranix;

import android.webkit.JavascriptInterface;

import com.pelranix.pelranix.utilities.CCLogger;

public class CalculatorWebInterface {
   /**
    * Package-private and not final, so code in the same package can replace or clear it later; the
    * null checks cover that as well as a null constructor argument.
    */
   CalculatorWebInterface.CalculatorWebInterfaceListener calculatorWebInterfaceListener;

   public CalculatorWebInterface(CalculatorWebInterface.CalculatorWebInterfaceListener calculatorWebInterfaceListener) {
      this.calculatorWebInterfaceListener = calculatorWebInterfaceListener;
   }

   /**
    * Only methods carrying this annotation can be called from page script through the WebView
    * bridge; removing it hides the method from the page.
    */
   @JavascriptInterface
   public void showDrawer() {
      CCLogger.log_d("Open drawer from webview profile picture");
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.showDrawer();
      }

   }

   /**
    * Nothing comes back to the page from this call; it only tells the listener that clipboard
    * content was requested.
    */
   @JavascriptInterface
   public void getClipboardContent() {
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.requestingClipboardContent();
      }

   }

   /**
    * The brightness value is passed on unchanged with no range check, and it is logged at error
    * level.
    */
   @JavascriptInterface
   public void updateBrightness(float brightness) {
      CCLogger.log_e("GOT BRIGHTNESS: " + brightness);
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.updateBrightness(brightness);
      }

   }

   @JavascriptInterface
   public void navigateToStatsTutorial() {
      CCLogger.log_d("Navigate to stats tutorial");
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.navigateToStatsTutorial();
      }

   }

   /**
    * Page script must use the name exit_test; the listener method it reaches is exitTest.
    */
   @JavascriptInterface
   public void exit_test() {
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.exitTest();
      }

   }

   @JavascriptInterface
   public void inputCreated() {
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.inputCreated();
      }

   }

   /**
    * The page-side name sendIAmAliveMessage reaches the listener method calculatorIsAlive.
    */
   @JavascriptInterface
   public void sendIAmAliveMessage() {
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.calculatorIsAlive();
      }

   }

   @JavascriptInterface
   public void calcVibrate() {
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.calculatorVibrate();
      }

   }

   @JavascriptInterface
   public void createSharedCalc(String calculatorData, String shareVersion) {
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.sharedCalcCreate(calculatorData, shareVersion);
      }

   }

   // The first argument is not passed on to the listener.
   @JavascriptInterface
   public void updateSharedCalc(String linkId, String key, String title, String description, String customUrlId, String metadata, String shareVersion) {
      if (this.calculatorWebInterfaceListener != null) {
         this.calculatorWebInterfaceListener.sharedCalcUpdate(key, title, description, customUrlId, metadata, shareVersion);
      }

   }

   /**
    * Each method matches one bridge call, though some names differ from the names page script
    * uses.
    */
   public interface CalculatorWebInterfaceListener {
   void navigateToStatsTutorial();

   void exitTest();

   void inputCreated();

   void calculatorIsAlive();

   void calculatorVibrate();

   void showDrawer();

   void updateBrightness(float brightness);

   void requestingClipboardContent();

   void sharedCalcCreate(String calculatorData, String shareVersion);

   void sharedCalcUpdate(String key, String title, String description, String customUrlId, String metadata, String shareVersion);
   }
}
