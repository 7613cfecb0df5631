package zalvadex.tvremote

import zalvadex.sdk.ZalvaDexClient

/**
 * With this https base, the cleartext flag computed below is false.
 */
private const val API_BASE = "https://license.example"

/**
 * Builds a new client on each call, bound to this app's package name.
 */
internal fun RemoteApp.createClient(): ZalvaDexClient =
    ZalvaDexClient(
        this,
        ZalvaDexClient.Config(
            API_BASE,
            packageName,
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3P8DrFRzpM9Z7phw2RusCCPPNkuGwMXPP6dTfwbC1gFzbOYHjcdPYzXv65hGLjci9cpmFM4gvxchJYLEPfkBxwD4tQaqQhYH0NwZya3z/jeV08yNiFZZE3FSXLS9yJzmhOw/s3tsow1oQhR6YaKy8Sy9flMfCbkjxK9k88KldJwpbVaPIN+DfjgnohNxRMKHIYLG5VykmG4SmFj0WAfy+01l4IzHM8EmeGKBtGO4hv9Y/4uJ3oYZyHU2+nl8p/EgBpIFF8e0rhVHwQ9jBEzoAYllrnzFxRpmc5Cn1iyd+myJPgQy9KuXI+FvpM7Fkj5cbjyaTZ6TRBLtqcZTkcomGwIDAQAB",
            7,
            // Cleartext is only allowed when the base URL itself is plain http.
            API_BASE.startsWith("http:"),
        )
    )
