/*
 * This Markwon plugin replaces the default link handling. Tapping a link in rendered Markdown
 * opens it with whatever installed app handles the URI, using the tapped view's context.
 */
package com.example.dkchat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.LinkResolver
import io.noties.markwon.MarkwonConfiguration

internal class MarkwonLinkPlugin : AbstractMarkwonPlugin() {
    override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
        // Every link tap starts an ACTION_VIEW intent.
        builder.linkResolver(object : LinkResolver {
            override fun resolve(view: View, link: String) {
                // Uri.parse does not validate, so a malformed or relative link reaches the intent
                // unchanged and may just find no handler.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                try {
                    view.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No installed app handles this URI; ignore the tap.
                }
            }
        })
    }
}
