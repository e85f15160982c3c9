/*
 * Immutable, Serializable result holding a numeric code, a return value and a description.
 */
package dto

import java.io.Serializable

    data class ResponseDto (
            val code: Int,
            val returnValue: String,
            val description: String
    ) : Serializable
