/*
 * Maps a Volley error object to one of the fixed messages in BaseApi, testing for a timeout, then
 * a server error, then a network error, and falling back to the generic text.
 */
package cn.dorvemex.feverenglish.user;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

public class VolleyErrorHelper {

    /**
     * Returns a user-facing message describing the given error.
     */
    public static String getMessage(Object error, Context context) {
        // Any other object, including null, reaches the generic message, since instanceof is false
        // for null.
        if (error instanceof TimeoutError) {
            return BaseApi.TimoutError;
        } else if (isServerProbllem(error)) {
            return handleServerError(error, context);
        } else if (isNetworkProblem(error)) {
            return BaseApi.NoInternet;
        }
        return BaseApi.Generic_error;
    }

    /**
     * Determines whether the error is related to network
     */
    private static boolean isNetworkProblem(Object error) {
        // Prints every error that got past the timeout and server checks to standard output.
        System.out.println("---------------- net error = " + error);
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    /**
     * Determines whether the error is related to server
     */
    private static boolean isServerProbllem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Handles the server error by returning the stock server message.
     */
    private static String handleServerError(Object err, Context cntext) {
        return BaseApi.ServerProblem;
    }
}
