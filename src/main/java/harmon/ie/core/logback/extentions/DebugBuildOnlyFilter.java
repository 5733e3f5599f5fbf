/*
 * Logback filter that denies every event, so anything it guards logs nothing.
 */
package harmon.ie.core.logback.extentions;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class DebugBuildOnlyFilter extends Filter<ILoggingEvent> {
  @Override
  public FilterReply decide(ILoggingEvent event) {
    return FilterReply.DENY;
  }
}
