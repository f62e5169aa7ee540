package it.veldedex.core.common.listener;

/**
 * Interfaccia per la comunicazione del progresso di un task
 */
public interface ProgressCallback {
    /**
     * Progress arrives boxed, so it can be null.
     */
    void onProgress(Integer progress);
}
