package it.veldedex.core.common.listener;

/**
 * Interfaccia per la comunicazione del risultato di un task
 */
public interface ResultCallback {
    /**
     * UploadFileAsync delivers the response body, status code, maxSize or null here.
     */
    void onResult(String result);
}
