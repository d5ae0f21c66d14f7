@file:JvmName("WireGuardControllerKt")

package plus.nadezhda.net

/** Test that the text looks like a plausible WG config. Doesn't validate
 *  keys or endpoint reachability — that's the library's job at apply. */
fun looksLikeWireGuardConfig(text: String): Boolean {
    val t = text.trim()
    if (t.isEmpty()) return false
    val hasInterface = t.contains("[Interface]", ignoreCase = true)
    val hasPeer = t.contains("[Peer]", ignoreCase = true)
    val hasPrivKey = t.contains("PrivateKey", ignoreCase = true)
    val hasPubKey = t.contains("PublicKey", ignoreCase = true)
    return hasInterface && hasPeer && hasPrivKey && hasPubKey
}
