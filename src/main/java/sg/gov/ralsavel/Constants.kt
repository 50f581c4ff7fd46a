package sg.gov.ralsavel

object Constants {
  /**
   * Read on each access, and request paths such as /check/call-android are appended to it
   * directly, so it must not end with a slash. The system property ralsavel.backend selects
   * staging, test or develop; production otherwise.
   */
  val RALSAVEL_BACKEND_BASE_URL: String
    get() = when (System.getProperty("ralsavel.backend")) {
      "staging" -> RALSAVEL_BACKEND_STAGING_BASE_URL
      "test" -> RALSAVEL_BACKEND_TEST_BASE_URL
      "develop" -> RALSAVEL_BACKEND_DEVELOP_BASE_URL
      else -> RALSAVEL_BACKEND_PRODUCTION_BASE_URL
    }
  private const val RALSAVEL_BACKEND_PRODUCTION_BASE_URL = "https://api-v2.ralsavel.gov.sg/api"
  private const val RALSAVEL_BACKEND_STAGING_BASE_URL = "https://api-v2-staging.ralsavel.gov.sg/api"
  private const val RALSAVEL_BACKEND_TEST_BASE_URL = "https://test-tunnel.example/api"
  private const val RALSAVEL_BACKEND_DEVELOP_BASE_URL = "http://localhost:8080/api"
  const val CALL_BLOCKING_LOG_TAG = "SS-CallBlocking"
  const val MESSAGE_FILTERING_LOG_TAG = "SS-MessageFilter"
  const val NOTIFICATION_CHANNEL_ID = "ralsavel_notification_channel"
  const val ANDROID_MESSAGE_FILTERING_HISTORY_DEEP_LINK = "ralsavel://history-android-message-filtering"
  const val ANDROID_MESSAGE_FILTERING_HISTORY_ASYNC_STORAGE_KEY = "android-message-filtering-history"
}
