/*
 * Pairs an upload quality number with a SizePOJO; neither has a default.
 */
package pl.pelbetro.mobile.model.pojo

data class ImageUploadInfoPOJO(var quality: Int, var size: SizePOJO)
