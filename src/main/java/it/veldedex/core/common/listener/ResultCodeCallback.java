package it.veldedex.core.common.listener;

/**
 * Interfaccia per la comunicazione del risultato di un Task 
 * che restituisce un intero
 */
public interface ResultCodeCallback {
    /**
     * Integer allows a null result to be delivered.
     */
    void onResultCode(Integer result);
}
