package pl.pelbetro.mobile.integration.service

import io.tus.java.client.ProtocolException
import io.tus.java.client.TusClient
import io.tus.java.client.TusExecutor
import io.tus.java.client.TusUpload

import java.io.IOException

/**
 * Task sending an upload request and reporting its progress to the service.
 *
 * @see AlertUploadService
 * @see TusClient
 */
class UploadTask(private val client : TusClient,
                 private val upload : TusUpload,
                 private val service : AlertUploadService) : TusExecutor() {
  @Throws(ProtocolException::class, IOException::class)
  override fun makeAttempt() {
    // The upload is sent in chunks of 1024 bytes.
    val uploader = client.resumeOrCreateUpload(upload)
    uploader.setChunkSize(1024)

    // Progress is reported at least once, even when the first chunk already ends the upload. For
    // example, 512 of 2048 bytes sent reports 25.
    do {
      val totalSize = upload.getSize().toFloat()
      val sentSize = uploader.getOffset().toFloat()
      val progress = sentSize * 100f / totalSize
      service.updateNotificationProgress(progress.toInt(), false)
    } while (uploader.uploadChunk() > -1)

    // The upload is finished only after the loop has sent every chunk.
    uploader.finish()

    val responseText = uploader.getUploadURL().toString()
    service.uploadedResponses.add(responseText)
  }
}
