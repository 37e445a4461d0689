package br.gov.to.tce.castor.config;

/**
 * Holds the Castor server host name as a compile-time constant, so changing it requires
 * recompiling every class that reads it.
 */
public final class Configuracao {

	/*
	 * Insira o nome do servidor remoto do Castor. Caso seja utilizada a máquina local o 
	 * 
	 * valor deste campo deve ser "localhost"
	 *  	
	 */

	public static final String _servidor1 		=	"servidor-arquivos.example";
}
