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
            try {
                task.callback.onResponse(ApiClient.parseResponse(task.request, responseBody));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        task.callback.onError();
    }
}
