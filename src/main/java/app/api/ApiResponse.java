/*
 * Holds a parsed reply. Status 0 means success. An empty or null message reads as "" or as "Error
 * happens". Data stays null unless parseResponse recognized both the path and a data object.
 */
package app.api;

import app.model.ApiModel;

public class ApiResponse<T extends ApiModel> {
    private T data;
    private String message;
    private int status;

    public T getData() {
        return this.data;
    }

    public String getErrorMessage() {
        if (this.message != null && this.message.length() != 0) {
            return this.message;
        }
        return "Error happens";
    }

    public String getMessage() {
        if (this.message != null && this.message.length() != 0) {
            return this.message;
        }
        return "";
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isSuccess() {
        return this.status == 0;
    }

    public void setData(T e) {
        this.data = e;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public void setStatus(int v) {
        this.status = v;
    }
}
