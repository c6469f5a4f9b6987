/*
 * Represents the outcome of an asynchronous call as one of two nested subclasses: SuccessResult
 * carries a typed payload, and ErrorResult carries an exception and the raw HTTP response. Callers
 * test the instance with instanceof and cast to reach the payload, as SessionManager does.
 */
package com.caldatro.app.data;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class Result {

    /**
     * The private constructor means only the nested classes in this file can extend Result, so an
     * instance is a SuccessResult or an ErrorResult.
     */
    private Result() {}

    @Override
    public String toString() {
        if (this instanceof Result.SuccessResult) {
            return "Success[data=" + String.valueOf(((SuccessResult<?>) this).getData()) + "]";
        } else if (this instanceof Result.ErrorResult) {
            return "Error[exception=" + String.valueOf(((ErrorResult) this).getException()) + "]";
        }
        // Reached only by a plain Result, which the nested subclasses never are.
        return "";
    }

    public static final class SuccessResult<T> extends Result {
        private final T data;

        public SuccessResult(T data) {
            this.data = data;
        }

        public T getData() {
            return this.data;
        }
    }

    public static final class ErrorResult extends Result {
        private final Exception exception;
        /**
         * May be null, as when SessionManager reports a local database failure, so callers check
         * it before reading the status code.
         */
        private final Response<ResponseBody> response;

        public ErrorResult(Exception exception, Response<ResponseBody> response) {
            this.exception = exception;
            this.response = response;
        }
        public Exception getException() {
            return this.exception;
        }
        public Response<ResponseBody> getResponse() {
            return this.response;
        }
    }
}
