package network

/** How events are authorised: v4 with a token, v3 with the app id. */
sealed class EventVersion {

    class V4Event(val authorization: String) : EventVersion()

    class V3Event(val appId: String) : EventVersion()
}
