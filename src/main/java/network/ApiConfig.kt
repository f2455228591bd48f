package network

object ApiConfig {

    /** Each host's base URL (scheme and host, no path) comes from its system property. */
    enum class Hosts(private val property: String) {
        UAT("sdk.host.uat"),
        PROD("sdk.host.prod");

        val baseUrl: String
            get() = System.getProperty(property, "http://localhost:8080")
    }
}
