/*
 * Gson model of a server reply: a success flag plus optional error messages under the "errors"
 * key.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName

data class ServerResponsePOJO(
        @SerializedName("success")
        var isSuccess: Boolean = false,
        @SerializedName("errors")
        var messages: Array<String>?)
