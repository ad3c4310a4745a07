/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.privalio.gpstracking.APIService;

@SuppressWarnings("serial")
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
