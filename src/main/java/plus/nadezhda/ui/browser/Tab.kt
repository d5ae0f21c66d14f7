package plus.nadezhda.ui.browser

import java.util.UUID

/** Одна вкладка: адрес, заголовок и состояние загрузки и навигации её WebView. */
data class Tab(
    val id: String = UUID.randomUUID().toString(),
    val url: String = "about:blank",
    val title: String = "Новая вкладка",
    val loading: Boolean = false,
    val progress: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val error: String? = null,
)
