package com.example.data.api

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    /**
     * Typed as Nothing so a single Error value fits every ApiResult<T>.
     */
    data class Error(val message: String) : ApiResult<Nothing>()
}
