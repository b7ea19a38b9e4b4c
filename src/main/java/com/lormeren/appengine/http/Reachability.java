/*
 * Reports whether a single ping to a fixed host succeeds: true only when the ping process exits
 * with status 0, and false on a failed start, an interruption or any nonzero exit.
 */
package com.lormeren.appengine.http;

import com.lormeren.appengine.log.Logger;

import java.io.IOException;

public final class Reachability {

  private static Logger logger;

  public synchronized static boolean isIntranet() {
    Runtime runtime = Runtime.getRuntime();
    logger = Logger.getLogger("AppEngine", "Reachability");
    try {
      synchronized (runtime) {
        Process process = runtime.exec("/system/bin/ping -c 1 qa-environment.intranet.example");
        return process.waitFor() == 0;
      }
    } catch (IOException | InterruptedException e) {
      logger.verbose(e.getMessage());
      return false;
    }
  }
}
