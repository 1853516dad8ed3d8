/*
 * Initializes Firebase when the application process is created. Any exception is caught and
 * logged, so a Firebase setup failure does not stop the app from starting.
 */
package com.selvaren.express;

import app.location.SelvaRenAppCompanion;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public final class SelvaRenApp extends Application {
   private static final String TAG = "SelvaRenApp";
   public static final SelvaRenAppCompanion Companion = new SelvaRenAppCompanion();

   public void onCreate() {
      super.onCreate();

      try {
         FirebaseApp.initializeApp(this);
         Log.e("SelvaRenApp", "FirebaseApp.initializeApp OK");
      } catch (Exception error) {
         Log.e("SelvaRenApp", "FirebaseApp.initializeApp error", error);
      }

   }
}
