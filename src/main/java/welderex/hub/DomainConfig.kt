package welderex.hub

/** The app's domains: a host's certificate may name the same api on any of them. */
class DomainConfig private constructor() {
    fun getAlterDomains(): List<String> = listOf("welderex.com", "welderex.cn")

    companion object {
        val instance by lazy { DomainConfig() }
    }
}
