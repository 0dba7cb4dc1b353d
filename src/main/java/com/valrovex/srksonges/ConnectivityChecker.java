/*
 * Answers whether the device has a network interface up other than loopback, by scanning all
 * interfaces; no server is contacted.
 */
package com.valrovex.srksonges;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityChecker {
   private ConnectivityChecker() {
   }

   /**
    * True when a network interface other than loopback is up.
    */
   public static boolean isOnline() {
      try {
         for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isUp() && !nif.isLoopback()) {
               return true;
            }
         }
      }
      catch (SocketException e) {
         // no interfaces can be read: offline
      }
      // Also reached when only loopback interfaces are up or none exist.
      return false;
   }
}
