/*
 * Event with no fields, posted when the time-zone warning dialog's check-in button is tapped.
 */
package timezone.dialog;

import com.solvilix.biz.common.BaseEvent;

public class BackHomeEvent extends BaseEvent {
}
