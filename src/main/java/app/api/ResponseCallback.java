/*
 * ResultDelivery calls one of these on the main thread, never both.
 */
package app.api;

import app.model.ApiModel;

public interface ResponseCallback<T extends ApiModel> {
    void onResponse(ApiResponse<T> response);

    void onError();
}
