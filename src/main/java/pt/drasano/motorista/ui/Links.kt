package pt.drasano.motorista.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Abre páginas do site no browser e começa emails na app de email. */
object Links {

    fun open(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun email(context: Context, address: String, subject: String) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
            putExtra(Intent.EXTRA_SUBJECT, subject)
        })
    }
}
