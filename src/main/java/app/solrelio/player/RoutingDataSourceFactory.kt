/*
 * Creates Media3 data sources that choose, at open time, between a local file reader for file URIs
 * and the supplied network source for any other scheme. Each routing source creates one delegate
 * lazily, attaches every transfer listener registered so far, and forwards reads and URI queries
 * to it. Closing releases the delegate so the next open can choose again.
 */
package app.solrelio.player

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener

/**
 * Routes per-URI: file:// URIs go to FileDataSource,
 * everything else delegates to the supplied network factory.
 */
class RoutingDataSourceFactory(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val networkFactory: DataSource.Factory
) : DataSource.Factory {

    private val localFactory: DataSource.Factory = DataSource.Factory { FileDataSource() }

    override fun createDataSource(): DataSource = RoutingDataSource(localFactory, networkFactory)

    private class RoutingDataSource(
        private val localFactory: DataSource.Factory,
        private val networkFactory: DataSource.Factory
    ) : DataSource {

        // Null before open and after close, and read throws while it is null.
        private var delegate: DataSource? = null
        private val listeners = mutableListOf<TransferListener>()

        override fun open(dataSpec: DataSpec): Long {
            // If a delegate already exists because open was called again without close, it is
            // reused whatever the new URI's scheme.
            return delegateFor(dataSpec.uri).open(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            requireDelegate().read(buffer, offset, length)

        override fun getUri(): Uri? = delegate?.uri

        override fun close() {
            delegate?.close()
            delegate = null
        }

        // Stored so that a delegate created later still receives this listener; if one already
        // exists, it is also attached now.
        override fun addTransferListener(transferListener: TransferListener) {
            listeners.add(transferListener)
            delegate?.addTransferListener(transferListener)
        }

        private fun requireDelegate(): DataSource =
            delegate ?: throw IllegalStateException("open() must be called first")

        private fun delegateFor(uri: Uri): DataSource {
            return delegate ?: run {
                val d = if (uri.scheme == "file") {
                    localFactory.createDataSource()
                } else {
                    networkFactory.createDataSource()
                }
                // Listeners added before open are attached here, so they receive this delegate's
                // transfer events.
                for (l in listeners) d.addTransferListener(l)
                delegate = d
                d
            }
        }
    }
}
