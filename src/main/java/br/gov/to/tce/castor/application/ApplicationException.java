/*
 * Checked, message-only exception that the storage and file helpers throw on failure.
 */
package br.gov.to.tce.castor.application;

public class ApplicationException extends Exception {
    
	private static final long serialVersionUID = 1L;

	public ApplicationException(String erro) {
        super(erro);
    }

}
