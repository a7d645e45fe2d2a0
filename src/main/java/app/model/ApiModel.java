package app.model;

/**
 * Base type of every model that ApiClient.parseResponse builds from an answer's "data".
 */
public abstract class ApiModel {
}
