/*
 * Implements PushConfig with no members, so it carries no settings.
 */
package notificationsetup;

import push.PushConfig;

public class DefaultNotificationConfig implements PushConfig {
}
