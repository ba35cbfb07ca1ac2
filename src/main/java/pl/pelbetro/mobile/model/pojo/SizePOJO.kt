package pl.pelbetro.mobile.model.pojo

/**
 * Maximum width and height of an uploaded image or video; an absent key leaves its field null.
 */
data class SizePOJO(var width: Int?, var height: Int?)
