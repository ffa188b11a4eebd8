/*
 * Converts epoch-second timestamps to Date and returns the caller's default for null, nonpositive
 * or out-of-range values.
 */
package cn.mirevo.crm.jyxb.sync.util;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GmtTime {
  private static final Logger log = LoggerFactory.getLogger(GmtTime.class);

  public static Date newDate(Long timestamp, Date def) {
    if (timestamp != null) {
      if (timestamp <= 0) {
        return def;
      }
      // Only values strictly between 1e9 and 2e9 count as seconds. For example, 1500000000 becomes
      // new Date(1500000000000L), while a millisecond value such as 1.5e12 is logged and replaced
      // by def.
      if (timestamp > 1000_000_000 && timestamp < 2000_000_000) {
        return new Date(timestamp * 1000L);
      }
      log.warn("Invalid GMT time:{}", timestamp);
    }
    return def;
  }

  public static Date newDate(Integer timestamp, Date def) {
    if (timestamp != null) {
      if (timestamp <= 0) {
        return def;
      }
      if (timestamp > 1000_000_000 && timestamp < 2000_000_000) {
        // The 1000L factor makes the multiplication long, so an int timestamp cannot overflow.
        return new Date(timestamp * 1000L);
      }
      log.warn("Invalid GMT time:{}", timestamp);
    }
    return def;
  }
}
