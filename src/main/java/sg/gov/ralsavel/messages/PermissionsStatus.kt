/*
 * Holds permission grant flags: one overall required-permissions result plus separate
 * contacts-read, SMS-receive and notification flags.
 */
package sg.gov.ralsavel.messages

data class PermissionsStatus (
  val areAllRequiredPermissionsGranted: Boolean,
  val isReadContactsPermissionGranted: Boolean,
  val isReceiveSmsPermissionGranted: Boolean,
  val isPostNotificationsPermissionGranted: Boolean,
)
