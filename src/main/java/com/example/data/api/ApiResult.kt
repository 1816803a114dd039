package com.example.data.api

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    /**
     * Typed as Nothing so a single Error value fits every ApiResult<T>.
     * [rejectedByServer] is true when the server answered and refused; false when it could not be reached or its
     * answer could not be read.
     */
    data class Error(val message: String, val rejectedByServer: Boolean = false) : ApiResult<Nothing>()
}
