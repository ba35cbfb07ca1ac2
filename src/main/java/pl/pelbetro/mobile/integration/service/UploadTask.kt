package pl.pelbetro.mobile.integration.service

import e.a.a.a.b_2
import e.a.a.a.d_2
import e.a.a.a.e_2
import e.a.a.a.i_2

import java.io.IOException

/**
 * Task sending an upload request and reporting its progress to the service.
 *
 * @see AlertUploadService
 * @see d_2
 */
class UploadTask(private val client : d_2,
                 private val body : i_2,
                 private val service : AlertUploadService) : e_2() {
  @Throws(b_2::class, IOException::class)
  override fun a() {
    // The response is read in chunks of 1024 bytes.
    val response = client.e(body)
    response.i(1024)

    // Progress is reported at least once, even when the first read already ends the stream. For
    // example, 512 of 2048 bytes reports 25.
    do {
      val totalSize = body.d().toFloat()
      val readSize = response.f().toFloat()
      val progress = readSize * 100f / totalSize
      service.updateProgress(progress.toInt(), false)
    } while (response.j() > -1)

    // Results are collected only after the loop has read everything.
    response.a()

    val responseText = response.g().toString()
    service.results.add(responseText)
  }
}
