/*
 * Robolectric only records startService calls, so runStartedServices takes each recorded intent,
 * builds that service and starts it, repeating until none are left. runUntil does that and drains
 * the main looper every 10 ms for up to 10 seconds until the condition holds, and fails with
 * "timed out" otherwise.
 */
package com.valrovex.srksonges;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: runs each service that was started, by its class, and
 * idles the main looper, so broadcasts and task results arrive, until a condition holds.
 */
final class AndroidHost {
   private AndroidHost() {
   }

   @SuppressWarnings("unchecked")
   static void runStartedServices() throws ClassNotFoundException {
      Intent intent;
      while (null != (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())) {
         // The class comes from the intent's component, so only explicit intents can be run.
         Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
         Robolectric.buildService(cls, intent).create().startCommand(0, 1);
      }
   }

   static void runUntil(BooleanSupplier condition) throws Exception {
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
         runStartedServices();
         shadowOf(Looper.getMainLooper()).idle();
         if (condition.getAsBoolean()) {
            return;
         }
      }
      throw new AssertionError("timed out");
   }
}
