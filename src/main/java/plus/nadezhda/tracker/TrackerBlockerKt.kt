@file:JvmName("TrackerBlockerKt")

package plus.nadezhda.tracker

/** Built-in tracker blocklist. */
internal val BUILTIN_BLOCKLIST: List<String> = listOf(
    // Google advertising / analytics
    "doubleclick.net", "googleadservices.com", "googlesyndication.com",
    "googletagmanager.com", "googletagservices.com",
    "google-analytics.com", "analytics.google.com",
    "adservice.google.com", "pagead2.googlesyndication.com",
    "stats.g.doubleclick.net",

    // Facebook / Meta
    "facebook.net", "connect.facebook.net", "graph.facebook.com",
    "scontent.xx.fbcdn.net", "analytics.facebook.com",
    "fbsbx.com", "fbcdn.net",

    // Snapchat
    "tr.snapchat.com", "sc-static.net",

    // TikTok
    "analytics.tiktok.com", "business-api.tiktok.com",
    "ads.tiktok.com", "ads-api.tiktok.com", "pixel.tiktok.com",

    // Pinterest
    "log.pinterest.com", "analytics.pinterest.com",

    // LinkedIn
    "linkedin.com/li/track", "px.ads.linkedin.com",

    // Microsoft / Bing
    "bat.bing.com", "clarity.ms",

    // Session replay / heatmaps
    "hotjar.com", "static.hotjar.com", "script.hotjar.com",
    "mouseflow.com", "fullstory.com",

    // Analytics SDKs
    "segment.io", "api.segment.io", "cdn.segment.com",
    "mixpanel.com", "api.mixpanel.com",
    "amplitude.com", "api.amplitude.com",
    "heap.io", "heapanalytics.com",
    "matomo.org", "piwik.pro",

    // Yandex
    "yandex.ru/metrika", "mc.yandex.ru", "top-fwz1.mail.ru",
    "an.yandex.ru", "adfox.yandex.ru",

    // Data brokers / RTB
    "criteo.com", "criteo.net",
    "taboola.com", "outbrain.com",
    "quantserve.com", "scorecardresearch.com",
    "chartbeat.com", "chartbeat.net",
    "optimizely.com",
    "adobedtm.com", "demdex.net", "omtrdc.net",
    "everesttech.net", "rubiconproject.com",
    "openx.net", "pubmatic.com",
    "adsrvr.org", "moatads.com",
    "adnxs.com", "adroll.com", "rlcdn.com",
    "bluekai.com", "krxd.net",
    "tapad.com", "media.net",

    // Amazon ads
    "amazon-adsystem.com",

    // Yahoo
    "ads.yahoo.com", "gemini.yahoo.com",

    // Misc
    "flashtalking.com",
)
