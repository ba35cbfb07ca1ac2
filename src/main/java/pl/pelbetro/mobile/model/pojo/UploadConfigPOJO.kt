/*
 * Gson model for upload configuration: endpoint URLs, chunking settings and upload info for images
 * and videos, all nullable.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class UploadConfigPOJO(var urls: Urls?,
                            var settings: Settings?,
                            var image: ImageUploadInfoPOJO?,
                            var video: VideoUploadInfoPOJO?) {

  data class Urls(
      val init: String?,
      @SerializedName("upload_server")
      val uploadServer: String?,
      val finish: String?,
      val cancel: String?)

  data class Settings(
      @SerializedName("chunk_size")
      val chunkSize: Int?,
      @SerializedName("retry_delay")
      val retryDelay: java.util.ArrayList<Int>?)

}
