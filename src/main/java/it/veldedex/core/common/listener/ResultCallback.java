package it.veldedex.core.common.listener;

/**
 * Interfaccia per la comunicazione del risultato di un task
 */
public interface ResultCallback {
    /**
     * UploadFileAsync delivers the response body, status code ("0" when none came) or maxSize here.
     */
    void onResult(String result);
}
