/*
 * Lists the search engines a session can send queries to, each with a byte code passed to the
 * native core and a base URL that ends in its query parameter.
 */
package plus.nadezhda.core

/**
 * Поисковые системы, через которые отправляются запросы.
 */
enum class SearchEngine(val code: Byte, val displayName: String, val baseUrl: String) {
    DUCKDUCKGO(0, "DuckDuckGo", "https://duckduckgo.com/?q="),
    GOOGLE(1, "Google", "https://www.google.com/search?q="),
    STARTPAGE(2, "Startpage", "https://www.startpage.com/do/search?q="),
    BRAVE(3, "Brave", "https://search.brave.com/search?q="),
    SEARXNG(4, "SearXNG", "https://searx.be/search?q="),
    /**
     * Unlike the other entries, this base URL takes the query in a text parameter rather than q.
     */
    YANDEX(5, "Yandex", "https://yandex.com/search/?text="),
}
