/*
 * Runs on the main thread with the raw body from DelayedRequestTask: a null body or a parse
 * failure calls onError, and a parsed reply goes to onResponse. The parsed flag stops an exception
 * thrown inside onResponse from also triggering onError.
 */
package app.api;

class ResultDelivery implements Runnable {
    final DelayedRequestTask task;
    final String responseBody;

    ResultDelivery(DelayedRequestTask task, String responseBody) {
        this.task = task;
        this.responseBody = responseBody;
    }

    @Override
    public void run() {
        if (responseBody != null) {
            boolean parsed = false;
            try {
                ApiResponse response = ApiClient.parseResponse(task.request, responseBody);
                parsed = true;
                task.callback.onResponse(response);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                if (parsed) {
                    return;
                }
            }
        }
        task.callback.onError();
    }
}
