/*
 * Runs a request off the main thread: sleeps for the delay, sends with fallback, then posts the
 * body (or null on failure) to the main looper for ResultDelivery. An interrupted sleep only sends
 * early, and a null callback discards the result.
 */
package app.api;

class DelayedRequestTask implements Runnable {
    final long delay;
    final ApiRequest request;
    final ResponseCallback callback;

    DelayedRequestTask(long delay, ApiRequest request, ResponseCallback callback) {
        this.delay = delay;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String response = ApiClient.sendWithFallback(request);
        // run on main thread
        if (callback == null) {
            return;
        }
        ApiClient.getMainHandler().post(new ResultDelivery(this, response));
    }
}
