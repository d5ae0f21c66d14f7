/*
 * Stand-in for Orbot, the separate Tor app that TorController drives. install() makes Orbot's
 * package "installed" in Robolectric's package manager and answers Orbot's START broadcast the
 * way Orbot does once its tunnel is up: a STATUS broadcast with the status ON, addressed to the
 * package that asked. No Tor runs here.
 */
package plus.nadezhda.stubs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

object OrbotStandIn {

    private const val PACKAGE = "org.torproject.android"

    fun install(context: Context) {
        val app = context.applicationContext
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            },
        )
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val status = Intent("$PACKAGE.intent.action.STATUS")
                    .putExtra("$PACKAGE.intent.extra.STATUS", "ON")
                intent.getStringExtra("$PACKAGE.intent.extra.PACKAGE_NAME")?.let(status::setPackage)
                ctx.sendBroadcast(status)
            }
        }
        app.registerReceiver(receiver, IntentFilter("$PACKAGE.intent.action.START"), Context.RECEIVER_EXPORTED)
    }
}
